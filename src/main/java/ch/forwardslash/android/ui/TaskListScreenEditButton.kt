/*
 * Opens the shared create/edit dialog prefilled from one task. The click clears the selection,
 * marks the task as being edited, copies its fields into the form states, resets errors and the
 * attempt flag, and shows the dialog last.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ch.forwardslash.android.data.CrmTask
import java.util.UUID

@Composable
internal fun TaskListScreenEditButton(
    task: CrmTask,
    selectedTask: MutableState<CrmTask?>,
    editingTask: MutableState<CrmTask?>,
    createText: MutableState<String>,
    createKind: MutableState<String>,
    createDueAt: MutableState<String?>,
    createCompanyId: MutableState<String>,
    createContactId: MutableState<String>,
    createAssigneeId: MutableState<String>,
    dueError: MutableState<String?>,
    createError: MutableState<String?>,
    createAttempted: MutableState<Boolean>,
    createKey: MutableState<String>,
    createDialog: MutableState<Boolean>,
    mutationInFlight: MutableState<Boolean>,
    creating: MutableState<Boolean>,
) {
    // Keyed on task, so a different task rebuilds the lambda; the state holders are not keys, so
    // it keeps writing to the ones it first captured.
    val onClick = remember(task) {
        {
            selectedTask.value = null
            editingTask.value = task
            createText.value = task.text
            // Unknown kinds fall back to "todo"
            createKind.value = (task.kind?.takeIf { it in setOf("todo", "call", "email", "sms", "reminder") } ?: "todo")
            createDueAt.value = task.dueAt
            // Missing ids become empty strings because the form states hold non-null text.
            createCompanyId.value = (task.companyId ?: "")
            createContactId.value = (task.contactId ?: "")
            createAssigneeId.value = (task.assigneeId ?: "")
            dueError.value = null
            createError.value = null
            createAttempted.value = false
            // Each time the dialog opens, it gets a fresh random key.
            createKey.value = UUID.randomUUID().toString()
            createDialog.value = true
        }
    }
    // Disabled while any mutation or creation is running.
    TextButton(
        onClick = onClick,
        enabled = !mutationInFlight.value && !creating.value,
    ) { Text("Edit") }
}
