/*
 * Sends a set of task field changes to the API on the IO dispatcher. On success it merges those
 * same changes into the displayed field map and label, leaves edit mode and rolls a fresh
 * idempotency key. On failure it only sets the edit error.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.CrmSearchItem
import ch.forwardslash.android.data.ForwardslashApi
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun runTaskEdit(
	onSessionExpired: () -> Unit,
	api: ForwardslashApi,
	item: CrmSearchItem,
	changes: JSONObject,
	savingEdit: MutableState<Boolean>,
	editError: MutableState<String?>,
	editIdempotencyKey: MutableState<String>,
	displayFields: MutableState<Map<String, String>>,
	displayLabel: MutableState<String>,
	status: MutableState<String?>,
	editingTask: MutableState<Boolean>,
) {
	savingEdit.value = true
	editError.value = null
	val result =
		withContext(Dispatchers.IO) {
			api.updateTaskFields(item.id, changes, editIdempotencyKey.value)
		}
	// A 401 notifies the caller but does not return early, so the result below still decides which
	// branch runs.
	if (result.status == 401) {
		onSessionExpired()
	}
	if (result.isSuccess) {
		// Works on a copy, so the state is assigned one new map after all changes are applied.
		val fields = displayFields.value.toMutableMap()
		if (changes.has("text")) {
			displayLabel.value = changes.getString("text")
			fields["text"] = displayLabel.value
		}
		if (changes.has("kind")) fields["kind"] = changes.getString("kind")
		if (changes.has("dueAt")) {
			// A JSON null clears the date by dropping both the camelCase and snake_case keys,
			// while a value is stored only under dueAt.
			if (changes.isNull("dueAt")) {
				fields.remove("dueAt")
				fields.remove("due_at")
			} else {
				fields["dueAt"] = changes.getString("dueAt")
			}
		}
		if (changes.has("assigneeId")) {
			if (changes.isNull("assigneeId")) {
				fields.remove("assigneeId")
			} else {
				fields["assigneeId"] = changes.getString("assigneeId")
			}
		}
		// Company and contact values are written under snake_case keys, but clearing them also
		// removes any camelCase entry.
		if (changes.has("company_id")) {
			if (changes.isNull("company_id")) {
				fields.remove("companyId")
				fields.remove("company_id")
			} else {
				fields["company_id"] = changes.getString("company_id")
			}
		}
		if (changes.has("contact_id")) {
			if (changes.isNull("contact_id")) {
				fields.remove("contactId")
				fields.remove("contact_id")
			} else {
				fields["contact_id"] = changes.getString("contact_id")
			}
		}
		displayFields.value = fields
		status.value = "Task updated."
		editIdempotencyKey.value = UUID.randomUUID().toString()
		editingTask.value = false
	} else {
		editError.value = result.message ?: "The task could not be updated."
	}
	savingEdit.value = false
}
