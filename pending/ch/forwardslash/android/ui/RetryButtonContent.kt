/*
 * Renders a Retry button for one form submission. Clicking it asks the API to resend that
 * submission's notification, then reloads the submission list. All state lives in MutableState
 * holders that are passed in and shared. While retryingId is set, every button reading it is
 * blocked, and loading and error are also passed on to loadSubmissions. A click clears the
 * confirmation and the error, runs the API call on the IO dispatcher, and always clears retryingId
 * afterwards.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.FormSubmission
import ch.forwardslash.android.data.ForwardslashApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private class RetryButtonContent(
    private val retryingId: MutableState<String?>,
    private val loading: MutableState<Boolean>,
    private val confirmation: MutableState<String?>,
    private val submissionId: String,
    private val error: MutableState<String?>,
    private val scope: CoroutineScope,
    private val api: ForwardslashApi,
    private val formId: String,
    private val onSessionExpired: () -> Unit,
    private val rows: MutableState<List<FormSubmission>>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val onClick = {
            if (retryingId.value == null && !loading.value) {
                this.confirmation.value = null
                retryingId.value = submissionId
                error.value = null
                scope.launch {
                    try {
                        val response = withContext(Dispatchers.IO) {
                            api.retryNotification(formId, submissionId)
                        }
                        // A 401 does not return early, so the isSuccess check below still runs
                        // after onSessionExpired.
                        if (response.status == 401) onSessionExpired()
                        if (response.isSuccess) {
                            // On success, rows is refilled with the same shared state holders.
                            loadSubmissions(scope, loading, error, onSessionExpired, api, formId, rows)
                        } else {
                            error.value = response.message ?: "The notification could not be retried."
                        }
                    } finally {
                        // The retry is over whether it succeeded, failed or threw.
                        retryingId.value = null
                    }
                }
            }
        }
        // Reading both states here re-renders the button once retryingId is cleared and loading
        // turns false.
        val enabled = retryingId.value == null && !loading.value
        Button(
            onClick = onClick,
            enabled = enabled,
            content = { Text("Retry") },
        )
    }
}
