/*
 * Sends a contact merge request on the IO dispatcher and applies the outcome to Compose state,
 * calling onMerged with the survivor id and then onDismiss on success.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ch.forwardslash.android.data.ForwardslashApi
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

private suspend fun submitMerge(
    onSessionExpired: () -> Unit,
    onMerged: (String) -> Unit,
    onDismiss: () -> Unit,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    mounted: MutableState<Boolean>,
    currentChangesAllowed: State<() -> Boolean>,
    api: ForwardslashApi,
    body: JSONObject?,
    winnerId: MutableState<String>,
    stage: MutableState<String>,
    plan: MutableState<JSONObject?>,
) {
    loading.value = true
    error.value = null
    val response = withContext(Dispatchers.IO) {
        dispatchNativeContactParentWrite({ canChange(mounted, currentChangesAllowed) }) {
            api.mergeContacts(body!!, UUID.randomUUID().toString())
        }
    }
    // With a null response, only the loading flag is reset and nothing else changes.
    response ?: run {
        loading.value = false
        return
    }
    // Re-checked after the IO work because the screen may have been left, or changes disallowed,
    // while the request ran.
    if (!canChange(mounted, currentChangesAllowed)) {
        loading.value = false
        return
    }
    // After onSessionExpired, a 401 still goes through the error branch below.
    if (response.status == 401) onSessionExpired()
    loading.value = false
    if (response.isSuccess) {
        onMerged(winnerId.value)
        onDismiss()
    } else {
        error.value = response.message ?: "The merge was not completed."
        // A 409 sends the flow back to the winner stage and clears the plan, replacing the server
        // message with a prompt to preview again.
        if (response.status == 409) {
            stage.value = "winner"
            plan.value = null
            error.value = "A contact changed. Choose the survivor and preview the merge again."
        }
    }
}
