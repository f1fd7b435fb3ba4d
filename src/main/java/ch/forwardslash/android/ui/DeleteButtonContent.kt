/*
 * Sends the delete request for one task from a confirmation dialog and writes every outcome into
 * Compose state owned by the caller. A click marks the attempt, raises the in-flight flag, gets or
 * creates the idempotency key, and calls the API off the main thread. It then lowers the flag and
 * branches on the response. The label and the cancel button read the same state objects, so the
 * order of these writes decides what they show.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import ch.forwardslash.android.data.CrmTask
import ch.forwardslash.android.data.ForwardslashApi

import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Primary action button for the delete confirmation dialog.
 *
 * Drives the delete lifecycle: a stable idempotency key (reused verbatim across retries), the
 * in-flight mutation flag (double-tap guard), and the resulting success/expiry/error branches. On
 * success it resets the page state and reloads the first page; on 401 it notifies the
 * session-expiry handler; otherwise it surfaces a retryable error while keeping the dialog open
 * to retry with the same key.
 */
internal class DeleteButtonContent(private val mutationError: MutableState<String?>, private val scope: CoroutineScope, private val pendingDeleteKey: MutableState<String?>, private val pendingDeleteId: MutableState<String?>, private val task: CrmTask, private val api: ForwardslashApi, private val onSessionExpired: () -> Unit, private val dueFilter: MutableState<String?>, private val showingDone: MutableState<Boolean>, private val mutationInFlight: MutableState<Boolean>, private val deleteAttempted: MutableState<Boolean>, private val deleteCandidate: MutableState<CrmTask?>, private val tasks: MutableState<List<CrmTask>>, private val cursorHistory: MutableState<List<String?>>, private val currentCursor: MutableState<String?>, private val nextCursor: MutableState<String?>, private val loading: MutableState<Boolean>, private val requestGeneration: MutableState<Int>, private val error: MutableState<String?>) {
    @Composable
    operator fun invoke() {
        // Reading the flag during composition subscribes this button to it, so the button greys
        // out once a click sets it; the check inside onClick still guards taps that land before
        // that recomposition.
        val enabled = !mutationInFlight.value
        TextButton(
            onClick = {
                if (!mutationInFlight.value) {
                    // Set before the request so the label switches to the retry wording even if
                    // this attempt fails or the session expires.
                    deleteAttempted.value = true
                    mutationInFlight.value = true
                    // Clears the message from an earlier failed attempt so only this attempt's
                    // outcome is shown.
                    mutationError.value = null
                    scope.launch {
                        // Reuse the key of an earlier attempt so a retry is recognised as the same request
                        val idempotencyKey =
                            pendingDeleteKey.value
                                ?: UUID.randomUUID().toString()
                                    .also {
                                        // The key and task id are stored only when a fresh key is
                                        // made, and they are cleared only on success, so a 401 or
                                        // a failure leaves them for the next click.
                                        pendingDeleteKey.value = it
                                        pendingDeleteId.value = task.id
                                    }
                        // The blocking call runs on the IO dispatcher; the state writes after it
                        // resume on the scope's own dispatcher.
                        val response = withContext(Dispatchers.IO) {
                            taskDeleteResponse(api, task, idempotencyKey)
                        }
                        // Lowered before branching, so both buttons are enabled again whatever the
                        // outcome.
                        mutationInFlight.value = false
                        // 401 is checked before success, so an expired session goes to the handler
                        // and never shows a delete error.
                        if (response.status == 401) {
                            onSessionExpired()
                        } else if (response.isSuccess) {
                            deleteCandidate.value = null
                            deleteAttempted.value = false
                            pendingDeleteId.value = null
                            pendingDeleteKey.value = null
                            // The list and cursor history are emptied so the reload starts again
                            // at the first page, which is the null cursor passed below.
                            tasks.value = emptyList()
                            cursorHistory.value = emptyList()
                            currentCursor.value = null
                            nextCursor.value = null
                            // Raised before the call so the emptied list shows as loading straight
                            // away.
                            loading.value = true
                            loadPage(
                                scope,
                                requestGeneration,
                                onSessionExpired,
                                loading,
                                error,
                                api,
                                dueFilter,
                                showingDone,
                                tasks,
                                nextCursor,
                                currentCursor,
                                cursorHistory,
                                null
                            )
                        } else {
                            // The server's message is shown when there is one; the fallback text
                            // is used only when the response carries none.
                            mutationError.value =
                                response.message
                                    ?: "The task could not be deleted. Retry to safely check the same request."
                        }
                    }
                }
                Unit
            },
            enabled = enabled,
            content = {
                DeleteButtonLabel(deleteAttempted)()
            }
        )
    }
}
