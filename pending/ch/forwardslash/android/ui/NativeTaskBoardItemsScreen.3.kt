/*
 * Shows a dialog that edits exactly one field of a board task through a local draft and hands the
 * draft to the caller only when it passes validation. Each edit goes through update, which checks
 * the caller's active flag, reports the new draft through onChange, stores it and clears the
 * error. The branch on the field name picks the editor: text boxes, option buttons, a reorderable
 * tag list, or chained date and time pickers. The draft counts as valid when
 * captureNativeBoardTask runs on it without throwing, and only then does "Next" call onCapture.
 */
package ch.forwardslash.android.ui

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.text.format.DateFormat
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import ch.forwardslash.android.data.NativeBoardTaskEditor
import ch.forwardslash.android.data.captureNativeBoardTask
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.UUID

@Composable
private fun NativeBoardTaskEditorDialog(
    original: NativeBoardTaskEditor,
    active: () -> Boolean,
    onChange: (NativeBoardTaskEditor) -> Unit,
    onClose: () -> Unit,
    onCapture: (NativeBoardTaskEditor) -> Unit,
) {
    val context = LocalContext.current
    // The draft is seeded once from original because remember has no keys, so a later change to
    // original does not reset edits already made.
    var draft by remember { mutableStateOf(original) }
    // A counter that pickDue captures when it opens the pickers and that their callbacks compare
    // against, so a stale picker result is dropped.
    var dateRevision by remember { mutableStateOf(0L) }
    var error by remember { mutableStateOf<String?>(null) }
    // Each tag gets a random row key so that duplicate or empty tags still have separate
    // identities; tags ["a","a"] become two rows with different keys.
    val tagRows = remember {
        mutableStateOf(original.tags.map { UUID.randomUUID().toString() to it })
    }

    // Every edit bumps the revision so pickers opened for an older draft are ignored.
    fun update(next: NativeBoardTaskEditor) {
        // When the dialog is inactive the edit is dropped completely: onChange is not called and
        // the draft does not change.
        if (!active()) return
        onChange(next)
        dateRevision += 1
        draft = next
        error = null
    }

    fun updateTags(rows: List<Pair<String, String>>) {
        tagRows.value = rows
        update(draft.copy(tags = rows.map { it.second }))
    }

    fun moveTag(rowKey: String, delta: Int) {
        // Rows are found by key rather than by position, so the move stays correct even if a
        // recomposition has shifted indices.
        val index = tagRows.value.indexOfFirst { it.first == rowKey }
        val target = index + delta
        // A missing key or a target outside the list does nothing; moving the first row up gives
        // target -1, which is rejected.
        if (index < 0 || target !in tagRows.value.indices) return
        val rows = tagRows.value.toMutableList()
        // With rows [A,B,C], moveTag(B, -1) removes B at index 1 and inserts it at 0, giving
        // [B,A,C].
        rows.add(target, rows.removeAt(index))
        updateTags(rows)
    }

    fun pickDue() {
        // Bumping the revision before capturing it invalidates any picker opened earlier, so only
        // the most recent pair of dialogs can write a value.
        dateRevision += 1
        val requestRevision = dateRevision
        val zone = ZoneId.systemDefault()
        val now = LocalDateTime.now(zone)
        DatePickerDialog(
            context,
            { _, year, month, day ->
                if (!active() || dateRevision != requestRevision) return@DatePickerDialog
                TimePickerDialog(
                    context,
                    { _, hour, minute ->
                        if (!active() || dateRevision != requestRevision) return@TimePickerDialog
                        // DatePickerDialog months run from 0, so 1 is added here and subtracted
                        // when seeding the picker. The local time is turned into an ISO-8601
                        // instant in UTC; 14:30 in a zone at UTC+2 becomes 12:30Z.
                        val value = LocalDateTime.of(year, month + 1, day, hour, minute)
                            .atZone(zone).toInstant().toString()
                        update(draft.copy(value = value, isNull = false))
                    },
                    now.hour,
                    now.minute,
                    DateFormat.is24HourFormat(context),
                ).show()
            },
            now.year,
            now.monthValue - 1,
            now.dayOfMonth,
        ).show()
    }

    // This is recomputed on every recomposition, so any exception from the capture marks the
    // current draft invalid.
    val valid = runCatching { captureNativeBoardTask(draft) }.isSuccess
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(
                onClick = { if (valid && active()) onCapture(draft) },
                enabled = valid && active(),
            ) { Text("Next") }
        },
        dismissButton = { TextButton(onClick = onClose) { Text("Cancel") } },
        title = { Text("Edit task ${original.field}") },
        text = {
            Column(
                Modifier.heightIn(max = 450.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Edits affect only this one field; the other values stay as they were read.
                Text("Only ${original.field} enters the original request. Unchanged fields and historical values remain stored as read.")
                // A field name matched by no branch shows no editor, so its draft stays equal to
                // original.
                when (original.field) {
                    "text" -> OutlinedTextField(
                        draft.value,
                        { update(draft.copy(value = it)) },
                        label = { Text("Title") },
                        minLines = 2,
                    )
                    "description" -> {
                        FsCheckbox("No description", draft.isNull, {
                            update(draft.copy(isNull = it))
                        })
                        if (!draft.isNull) OutlinedTextField(
                            draft.value,
                            { update(draft.copy(value = it)) },
                            label = { Text("Description") },
                            minLines = 3,
                        )
                    }
                    "status" -> {
                        // Backlog is stored as a null value with an empty string rather than as a
                        // status id.
                        TextButton(
                            onClick = { update(draft.copy(isNull = true, value = "")) },
                        ) { Text("Backlog") }
                        // The board must be non-null here, or the double-bang throws a
                        // NullPointerException during composition.
                        original.source.board!!.statuses.forEach {
                            TextButton(
                                onClick = { update(draft.copy(value = it.id, isNull = false)) },
                            ) { Text("${it.icon} ${it.name}") }
                        }
                    }
                    "addAssignee" -> {
                        Text("Choose an active workspace member. Anonymous names and invitation addresses are separate workflows.")
                        // Members already assigned are left out. A null roster or member list
                        // shows no buttons, while a null item throws.
                        original.roster?.members?.filter { it.id !in original.source.item!!.assignees }
                            ?.forEach { member ->
                                TextButton(
                                    onClick = { update(draft.copy(value = member.id)) },
                                ) { Text("${member.avatar ?: ""} ${member.name}") }
                            }
                    }
                    "removeAssignee" -> {
                        Text("Remove an original assigned member. Historical inactive member IDs remain removable.")
                        // distinct shows a duplicated assignee id only once. singleOrNull gives
                        // null both when no member matches and when several do, and either case is
                        // shown as a former member.
                        original.source.item!!.assignees.distinct().forEach { id ->
                            val member = original.roster?.members?.singleOrNull { it.id == id }
                            TextButton(
                                onClick = { update(draft.copy(value = id)) },
                            ) { Text(if (member == null) "Former member" else "${member.avatar ?: ""} ${member.name}") }
                        }
                    }
                    "priority" -> listOf("high", "normal", "low").forEach { priority ->
                        TextButton(
                            onClick = { update(draft.copy(value = priority)) },
                        ) { Text(ForwardSlashCatalog.priorityLabels.getOrDefault(priority, priority)) }
                    }
                    "tags" -> {
                        Text("Up to 50 tags, 1–64 characters each. Exact order, whitespace, line breaks and duplicate strings are preserved.")
                        // key(rowKey) ties each text field's composition state to its row, so
                        // reordering or deleting keeps typed text with the correct tag.
                        tagRows.value.forEachIndexed { index, (rowKey, tag) ->
                            key(rowKey) {
                                Column {
                                    OutlinedTextField(
                                        tag,
                                        { next ->
                                            updateTags(tagRows.value.map { row ->
                                                if (row.first == rowKey) rowKey to next else row
                                            })
                                        },
                                        label = { Text("Tag ${index + 1}") },
                                    )
                                    Row {
                                        TextButton(
                                            onClick = { moveTag(rowKey, -1) },
                                            enabled = index > 0,
                                        ) { Text("↑") }
                                        // The last row cannot move down; for three rows the ↓
                                        // button is off at index 2.
                                        TextButton(
                                            onClick = { moveTag(rowKey, 1) },
                                            enabled = index < tagRows.value.lastIndex,
                                        ) { Text("↓") }
                                        // Deleting filters by key, so removing one of two
                                        // identical tags leaves the other.
                                        TextButton(
                                            onClick = {
                                                updateTags(tagRows.value.filterNot { it.first == rowKey })
                                            },
                                        ) { Text("Delete") }
                                    }
                                }
                            }
                        }
                        // When 50 rows exist, "Add tag" is disabled. Whether a new empty tag is
                        // accepted is left to the validity check.
                        val canAdd = tagRows.value.size < 50
                        TextButton(
                            onClick = {
                                updateTags(tagRows.value + (UUID.randomUUID().toString() to ""))
                            },
                            enabled = canAdd,
                        ) { Text("Add tag") }
                    }
                    "addWatcher", "removeWatcher" -> {
                        // This field has no editor, so the draft stays equal to original and its
                        // validity alone decides whether "Next" is enabled.
                        Text("${if (original.field == "addWatcher") "Watch" else "Stop watching"} as original actor ${original.source.actorId}. Only your own active workspace membership can be selected; another member's watcher entry is preserved.")
                    }
                    "due" -> {
                        // Unchecking "No due date" keeps any earlier value, so an empty value
                        // shows the prompt until a date is picked.
                        FsCheckbox("No due date", draft.isNull, {
                            update(draft.copy(isNull = it))
                        })
                        if (!draft.isNull) {
                            Text(draft.value.ifEmpty { "Choose date and time" })
                            // The function reference starts a new picker request each time it is
                            // tapped, which supersedes any dialog still open.
                            TextButton(onClick = ::pickDue) { Text("Choose date") }
                        }
                    }
                }
                // update resets this to null on every edit, so a banner shown here disappears with
                // the next change.
                error?.let { FsBanner(it, true) }
                // This hint tracks the same valid flag that disables "Next", so the two always
                // appear together.
                if (!valid) Text("Change this one field to a valid value before reviewing it.")
            }
        },
    )
}
