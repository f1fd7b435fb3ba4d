/*
 * Deletes a task through the API off the main thread, then either navigates back or shows an
 * error, updating progress flags.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.CrmSearchItem
import ch.forwardslash.android.data.ForwardslashApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deleteTaskAndNavigate(
    onSessionExpired: () -> Unit,
    onBack: () -> Unit,
    deleting: MutableState<Boolean>,
    error: MutableState<String?>,
    api: ForwardslashApi,
    item: CrmSearchItem,
    deleteIdempotencyKey: MutableState<String>,
    confirmingDelete: MutableState<Boolean>,
) {
    deleting.value = true
    error.value = null
    // The call runs on the IO dispatcher and carries the stored idempotency key.
    val response = withContext(Dispatchers.IO) { api.deleteTask(item.id, deleteIdempotencyKey.value) }
    if (response.status == 401) {
        // Execution continues afterwards, so the response is still checked for success.
        onSessionExpired()
    }
    if (response.isSuccess) onBack() else error.value = response.message ?: "The task could not be deleted."
    // Both flags are reset after either outcome, including after onBack.
    deleting.value = false
    confirmingDelete.value = false
}
