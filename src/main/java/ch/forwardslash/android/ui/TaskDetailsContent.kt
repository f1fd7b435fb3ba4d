/*
 * Shows one task's fields as labelled text lines, each with a fallback for missing values,
 * followed by buttons to complete or delete the task. Both actions first clear selectedTask.
 * Completion passes the shared list, paging, loading and mutation state holders to
 * updateTaskCompletion. Deletion only stages the task in deleteCandidate, together with
 * pendingDeleteId and an idempotency key, and sends no request itself. Both buttons are disabled
 * while mutationInFlight is true, so neither action can start while a mutation is running.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

import ch.forwardslash.android.data.CrmTask
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.formatTaskDueAt

import java.util.UUID

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun TaskDetailsContent(
    task: CrmTask,
    pendingMutationId: MutableState<String?>,
    pendingMutationCompleted: MutableState<Boolean?>,
    pendingMutationKey: MutableState<String?>,
    mutationError: MutableState<String?>,
    scope: CoroutineScope,
    api: ForwardslashApi,
    onSessionExpired: () -> Unit,
    dueFilter: MutableState<String?>,
    showingDone: MutableState<Boolean>,
    pendingDeleteId: MutableState<String?>,
    pendingDeleteKey: MutableState<String?>,
    selectedTask: MutableState<CrmTask?>,
    mutationInFlight: MutableState<Boolean>,
    tasks: MutableState<List<CrmTask>>,
    cursorHistory: MutableState<List<String?>>,
    currentCursor: MutableState<String?>,
    nextCursor: MutableState<String?>,
    loading: MutableState<Boolean>,
    requestGeneration: MutableState<Int>,
    error: MutableState<String?>,
    deleteCandidate: MutableState<CrmTask?>,
    deleteAttempted: MutableState<Boolean>,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(task.text, style = MaterialTheme.typography.titleMedium)
        // Only the first character is uppercased, so "call" shows as "Call" and "follow_up" as
        // "Follow_up"; a null kind shows "Not set".
        val kind = task.kind?.replaceFirstChar { it.uppercase() } ?: "Not set"
        Text("Type: $kind")
        val dueAt = task.dueAt?.let(::formatTaskDueAt) ?: "Not set"
        Text("Due: $dueAt")
        // completed is nullable, so both null and false display as "Open".
        Text("Status: ${if (task.completed == true) "Completed" else "Open"}")
        // The readable name is preferred, then the raw id, then "Not set"; the person line below
        // follows the same order.
        val company = task.companyName ?: task.companyId ?: "Not set"
        Text("Company: $company")
        val person = task.contactName ?: task.contactId ?: "Not set"
        Text("Person: $person")
        val assignee = task.assigneeId ?: "Not set"
        Text("Assignee: $assignee")
        Text(
            text = "Task ID: ${task.id}",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The lambda is cached across recompositions and rebuilt only when a listed key changes,
        // such as a different task. Every argument is a MutableState holder, so the callback reads
        // and writes their current values when it runs.
        val onCompleteTask =
            remember(
                pendingMutationId,
                pendingMutationCompleted,
                pendingMutationKey,
                mutationError,
                scope,
                api,
                onSessionExpired,
                dueFilter,
                showingDone,
                task,
            ) {
                {
                    // The selection is cleared before the update call starts.
                    selectedTask.value = null
                    updateTaskCompletion(
                        scope = scope,
                        mutationInFlight = mutationInFlight,
                        pendingMutationId = pendingMutationId,
                        pendingMutationCompleted = pendingMutationCompleted,
                        pendingMutationKey = pendingMutationKey,
                        mutationError = mutationError,
                        onSessionExpired = onSessionExpired,
                        api = api,
                        tasks = tasks,
                        cursorHistory = cursorHistory,
                        currentCursor = currentCursor,
                        nextCursor = nextCursor,
                        loading = loading,
                        requestGeneration = requestGeneration,
                        error = error,
                        dueFilter = dueFilter,
                        showingDone = showingDone,
                        task = task,
                    )
                }
            }
        val onDeleteTask =
            remember(
                task,
                pendingDeleteId,
                pendingDeleteKey,
                mutationError,
            ) {
                {
                    selectedTask.value = null
                    // deleteCandidate is set on every tap, even when the key below is kept.
                    deleteCandidate.value = task
                    // A new idempotency key is only issued when a different task is targeted
                    if (pendingDeleteId.value != task.id) {
                        pendingDeleteId.value = task.id
                        pendingDeleteKey.value = UUID.randomUUID().toString()
                        // A fresh key starts as not yet attempted. Tapping delete again on the
                        // same task keeps both the key and deleteAttempted unchanged, so a retry
                        // sends the same key.
                        deleteAttempted.value = false
                    }
                    // Any earlier mutation error is cleared so the staged delete starts without a
                    // stale message.
                    mutationError.value = null
                }
            }
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            TextButton(
                onClick = onCompleteTask,
                enabled = !mutationInFlight.value,
            ) {
                TaskCompletionLabel(task)
            }
            TextButton(
                onClick = onDeleteTask,
                enabled = !mutationInFlight.value,
            ) {
                Text("Delete")
            }
        }
    }
}
