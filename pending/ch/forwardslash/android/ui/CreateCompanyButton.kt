/*
 * Renders the create-company button and runs the save request when it is clicked, reading and
 * writing screen state held in shared MutableState holders. A click copies the form fields, calls
 * the API on the IO dispatcher, and on success clears the form and search, then reloads the list
 * through loadPage. A 401 response hands control to onSessionExpired instead. The creating flag
 * blocks a second request while one is running.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.CrmCompany
import ch.forwardslash.android.data.ForwardslashApi
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private class CreateCompanyButton(
    private val createName: MutableState<String>,
    private val createAttempted: MutableState<Boolean>,
    private val createError: MutableState<String?>,
    private val createDomain: MutableState<String>,
    private val createUrl: MutableState<String>,
    private val createKey: MutableState<String>,
    private val scope: CoroutineScope,
    private val api: ForwardslashApi,
    private val onSessionExpired: () -> Unit,
    private val createDialog: MutableState<Boolean>,
    private val searchInput: MutableState<String>,
    private val activeSearch: MutableState<String>,
    private val creating: MutableState<Boolean>,
    private val requestGeneration: MutableState<Int>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val companies: MutableState<List<CrmCompany>>,
    private val nextCursor: MutableState<String?>,
    private val currentCursor: MutableState<String?>,
    private val cursorHistory: MutableState<List<String>>,
) {
    @Composable
    operator fun invoke() {
        // The button is enabled only while no save is running and the name has non-whitespace
        // text, so a name of "  " leaves it disabled.
        val enabled = !creating.value && !createName.value.isBlank()
        TextButton(
            onClick = {
                if (!creating.value && !createName.value.isBlank()) {
                    createAttempted.value = true
                    creating.value = true
                    createError.value = null
                    // The values are copied before launching, so edits made while the request runs
                    // do not change what is sent.
                    val companyName = createName.value
                    val companyDomain = createDomain.value
                    val companyUrl = createUrl.value
                    // The request key is replaced only after a success, so a retried save sends
                    // the same key as the failed attempt.
                    val requestKey = createKey.value
                    scope.launch {
                        val response = withContext(Dispatchers.IO) {
                            api.createCompany(companyName, companyDomain, requestKey, companyUrl)
                        }
                        // This flag is cleared before the result is checked, so every outcome,
                        // including a 401, re-enables the button.
                        creating.value = false
                        when {
                            response.status == 401 -> onSessionExpired()
                            response.isSuccess() -> {
                                createDialog.value = false
                                createName.value = ""
                                createDomain.value = ""
                                createUrl.value = ""
                                createAttempted.value = false
                                // A fresh key is created for the next company.
                                createKey.value = UUID.randomUUID().toString()
                                searchInput.value = ""
                                activeSearch.value = ""
                                // The list reloads with the search just cleared, so the new
                                // company is not hidden by an old filter.
                                loadPage(
                                    scope,
                                    requestGeneration,
                                    onSessionExpired,
                                    loading,
                                    error,
                                    api,
                                    activeSearch,
                                    companies,
                                    nextCursor,
                                    currentCursor,
                                    cursorHistory,
                                    null,
                                )
                            }

                            else -> {
                                // The dialog stays open with the form intact and the button
                                // labelled Retry save, showing the server message when there is
                                // one.
                                createError.value =
                                    response.message
                                        ?: "The company could not be saved. Retry to safely check the same request."
                            }
                        }
                    }
                }
            },
            enabled = enabled,
        ) { Text(if (createAttempted.value) "Retry save" else "Create company") }
    }
}
