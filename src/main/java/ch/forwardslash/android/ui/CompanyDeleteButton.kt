/*
 * Renders the company delete button and runs the delete request, using the delete flags, error
 * text and retry key that the caller owns. A click marks that an attempt was made and sets the
 * deleting flag. It clears the old error, then calls the API on the IO dispatcher. When the call
 * returns, it clears the deleting flag and routes the result: expired session, close on success,
 * or show an error. The button label reads these same states, so it moves from delete to deleting
 * to retry.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.CrmCompany
import ch.forwardslash.android.data.ForwardslashApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Every MutableState here is owned by the caller, so the flags and the key outlive this wrapper
 * and stay the same across recompositions.
 */
internal class CompanyDeleteButton(
    private val deletingCompany: MutableState<Boolean>,
    private val companyDeleteAttempted: MutableState<Boolean>,
    private val companyDeleteError: MutableState<String?>,
    private val companyDeleteKey: MutableState<String>,
    private val scope: CoroutineScope,
    private val api: ForwardslashApi,
    private val company: CrmCompany,
    private val onSessionExpired: () -> Unit,
    private val onClose: () -> Unit,
) {
    fun deleteCompanyClicked() {
                        // Guards against a second request while one is in flight, even if a click
                        // arrives before recomposition disables the button.
                        if (deletingCompany.value) return
                        companyDeleteAttempted.value = true
                        deletingCompany.value = true
                        companyDeleteError.value = null
                        // The same key is sent on every attempt, so a retry refers to the same request.
                        val deleteKey = companyDeleteKey.value
                        scope.launch {
                            val result = withContext(Dispatchers.IO) {
                                api.deleteCompany(
                                    company.id,
                                    deleteKey,
                                )
                            }
                            // The deleting flag is cleared before branching, so every outcome
                            // re-enables the button.
                            deletingCompany.value = false
                            when {
                                // The 401 check comes first, so an expired session is never shown
                                // as a plain error.
                                result.status == 401 -> onSessionExpired()
                                result.isSuccess -> {
                                    onClose()
                                }
                                else -> companyDeleteError.value =
                                    result.message
                                        ?: "The company could not be deleted. Retry to safely check the same request."
                            }
                        }
                    }

    @Composable
    operator fun invoke() {
        // This only disables the button while a request runs; the attempted flag changes the
        // label, not whether the button can be pressed.
        val deleteEnabled = !deletingCompany.value
        TextButton(onClick = { deleteCompanyClicked() }, enabled = deleteEnabled) {
            Text(text = if (deletingCompany.value) {
                "Deleting…"
            } else if (companyDeleteAttempted.value) {
                "Retry delete"
            } else {
                "Delete company"
            }, color = MaterialTheme.colorScheme.error)
        }
    }
}
