/*
 * Draws the Save button of a task edit form. On tap, it compares each edit state with the stored
 * display fields and collects only the differing values into a JSON object. It then passes that
 * object to runTaskEdit inside the given coroutine scope. SaveEditButtonLabel supplies the label
 * and reads the same savingEdit flag that disables the button.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.CrmSearchItem
import ch.forwardslash.android.data.ForwardslashApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
internal fun SaveEditButton(
    editText: MutableState<String>,
    displayFields: MutableState<Map<String, String>>,
    displayLabel: MutableState<String>,
    editKind: MutableState<String>,
    editDueAt: MutableState<String>,
    editAssigneeId: MutableState<String>,
    editCompanyId: MutableState<String>,
    editContactId: MutableState<String>,
    editError: MutableState<String?>,
    scope: CoroutineScope,
    savingEdit: MutableState<Boolean>,
    api: ForwardslashApi,
    item: CrmSearchItem,
    editIdempotencyKey: MutableState<String>,
    onSessionExpired: () -> Unit,
    status: MutableState<String?>,
    editingTask: MutableState<Boolean>,
) {
    // The button is disabled while a save runs or the text is blank, so a second tap cannot launch
    // a parallel submitEdit.
    TextButton(
        enabled = !savingEdit.value && editText.value.isNotBlank(),
        onClick = {
            // Only fields that differ from the stored values are sent.
            val changed = JSONObject()
            val fields = displayFields.value
            val textValue = editText.value.trim()
            if (textValue != (fields["text"] ?: displayLabel.value)) {
                // Stored text falls back to displayLabel when fields has no "text" entry. The
                // other edit values are compared against stored values, which are read under
                // camelCase or snake_case keys. Kind is sent only when a stored kind exists. A
                // blanked value is sent as JSON null, and a stored assignee of "Not set" counts as
                // empty.
                changed.put("text", editText.value.trim())
            }
            val kind = fields["kind"]
            if (kind != null && editKind.value != kind) changed.put("kind", editKind.value)
            val dueAt = fields["dueAt"] ?: fields["due_at"].orEmpty()
            if (editDueAt.value != dueAt) changed.put("dueAt", editDueAt.value.trim().ifEmpty { null } ?: JSONObject.NULL)
            val assigneeId = fields["assigneeId"]?.takeIf { it != "Not set" }.orEmpty()
            if (editAssigneeId.value != assigneeId) changed.put("assigneeId", editAssigneeId.value.trim().ifEmpty { null } ?: JSONObject.NULL)
            val companyId = fields["companyId"] ?: fields["company_id"].orEmpty()
            if (editCompanyId.value != companyId) changed.put("company_id", editCompanyId.value.trim().ifEmpty { null } ?: JSONObject.NULL)
            val contactId = fields["contactId"] ?: fields["contact_id"].orEmpty()
            if (editContactId.value != contactId) changed.put("contact_id", editContactId.value.trim().ifEmpty { null } ?: JSONObject.NULL)
            if (changed.length() == 0) editError.value = "There are no changes to save." else scope.launch {
                // The request starts only when something differs; otherwise editError is set and
                // nothing is launched.
                runTaskEdit(onSessionExpired, api, item, changed, savingEdit, editError, editIdempotencyKey, displayFields, displayLabel, status, editingTask)
            }
        },
    ) { SaveEditButtonLabel(savingEdit) }
}

// The Save label, or the busy text while the edit is being saved.
@Composable
private fun SaveEditButtonLabel(savingEdit: MutableState<Boolean>) {
    FsButtonContent({ Text("Save") }, savingEdit.value, "Saving…")
}
