/*
 * Renders a paged, filterable list of tasks and runs every task change from one composable:
 * loading, completing or reopening, deleting, creating and editing. All state lives in remembered
 * holders. loadPage is the single path back to the server list, so each successful change ends by
 * reloading the current page with its saved stack of earlier cursors. A generation counter lets
 * only the newest load write results. Completion and delete share one busy flag, so at most one of
 * them runs at a time. Each carries a request key that is reused when the same operation is
 * retried after a failure, while the create/edit form uses its own request id.
 */
package ch.forwardslash.android.ui

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.text.format.DateFormat
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import android.content.Context
import androidx.compose.ui.unit.dp
import ch.forwardslash.android.data.CrmTask
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.formatTaskDueAt
import ch.forwardslash.android.data.matchesTaskQuery
import ch.forwardslash.android.data.taskDueAtInstant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.util.UUID

/**
 * Passing a different title resets the filter, status and search state, which are keyed on it.
 * initialDueFilter seeds the due filter. showFilters hides the filter controls and the New task
 * button. allowCreate gates that button and the create/edit dialog. onSessionExpired is called
 * whenever an API call answers 401, and the operation in flight stops there.
 */
@Composable
fun TaskListScreen(api: ForwardslashApi, title: String, initialDueFilter: String? = null, showFilters: Boolean = true, allowCreate: Boolean = true, onSessionExpired: () -> Unit, modifier: Modifier = Modifier) {
    // Keyed on initialDueFilter and title, so a new value of either recreates the holder with the
    // new initial filter. The resulting change of dueFilter.value then restarts the LaunchedEffect
    // below.
    val dueFilter = remember(initialDueFilter, title) { mutableStateOf(initialDueFilter) }
    // Survives recreation but resets per title. false selects the open list.
    val completed = rememberSaveable(title) { mutableStateOf(false) }
    val query = remember(title) { mutableStateOf("") }
    val tasks = remember { mutableStateOf(emptyList<CrmTask>()) }
    // Cursor state for paging. nextPageToken comes from the last page. currentPageToken is the
    // cursor that produced the shown page, null for the first page. previousPageTokens is a stack
    // of the cursors of earlier pages, and its last entry is the page just before.
    val nextPageToken = remember { mutableStateOf<String?>(null) }
    val previousPageTokens = remember { mutableStateOf(emptyList<String?>()) }
    val currentPageToken = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(true) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // Incremented by each loadPage call. A load writes results only while its captured value still
    // matches, so an older request that finishes late cannot overwrite a newer one.
    val loadGeneration = remember { mutableStateOf(0) }
    val showCreateDialog = remember { mutableStateOf(false) }
    val editingTask = remember { mutableStateOf<CrmTask?>(null) }
    val selectedTask = remember { mutableStateOf<CrmTask?>(null) }
    val newContent = remember { mutableStateOf("") }
    val newPriority = remember { mutableStateOf("todo") }
    val newDueAt = remember { mutableStateOf<String?>(null) }
    val newCompanyId = remember { mutableStateOf("") }
    val newContactId = remember { mutableStateOf("") }
    val newAssigneeId = remember { mutableStateOf("") }
    val dueDatePickerError = remember { mutableStateOf<String?>(null) }
    // Request id sent with a create or update. A fresh one is made each time the dialog opens, and
    // createRequestUsed records that the current id has already been sent.
    val createRequestId = remember { mutableStateOf(UUID.randomUUID().toString()) }
    val createRequestUsed = remember { mutableStateOf(false) }
    val creating = remember { mutableStateOf(false) }
    val createError = remember { mutableStateOf<String?>(null) }
    // Saveable, so an error and the key of a failed completion survive recreation. The key reuse
    // below depends on mutatingTaskId, pendingComplete and completionRequestKey staying together.
    val mutationError = rememberSaveable { mutableStateOf<String?>(null) }
    // Busy flag shared by completion and delete. While true, the checkbox, Complete/Reopen, Edit
    // and both delete buttons are disabled.
    val completionPending = remember { mutableStateOf(false) }
    val mutatingTaskId = rememberSaveable { mutableStateOf<String?>(null) }
    val pendingComplete = rememberSaveable { mutableStateOf<Boolean?>(null) }
    val completionRequestKey = rememberSaveable { mutableStateOf<String?>(null) }
    // pendingDelete drives the confirmation dialog. deleteTaskId, deleteRequestKey and
    // deleteRequestSent remember the last delete attempt, so a retry for the same task sends the
    // same key.
    val pendingDelete = remember { mutableStateOf<CrmTask?>(null) }
    val deleteTaskId = rememberSaveable { mutableStateOf<String?>(null) }
    val deleteRequestKey = rememberSaveable { mutableStateOf<String?>(null) }
    val deleteRequestSent = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Recomputed on every recomposition from newDueAt. When it is null, the dialog shows "No due
    // date".
    val dueDateLabel = newDueAt.value?.let { formatTaskDueAt(it) }

    // Fetches one page for the current completed and due filters at pageToken. On success it
    // replaces the shown tasks and makes pageToken current, with previousTokens as the back stack.
    // Callers pass the saved stack to reload in place, a longer stack to go forward and a shorter
    // one to go back.
    fun loadPage(pageToken: String?, previousTokens: List<String?> = emptyList()) = loadPage(
        scope, loadGeneration, onSessionExpired, loading, errorMessage, api, dueFilter, completed, tasks,
        nextPageToken, currentPageToken, previousPageTokens, pageToken, previousTokens,
    )

    // Toggles completion on one task, then reloads the current page. It returns without doing
    // anything while another completion or delete is running.
    fun updateTaskCompletion(task: CrmTask) = updateTaskCompletion(
        scope, completionPending, mutatingTaskId, pendingComplete, completionRequestKey, mutationError, onSessionExpired,
        api, tasks, previousPageTokens, currentPageToken, nextPageToken, loading, loadGeneration, errorMessage, dueFilter,
        completed, task,
    )

    // Runs on first composition and again whenever api or either filter changes. It clears the
    // list, errors and cursor stack, so the new view starts on its first page without showing rows
    // from the old one.
    LaunchedEffect(api, dueFilter.value, completed.value) {
        loading.value = true
        tasks.value = emptyList()
        errorMessage.value = null
        mutationError.value = null
        previousPageTokens.value = emptyList()
        currentPageToken.value = null
        nextPageToken.value = null
        loadPage(null)
    }
    Column(modifier = modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 16.dp)) {
        Text(
            title,
            style = MaterialTheme.typography.headlineMedium,
        )
        // New task is offered only when allowCreate and showFilters are both true.
        if (allowCreate && showFilters) {
            // Clears every form field and starts with a fresh request id, so no value or id from
            // an earlier edit carries into the new task.
            TextButton(
                onClick = {
                    editingTask.value = null
                    newContent.value = ""
                    newPriority.value = "todo"
                    newDueAt.value = null
                    newCompanyId.value = ""
                    newContactId.value = ""
                    newAssigneeId.value = ""
                    dueDatePickerError.value = null
                    createError.value = null
                    createRequestUsed.value = false
                    createRequestId.value = UUID.randomUUID().toString()
                    showCreateDialog.value = true
                },
                enabled = !creating.value,
            ) { Text("New task") }
        }

        Spacer(modifier = Modifier.height(12.dp))
        if (showFilters) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Open keeps the current due filter. Done also clears it, so completed tasks are
                // listed without any due restriction.
                FsFilterChip("Open", !completed.value, {
                    completed.value = false
                })
                FsFilterChip("Done", completed.value, {
                    completed.value = true
                    dueFilter.value = null
                })
            }
            // The search text is applied only locally below and never triggers a load.
            OutlinedTextField(
                value = query.value,
                onValueChange = {
                    query.value = it
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Search") },
                singleLine = true,
            )
            Spacer(modifier = Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each label maps to the due value sent to listTasks, and All sends null.
                listOf("All" to null, "Overdue" to "overdue", "Today" to "today", "Upcoming" to "future").forEach { (label, value) ->
                    FsFilterChip(label, dueFilter.value == value, {
                        dueFilter.value = value
                    })
                }
            }
            Spacer(modifier = Modifier.height(12.dp))
        }
        // Mutation errors show above the list in every state.
        mutationError.value?.let {
            FsBanner(it, true)
        }
        // Branch order matters. An error wins over everything and offers a Retry of the same page.
        // The skeleton appears only while nothing is loaded yet. Once rows exist, a reload keeps
        // them visible with a spinner item at the end.
        if (errorMessage.value != null) {
            FsBanner(errorMessage.value ?: "Tasks could not be loaded.", true)
            TextButton(
                onClick = { loadPage(currentPageToken.value, previousPageTokens.value) },
                enabled = !loading.value,
            ) { Text("Retry") }
        } else if (loading.value && tasks.value.isEmpty()) {
            FsLoadingSkeleton("Loading tasks")
        } else if (tasks.value.isEmpty()) {
            FsEmptyState("No tasks in this view", if (completed.value) "Your completed tasks will appear here." else "Your open tasks will appear here.")
            // Fetches the first page again with an empty back stack.
            TextButton(
                onClick = { loadPage(null) },
                enabled = !loading.value,
            ) {
                Text("Load")
            }
        } else if (tasks.value.none { matchesTaskQuery(it, query.value) }) {
            FsEmptyState("No matching tasks", "Try a different search. Search covers the loaded task page.")
        } else {
            // weight with fill = false lets the list shrink to its rows while still leaving room
            // for the paging row.
            LazyColumn(modifier = Modifier.weight(1f, fill = false), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // Rows are keyed by task id, so ids must be unique within a page, since LazyColumn
                // rejects duplicate keys.
                items(tasks.value.filter { matchesTaskQuery(it, query.value) }, key = { it.id }) { task ->
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable { selectedTask.value = task },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Shows the state as loaded. Tapping toggles through updateTaskCompletion
                        // using the row's task, not the checkbox value.
                        Checkbox(
                            checked = task.completed == true,
                            onCheckedChange = { updateTaskCompletion(task) },
                            enabled = !completionPending.value,
                        )
                        Text(task.text, modifier = Modifier.weight(1f))
                    }
                }
                if (loading.value) {
                    item { CircularProgressIndicator() }
                }
            }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                // Example: after visiting pages with cursors null, B and C, the stack is [null, B]
                // while C is shown. Previous then loads B with stack [null].
                TextButton(
                    onClick = {
                        val previous = previousPageTokens.value.lastOrNull()
                        if (previousPageTokens.value.isNotEmpty()) {
                            loadPage(previous, previousPageTokens.value.dropLast(1))
                        }
                    },
                    enabled = previousPageTokens.value.isNotEmpty() && !loading.value,
                ) { Text("Previous") }
                // Pushes the current cursor, including null for the first page, so Previous can
                // return to it. From the first page, Next with cursor B gives stack [null].
                TextButton(
                    onClick = {
                        val next = nextPageToken.value
                        if (next != null) {
                            loadPage(next, previousPageTokens.value + currentPageToken.value)
                        }
                    },
                    enabled = nextPageToken.value != null && !loading.value,
                ) { Text("Next") }
            }
        }
    }
    selectedTask.value?.let { task ->
        AlertDialog(
            onDismissRequest = { selectedTask.value = null },
            confirmButton = {
                TaskListScreenEditButton(
                    task, selectedTask, editingTask, newContent, newPriority, newDueAt, newCompanyId, newContactId, newAssigneeId,
                    dueDatePickerError, createError, createRequestUsed, createRequestId, showCreateDialog, completionPending, creating,
                )
            },
            dismissButton = { TaskListScreenCloseButton(selectedTask) },
            title = { Text("Task") },
            text = {
                TaskDetailsContent(
                    task, mutatingTaskId, pendingComplete, completionRequestKey, mutationError, scope, api, onSessionExpired,
                    dueFilter, completed, deleteTaskId, deleteRequestKey, selectedTask, completionPending, tasks, previousPageTokens,
                    currentPageToken, nextPageToken, loading, loadGeneration, errorMessage, pendingDelete, deleteRequestSent,
                )
            },
        )
    }
    // Delete confirmation. It stays open until the delete succeeds, shows any failure inside
    // itself, and cannot be dismissed while the request runs.
    pendingDelete.value?.let { task ->
        AlertDialog(
            onDismissRequest = {
                if (!completionPending.value) {
                    pendingDelete.value = null
                    mutationError.value = null
                }
            },
            confirmButton = {
                DeleteButtonContent(
                    mutationError, scope, deleteRequestKey, deleteTaskId, task, api, onSessionExpired, dueFilter, completed,
                    completionPending, deleteRequestSent, pendingDelete, tasks, previousPageTokens, currentPageToken, nextPageToken,
                    loading, loadGeneration, errorMessage,
                )()
            },
            dismissButton = { CancelDeleteButton(mutationError, pendingDelete, completionPending)() },
            title = { Text("Delete task") },
            text = {
                Column {
                    Text("Delete \"${task.text}\"?")
                    // Shows the failure of the last delete attempt. It is cleared on cancel or
                    // when a new attempt starts.
                    mutationError.value?.let { FsBanner(it, true) }
                }
            },
        )
    }
    // Create/edit form. A null editingTask means create; otherwise that task's id is updated. The
    // dialog cannot be dismissed while a save is running.
    if (showCreateDialog.value && allowCreate) {
        // Remembered inside the condition, so the menu starts closed each time the dialog opens.
        val kindMenuExpanded = remember { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = {
                if (!creating.value) {
                    showCreateDialog.value = false
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        val content = newContent.value.trim()
                        if (content.isEmpty()) {
                            createError.value = "Enter a task."
                            return@TextButton
                        }
                        val editing = editingTask.value
                        val requestId = createRequestId.value
                        creating.value = true
                        createError.value = null
                        dueDatePickerError.value = null
                        createRequestUsed.value = true
                        scope.launch {
                            try {
                                // Both calls send the same fields; blank relationship ids are left out on create.
                                val response = withContext(Dispatchers.IO) {
                                    if (editing == null) {
                                        api.createTask(content, newPriority.value, requestId, newDueAt.value,
                                            newCompanyId.value, newContactId.value, newAssigneeId.value)
                                    } else {
                                        api.updateTask(editing.id, content, newPriority.value, newDueAt.value, requestId,
                                            newAssigneeId.value, newCompanyId.value, newContactId.value)
                                    }
                                }
                                if (response.status == 401) return@launch onSessionExpired()
                                if (!response.isSuccess) {
                                    createError.value = response.message ?: "Task could not be saved."
                                    return@launch
                                }
                                // On success the dialog closes and the current page reloads in
                                // place. On failure it stays open with the error shown and the
                                // form values intact.
                                showCreateDialog.value = false
                                editingTask.value = null
                                loadPage(currentPageToken.value, previousPageTokens.value)
                            } catch (e: Exception) {
                                createError.value = e.message ?: "Task could not be saved."
                            } finally {
                                creating.value = false
                            }
                        }
                    },
                    enabled = !creating.value,
                ) { Text(if (creating.value) "Saving" else "Save") }
            },
            dismissButton = {
                TextButton(
                    onClick = { showCreateDialog.value = false },
                    enabled = !creating.value,
                ) { Text("Cancel") }
            },
            title = { Text(if (editingTask.value != null) "Edit task" else "New task") },
            text = {
                TaskListScreenContent(
                    dueDateLabel, newContent, creating, createError, createRequestUsed, createRequestId, kindMenuExpanded,
                    newPriority, context, newDueAt, dueDatePickerError, newCompanyId, editingTask, newContactId, newAssigneeId,
                )
            },
        )
    }
}

// Opens a date picker and then a time picker, and writes the result into newDueAt as produced
// by taskDueAtInstant. The pickers start from the current due date in the system zone. If
// there is none, or it does not parse as an Instant, they start from today and 09:00.
internal fun showDuePicker(
    context: Context,
    newDueAt: MutableState<String?>,
    dueDatePickerError: MutableState<String?>,
    createError: MutableState<String?>,
    createRequestUsed: MutableState<Boolean>,
    createRequestId: MutableState<String>,
) {
    val zone = ZoneId.systemDefault()
    val current = newDueAt.value?.let { runCatching { Instant.parse(it).atZone(zone) }.getOrNull() }
    val today = LocalDate.now(zone)
    DatePickerDialog(
        context,
        { _, year, month, day ->
            val date = LocalDate.of(year, month + 1, day)
            val time = current?.toLocalTime() ?: LocalTime.of(9, 0)
            TimePickerDialog(
                context,
                { _, hour, minute ->
                    val dueAt = taskDueAtInstant(date.atTime(hour, minute), zone)
                    // A null from taskDueAtInstant is reported as a wall-clock time skipped by
                    // a forward clock change. newDueAt keeps its old value in that case.
                    if (dueAt == null) {
                        dueDatePickerError.value = "That local time does not exist because clocks move forward. Choose another time."
                    } else {
                        // Compared before the assignment, so picking the same date and time
                        // again keeps the current request id.
                        val unchanged = newDueAt.value == dueAt
                        newDueAt.value = dueAt
                        dueDatePickerError.value = null
                        createError.value = null
                        // A changed due date must not reuse the request id of an already sent create request.
                        if (!unchanged && createRequestUsed.value) {
                            createRequestId.value = UUID.randomUUID().toString()
                            createRequestUsed.value = false
                        }
                    }
                },
                time.hour,
                time.minute,
                DateFormat.is24HourFormat(context),
            ).show()
        },
        current?.year ?: today.year,
        (current?.monthValue ?: today.monthValue) - 1,
        current?.dayOfMonth ?: today.dayOfMonth,
    ).show()
}
