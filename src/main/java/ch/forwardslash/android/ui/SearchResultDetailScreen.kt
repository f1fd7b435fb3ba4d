/*
 * Shows one CRM search result in detail and, when the result is a task, lets the user complete or
 * reopen it, edit it in a dialog, or delete it after confirmation. SearchResultDetailScreen keeps
 * all screen state in Compose state keyed by the item id. It calls ForwardslashApi methods from a
 * coroutine scope tied to the composition (runTaskCompletion, runTaskEdit through SaveEditButton,
 * deleteTaskAndNavigate) and folds each response into local state or an error message. Every mutating call carries its own idempotency key, which is replaced only after a
 * success. The edit dialog calls chooseDueDate, which reports back through setter callbacks and
 * never touches Compose state itself.
 */
package ch.forwardslash.android.ui

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.text.format.DateFormat
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import ch.forwardslash.android.data.CrmSearchItem
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.formatTaskDueAt
import kotlinx.coroutines.launch
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.util.UUID

/**
 * Renders the record card from local copies of the item's values, so successful API calls update
 * the view without reloading the item. A 401 from any call triggers onSessionExpired before the
 * error text is stored, and a successful delete calls onBack.
 */
@Composable
fun SearchResultDetailScreen(
    api: ForwardslashApi,
    item: CrmSearchItem,
    onSessionExpired: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Every state holder is keyed by item.id, so opening another item discards all of it. The
    // rememberSaveable holders (completed, label, the edit inputs and the idempotency keys)
    // survive recreation. The plain remember holders, such as fields and the busy flags, start
    // again from the item's values.
    val completedState = rememberSaveable(item.id) { mutableStateOf(item.completed) }
    var completed by completedState
    val labelState = rememberSaveable(item.id) { mutableStateOf(item.label) }
    var label by labelState
    val fieldsState = remember(item.id) { mutableStateOf(item.fields) }
    var fields by fieldsState
    val updatingState = remember(item.id) { mutableStateOf(false) }
    var updating by updatingState
    val editingState = remember(item.id) { mutableStateOf(false) }
    var editing by editingState
    val savingEditState = remember(item.id) { mutableStateOf(false) }
    var savingEdit by savingEditState
    val editTextState = rememberSaveable(item.id) { mutableStateOf(item.fields["text"] ?: item.label) }
    var editText by editTextState
    val editKindState = rememberSaveable(item.id) { mutableStateOf(item.fields["kind"] ?: "todo") }
    var editKind by editKindState
    val editDueAtState = rememberSaveable(item.id) { mutableStateOf(item.fields["dueAt"] ?: item.fields["due_at"].orEmpty()) }
    var editDueAt by editDueAtState
    // An assignee stored as exactly "Not set" starts the input empty, which is the same text this
    // screen shows for a missing due date.
    val editAssigneeIdState = rememberSaveable(item.id) { mutableStateOf(item.fields["assigneeId"].orEmpty().takeUnless { it == "Not set" }.orEmpty()) }
    var editAssigneeId by editAssigneeIdState
    val editCompanyIdState = rememberSaveable(item.id) { mutableStateOf(item.fields["companyId"] ?: item.fields["company_id"].orEmpty()) }
    var editCompanyId by editCompanyIdState
    val editContactIdState = rememberSaveable(item.id) { mutableStateOf(item.fields["contactId"] ?: item.fields["contact_id"].orEmpty()) }
    var editContactId by editContactIdState
    val editErrorState = remember(item.id) { mutableStateOf<String?>(null) }
    var editError by editErrorState
    // This key is kept across failures, so retrying the same edit sends the same key. It is
    // replaced after a success and whenever any edit input changes, because the request content
    // then differs.
    val editIdempotencyKeyState = rememberSaveable(item.id) { mutableStateOf(UUID.randomUUID().toString()) }
    var editIdempotencyKey by editIdempotencyKeyState
    val taskActionErrorState = remember(item.id) { mutableStateOf<String?>(null) }
    var taskActionError by taskActionErrorState
    val taskActionInfoState = remember(item.id) { mutableStateOf<String?>(null) }
    var taskActionInfo by taskActionInfoState
    val confirmDeleteState = remember(item.id) { mutableStateOf(false) }
    var confirmDelete by confirmDeleteState
    val deletingState = remember(item.id) { mutableStateOf(false) }
    var deleting by deletingState
    // This is the key for the complete/reopen call, and deleteIdempotencyKey is the key for
    // delete. Each is renewed only in its own onSuccess branch.
    val idempotencyKeyState = rememberSaveable(item.id) { mutableStateOf(UUID.randomUUID().toString()) }
    var idempotencyKey by idempotencyKeyState
    val deleteIdempotencyKeyState = rememberSaveable(item.id) { mutableStateOf(UUID.randomUUID().toString()) }
    var deleteIdempotencyKey by deleteIdempotencyKeyState
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    Column(
        modifier =
            modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        TextButton(onClick = onBack) { Text("Back") }
        // The headline reads the label state rather than item.label, so it changes after a
        // successful edit.
        Text(label, style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(12.dp))
        FsCard {
            Text(
                item.type.replaceFirstChar { it.uppercase() },
                style = MaterialTheme.typography.titleMedium,
            )
            item.subtitle?.takeIf { it.isNotBlank() }?.let {
                Text(
                    it,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
            // Matching text is shown only when it is non-blank and not identical to the subtitle,
            // so the same line is never printed twice.
            item.highlight?.takeIf { it.isNotBlank() && it != item.subtitle }?.let {
                Spacer(Modifier.height(8.dp))
                Text("Matching text", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.tertiary)
                Text(it, style = MaterialTheme.typography.bodyMedium)
            }
            Spacer(Modifier.height(8.dp))
            // The keys id, type, label, sub and highlight are hidden. Each remaining key becomes a
            // heading by splitting lower-to-upper case boundaries, turning underscores into spaces
            // and capitalising the first letter: "dueAt" gives "Due At" and "company_id" gives
            // "Company id".
            fields
                .filterKeys { it !in setOf("id", "type", "label", "sub", "highlight") }
                .forEach { (k, v) ->
                    Text(
                        k.replace(Regex("([a-z])([A-Z])"), "$1 $2").replace('_', ' ').replaceFirstChar { it.uppercase() },
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.tertiary,
                    )
                    Text(v, style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(6.dp))
                }
            // The id is shown here because the id key is filtered out of the field list above.
            Text("Record ID: ${item.id}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // Task actions appear only for type "task". Edit and Delete are disabled while any of the
        // three calls is running, so the calls cannot overlap.
        if (item.type == "task") {
            taskActionError?.let { FsBanner(it, isError = true) }
            taskActionInfo?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            // No toggle is offered when the completion state is null. Inside, target inverts the
            // current value: false gives true, and true gives false.
            if (completed != null) {
                Button(
                    onClick = {
                        val target = completed != true
                        scope.launch {
                            runTaskCompletion(onSessionExpired, api, item, target, updatingState, taskActionErrorState, taskActionInfoState, idempotencyKeyState, completedState, fieldsState)
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !updating,
                ) { Text(if (updating) "Saving…" else if (completed == true) "Reopen task" else "Complete task") }
            }
            TextButton(onClick = { editing = true; editError = null }, enabled = !updating && !deleting && !savingEdit) { Text("Edit") }
            TextButton(onClick = { confirmDelete = true }, enabled = !updating && !deleting && !savingEdit) { Text("Delete") }
        }
    }
    // Cancel closes the dialog but keeps the typed values, so reopening Edit shows them again. A
    // tap outside the dialog is ignored while a save is running.
    if (editing) {
        AlertDialog(
            onDismissRequest = { if (!savingEdit) editing = false },
            confirmButton = {
                SaveEditButton(
                    editTextState, fieldsState, labelState, editKindState, editDueAtState, editAssigneeIdState, editCompanyIdState,
                    editContactIdState, editErrorState, scope, savingEditState, api, item, editIdempotencyKeyState, onSessionExpired,
                    taskActionInfoState, editingState,
                )
            },
            dismissButton = { TextButton(onClick = { editing = false }, enabled = !savingEdit) { Text("Cancel") } },
            title = { Text("Edit task") },
            text = {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Each input truncates to a fixed length (10,000 characters for text, 32 for
                    // kind and 200 for the ids), clears the error and renews the edit key.
                    OutlinedTextField(
                        value = editText,
                        onValueChange = { editText = it.take(10_000); editError = null; editIdempotencyKey = UUID.randomUUID().toString() },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !savingEdit,
                        label = { Text("Task text") },
                    )
                    // The kind input appears only when the item already has a kind field.
                    if (fields.containsKey("kind")) {
                        OutlinedTextField(
                            value = editKind,
                            onValueChange = { editKind = it.take(32); editError = null; editIdempotencyKey = UUID.randomUUID().toString() },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !savingEdit,
                            label = { Text("Task kind") },
                        )
                    }
                    Text("Due date", style = MaterialTheme.typography.labelLarge)
                    // Shows the stored instant through formatTaskDueAt, or "Not set" when the
                    // value is blank.
                    Text(
                        editDueAt.takeIf { it.isNotBlank() }?.let { formatTaskDueAt(it) } ?: "Not set",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // chooseDueDate receives setters instead of state, so the picker callbacks can
                    // update the due value, the error and the key after this click handler has
                    // returned.
                    TextButton(
                        onClick = { chooseDueDate(context, editDueAt, { editDueAt = it }, { editError = it }, { editIdempotencyKey = it }) },
                        enabled = !savingEdit,
                    ) { Text("Choose date and time") }
                    if (editDueAt.isNotBlank()) {
                        TextButton(
                            onClick = { editDueAt = ""; editError = null; editIdempotencyKey = UUID.randomUUID().toString() },
                            enabled = !savingEdit,
                        ) { Text("Clear due date") }
                    }
                    OutlinedTextField(
                        value = editAssigneeId,
                        onValueChange = { editAssigneeId = it.take(200); editError = null; editIdempotencyKey = UUID.randomUUID().toString() },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !savingEdit,
                        label = { Text("Assignee ID") },
                    )
                    OutlinedTextField(
                        value = editCompanyId,
                        onValueChange = { editCompanyId = it.take(200); editError = null; editIdempotencyKey = UUID.randomUUID().toString() },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !savingEdit,
                        label = { Text("Company ID") },
                    )
                    OutlinedTextField(
                        value = editContactId,
                        onValueChange = { editContactId = it.take(200); editError = null; editIdempotencyKey = UUID.randomUUID().toString() },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !savingEdit,
                        label = { Text("Contact ID") },
                    )
                    // Edit errors stay inside the dialog, separate from taskActionError on the
                    // screen behind it.
                    editError?.let { FsBanner(it, isError = true) }
                }
            },
        )
    }

    // This is the delete confirmation dialog. It cannot be dismissed while the request is running.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { if (!deleting) confirmDelete = false },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        deleteTaskAndNavigate(onSessionExpired, onBack, deletingState, taskActionErrorState, api, item, deleteIdempotencyKeyState, confirmDeleteState)
                    }
                }, enabled = !deleting) { FsButtonContent({ Text("Delete") }, deleting, "Deleting…") }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }, enabled = !deleting) { Text("Cancel") } },
            title = { Text("Delete item?") },
            text = { Text("Delete ${item.label}? This action may not be reversible.") },
        )
    }
}

// Picks a date, then a time (defaulting to the current value or 09:00), and stores it as an ISO instant.
private fun chooseDueDate(
    context: Context,
    dueAt: String,
    setDueAt: (String) -> Unit,
    setError: (String?) -> Unit,
    setIdempotencyKey: (String) -> Unit,
) {
    // The pickers work in the device's default zone, both to show the current value and to convert
    // the chosen local time back to an instant.
    val zone = ZoneId.systemDefault()
    // A blank or unparsable value becomes null, so the pickers then start at today and 09:00.
    val current = dueAt.takeIf { it.isNotBlank() }?.let { runCatching { Instant.parse(it).atZone(zone) }.getOrNull() }
    val today = LocalDate.now(zone)
    // DatePickerDialog uses zero-based months, which is why the month is reduced by 1 when the
    // dialog opens and increased by 1 in the callback: index 0 becomes month 1.
    DatePickerDialog(
        context,
        { _, year, month, day ->
            val date = LocalDate.of(year, month + 1, day)
            // The time picker starts at the current value's local time even if a different date
            // was picked.
            val initialTime = current?.toLocalTime() ?: LocalTime.of(9, 0)
            // The chosen local date and time are converted to a UTC instant string, so 09:00 in a
            // zone two hours ahead of UTC is stored with the time T07:00:00Z. Choosing a time also
            // clears the error and renews the edit key.
            TimePickerDialog(
                context,
                { _, hour, minute ->
                    setDueAt(date.atTime(hour, minute).atZone(zone).toInstant().toString())
                    setError(null)
                    setIdempotencyKey(UUID.randomUUID().toString())
                },
                initialTime.hour,
                initialTime.minute,
                DateFormat.is24HourFormat(context),
            ).show()
        },
        current?.year ?: today.year,
        (current?.monthValue ?: today.monthValue) - 1,
        current?.dayOfMonth ?: today.dayOfMonth,
    ).show()
}
