/*
 * Renders a Delete button that removes the opportunity through the API off the main thread, then
 * either calls onBack or shows an error. The loading and error states are shared with the caller;
 * loading is set before the request and cleared after it, which also disables the button in
 * between.
 */
package ch.forwardslash.android

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ch.forwardslash.android.data.CrmModuleItem
import ch.forwardslash.android.data.ForwardslashApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Button that deletes the opportunity and navigates back on success.
internal class OpportunityDeleteButton(private val opportunityDeleteLoading: MutableState<Boolean>, private val opportunityDeleteError: MutableState<String?>, private val scope: CoroutineScope, private val api: ForwardslashApi, private val record: CrmModuleItem, private val opportunityDeleteIdempotencyKey: MutableState<String>, private val onSessionExpired: () -> Unit, private val onBack: () -> Unit) {
    @Composable
    operator fun invoke() {
        // Keyed on every captured object, so the lambda is rebuilt only when one of them is
        // replaced.
        val onDelete = remember(opportunityDeleteLoading, opportunityDeleteError, scope, api, record, opportunityDeleteIdempotencyKey, onSessionExpired, onBack) {
            {
                // Once this is recomposed, the button is disabled, which blocks a second tap from
                // sending another request.
                opportunityDeleteLoading.value = true
                opportunityDeleteError.value = null
                scope.launch {
                    // Only the request runs on Dispatchers.IO; the coroutine then resumes in
                    // scope's context, where the state writes happen.
                    val response = withContext(Dispatchers.IO) {
                        // This code never changes the key, so repeated attempts from here send the
                        // same one.
                        api.deleteOpportunity(record.id, opportunityDeleteIdempotencyKey.value)
                    }
                    // A 401 does not end the coroutine: when it is also unsuccessful, the error
                    // message is still set and loading is still cleared.
                    if (response.status == 401) {
                        onSessionExpired()
                    }
                    if (response.isSuccess) {
                        onBack()
                    } else {
                        opportunityDeleteError.value = response.message ?: "The opportunity could not be deleted."
                    }
                    // Cleared on both outcomes, including after onBack.
                    opportunityDeleteLoading.value = false
                }
                // An explicit Unit gives the lambda the type () -> Unit instead of returning the
                // launched Job.
                Unit
            }
        }
        TextButton(onClick = onDelete, enabled = !opportunityDeleteLoading.value) {
            Text(if (opportunityDeleteLoading.value) "Deleting\u2026" else "Delete")
        }
    }
}
