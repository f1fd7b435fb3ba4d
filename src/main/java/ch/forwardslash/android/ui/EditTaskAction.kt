/*
 * Click callback that opens the shared create dialog in edit mode. It copies the captured task's
 * fields into the form state and resets the validation and error state before showing the dialog.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.CrmTask
import java.util.UUID

internal class EditTaskAction(
    private val task: CrmTask,
    private val editingTask: MutableState<CrmTask?>,
    private val createText: MutableState<String>,
    private val createKind: MutableState<String>,
    private val createDueAt: MutableState<String?>,
    private val createCompanyId: MutableState<String>,
    private val createContactId: MutableState<String>,
    private val createAssigneeId: MutableState<String>,
    private val dueError: MutableState<String?>,
    private val createError: MutableState<String?>,
    private val createAttempted: MutableState<Boolean>,
    private val createKey: MutableState<String>,
    private val createDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        editingTask.value = task
        createText.value = task.text
        // Unknown or missing kinds fall back to "todo".
        createKind.value = task.kind?.takeIf { it in setOf("todo", "call", "email", "sms", "reminder") } ?: "todo"
        createDueAt.value = task.dueAt
        // Null ids become empty strings, so the form fields always get a non-null value.
        createCompanyId.value = task.companyId.orEmpty()
        createContactId.value = task.contactId.orEmpty()
        createAssigneeId.value = task.assigneeId.orEmpty()
        dueError.value = null
        createError.value = null
        // Clearing the errors and the attempted flag means a new edit shows no validation messages
        // left over from an earlier attempt.
        createAttempted.value = false
        // Each opening gets a new random key, so editing the same task twice yields two different
        // keys.
        createKey.value = UUID.randomUUID().toString()
        createDialog.value = true
    }
}
