/*
 * Renders the archive button for the project archive confirmation and runs the archive request
 * when it is clicked. All state is held in MutableState fields owned by the caller and shared with
 * the rest of the confirmation UI. A click reads the record version, sets the loading flag and
 * launches a coroutine on the caller's scope. That coroutine calls the API on the IO dispatcher,
 * then updates the shared state back in that scope.
 */
package ch.forwardslash.android

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import ch.forwardslash.android.data.CrmModuleItem
import ch.forwardslash.android.data.ForwardslashApi

import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Archive button of the project archive confirmation. It is disabled while the request
 * runs; a successful archive navigates back via [onBack], a failed one shows the error,
 * closes the confirmation and reloads the record.
 */
internal class ProjectArchiveAction(
    private val detail: MutableState<CrmModuleItem>,
    private val projectArchiveError: MutableState<String?>,
    private val confirmingProjectArchive: MutableState<Boolean>,
    private val projectArchiveLoading: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val api: ForwardslashApi,
    private val record: CrmModuleItem,
    private val projectArchiveIdempotencyKey: MutableState<String?>,
    private val onSessionExpired: () -> Unit,
    private val onBack: () -> Unit,
    private val reload: MutableState<Int>,
) {
    @Composable
    operator fun invoke() {
        val enabled = !projectArchiveLoading.value
        // The remembered lambda is rebuilt only when one of these holders or callbacks is
        // replaced, and it reads each `.value` at click time, so it always sees current state.
        val onClick: () -> Unit = remember(
            detail,
            projectArchiveError,
            confirmingProjectArchive,
            projectArchiveLoading,
            scope,
            api,
            record,
            projectArchiveIdempotencyKey,
            onSessionExpired,
            onBack,
            reload
        ) {
            {
                // The version is stored as text, so a missing or non-numeric entry gives null. For
                // example, "7" becomes 7 and "v7" becomes null, and then no request is sent.
                val version = detail.value.fields["version"]?.toIntOrNull()
                if (version == null) {
                    projectArchiveError.value = "The project version is unavailable. Refresh before archiving."
                    confirmingProjectArchive.value = false
                } else {
                    // Setting this before launching disables the button on the next recomposition,
                    // which keeps a second click from starting another request.
                    projectArchiveLoading.value = true
                    projectArchiveError.value = null
                    scope.launch {
                        val response =
                            withContext(Dispatchers.IO) {
                                api.archiveProject(
                                    record.id,
                                    version,
                                    projectArchiveIdempotencyKey.value
                                        ?: UUID.randomUUID().toString().also { projectArchiveIdempotencyKey.value = it }
                                )
                            }
                        // A 401 is also a failure, so both onSessionExpired and the error branch
                        // run.
                        if (response.status == 401) onSessionExpired()
                        if (response.isSuccess) {
                            // Archived: leave the detail screen.
                            onBack()
                        } else {
                            // Failed: show the error, close the confirmation and reload the record.
                            projectArchiveError.value =
                                response.message ?: "The project could not be archived. Refresh and try again."
                            confirmingProjectArchive.value = false
                            projectArchiveLoading.value = false
                            // Incrementing the counter is what triggers the reload. On success,
                            // the loading flag stays true.
                            reload.value = reload.value + 1
                        }
                    }
                }
            }
        }
        TextButton(onClick = onClick, enabled = enabled) {
            Text(
                if (projectArchiveLoading.value) "Archiving…" else "Archive project",
                color = MaterialTheme.colorScheme.error
            )
        }
    }
}
