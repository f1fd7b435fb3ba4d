/*
 * Sends a task's completed flag to the API on the IO dispatcher and mirrors the request's
 * progress, outcome and messages into Compose state that the caller owns.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.CrmSearchItem
import ch.forwardslash.android.data.ForwardslashApi
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runTaskCompletion(
	onSessionExpired: () -> Unit,
	api: ForwardslashApi,
	item: CrmSearchItem,
	next: Boolean,
	updating: MutableState<Boolean>,
	error: MutableState<String?>,
	status: MutableState<String?>,
	idempotencyKey: MutableState<String>,
	completed: MutableState<Boolean?>,
	displayFields: MutableState<Map<String, String>>,
) {
	// Clears earlier messages so that only this attempt's outcome shows.
	updating.value = true
	error.value = null
	status.value = null
	val result =
		withContext(Dispatchers.IO) {
			// The key is replaced only after a success, so a retry after a failure resends the
			// same key.
			api.setTaskCompletion(item.id, next, idempotencyKey.value)
		}
	// This is checked before isSuccess, so a 401 reports the session expiry instead of the
	// server's message.
	if (result.status == 401) {
		onSessionExpired()
		error.value = "Your session expired. Sign in again to continue."
	} else if (result.isSuccess) {
		completed.value = next
		displayFields.value = displayFields.value + ("completed" to next.toString())
		idempotencyKey.value = UUID.randomUUID().toString()
		status.value = if (next) "Task completed." else "Task reopened."
	} else {
		error.value = result.message ?: "The task could not be updated. Try again."
	}
	updating.value = false
}
