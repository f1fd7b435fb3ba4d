/*
 * Renders a scrollable editor for a meeting-notes draft held in draftState, with three free-text
 * fields, up to 100 decisions, and up to 100 action items that each have a title, an assignee and
 * a due date. Every edit builds a new draft copy. It passes that copy to updateDraft, or, for a
 * single action, to changeAction, together with active, onChange, draftRevisionState and
 * draftState. The due-date picker records draftRevisionState when it opens and checks it again on
 * a pick, so results that arrive late are dropped. The body parameter and errorState only drive
 * the hint and the error banner at the bottom.
 */
package ch.forwardslash.android.ui

import android.app.DatePickerDialog
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ch.forwardslash.android.data.NativeMeetingAction
import ch.forwardslash.android.data.NativeMeetingNotesDraft
import ch.forwardslash.android.data.currentNativeMeetingActionPicker
import java.time.LocalDate
import org.json.JSONObject

internal class NativeMeetingNotesEditorContent(
    private val context: Context,
    private val active: () -> Boolean,
    private val body: JSONObject?,
    private val draftState: MutableState<NativeMeetingNotesDraft>,
    private val draftRevisionState: MutableState<Long>,
    private val onChange: (NativeMeetingNotesDraft) -> Unit,
    private val errorState: MutableState<String?>
) {
    @Composable
    operator fun invoke() {
        // The 520 dp height cap plus vertical scrolling keeps long decision and action lists
        // inside a bounded area instead of stretching the host.
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier.heightIn(max = 520.dp).verticalScroll(rememberScrollState())
        ) {
            Text("Only changed fields are sent. Untouched nulls and larger historical values survive. Existing due strings are preserved; new due dates use ISO values.")
            // Each text field replaces only its own property through copy on the current draft, so
            // all other fields carry over unchanged.
            OutlinedTextField(
                draftState.value.agenda,
                { value -> updateDraft(active, onChange, draftRevisionState, draftState, draftState.value.copy(agenda = value)) },
                label = { Text("Agenda") },
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                draftState.value.notes,
                { value -> updateDraft(active, onChange, draftRevisionState, draftState, draftState.value.copy(notes = value)) },
                label = { Text("Notes") },
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                draftState.value.summary,
                { value -> updateDraft(active, onChange, draftRevisionState, draftState, draftState.value.copy(summary = value)) },
                label = { Text("Summary") },
                modifier = Modifier.fillMaxWidth()
            )
            Text("Decisions (${draftState.value.decisions.size}/100)")
            // Rows are addressed only by position. The index and decision are captured in this
            // composition pass, while the edit rewrites the entry at that index in whatever draft
            // is current when the callback fires.
            draftState.value.decisions.forEachIndexed { index, decision ->
                Column {
                    OutlinedTextField(
                        decision,
                        { value ->
                            updateDraft(
                                active,
                                onChange,
                                draftRevisionState,
                                draftState,
                                draftState.value.copy(decisions = draftState.value.decisions.mapIndexed { current, item -> if (current == index) value else item })
                            )
                        },
                        label = { Text("Decision ${index + 1}") }
                    )
                    TextButton(
                        {
                            val draft = draftState.value
                            // Drops the entry at the captured index. Later entries shift down by
                            // one and get new indices on the next recomposition.
                            updateDraft(
                                active,
                                onChange,
                                draftRevisionState,
                                draftState,
                                draft.copy(decisions = draft.decisions.filterIndexed { current, _ -> current != index })
                            )
                        }
                    ) { Text("Remove") }
                }
            }
            // Appends an empty decision. The button is disabled once 100 entries exist or when
            // active() returns false at composition time.
            TextButton(
                {
                    val draft = draftState.value
                    updateDraft(active, onChange, draftRevisionState, draftState, draft.copy(decisions = draft.decisions + ""))
                },
                enabled = draftState.value.decisions.size < 100 && active()
            ) { Text("Add decision") }
            Text("Action items (${draftState.value.actions.size}/100)")
            draftState.value.actions.forEachIndexed { index, action ->
                Column {
                    // Action edits call changeAction with the row index and a full replacement
                    // action built from the action captured in this pass.
                    OutlinedTextField(
                        action.title,
                        { value -> changeAction(draftState, active, onChange, draftRevisionState, index, action.copy(title = value)) },
                        label = { Text("Action ${index + 1} title") }
                    )
                    // Clearing the text stores null rather than an empty string. Because
                    // assigneePresent is set to true on every edit, a cleared assignee is still
                    // marked as touched.
                    OutlinedTextField(
                        action.assignee ?: "",
                        { value ->
                            changeAction(
                                draftState,
                                active,
                                onChange,
                                draftRevisionState,
                                index,
                                action.copy(hasAssignee = true, assignee = value.ifEmpty { null })
                            )
                        },
                        label = { Text("Assignee") }
                    )
                    Row {
                        TextButton(
                            {
                                // A null dueDate makes !! throw, and a value whose first ten
                                // characters are not a yyyy-MM-dd date fails to parse. Both cases
                                // land in the catch and open the picker on today. Taking ten
                                // characters lets a stored date-time string seed the picker with
                                // just its date part.
                                val initial = try {
                                    LocalDate.parse(action.dueDate!!.take(10))
                                } catch (_: Throwable) {
                                    LocalDate.now()
                                }
                                // Revision at the moment the dialog opens. The callback compares
                                // it with the revision current at pick time.
                                val generation = draftRevisionState.value
                                DatePickerDialog(
                                        context,
                                        { _, year, month, day ->
                                            // Ignore picks from a dialog opened for an outdated draft or action
                                            if (
                                                currentNativeMeetingActionPicker(
                                                    draftRevisionState.value,
                                                    generation,
                                                    active()
                                                ) && draftState.value.actions.getOrNull(index) == action
                                            ) {
                                                // Runs only if the revision check passes and the
                                                // action at this index still equals the one captured
                                                // at open. DatePickerDialog counts months from 0, so
                                                // month + 1 gives the LocalDate month, mirroring the
                                                // monthValue - 1 passed in below. For example, month
                                                // 0 and day 9 become an ISO string ending in -01-09.
                                                changeAction(
                                                    draftState,
                                                    active,
                                                    onChange,
                                                    draftRevisionState,
                                                    index,
                                                    action.copy(dueDate = LocalDate.of(year, month + 1, day).toString())
                                                )
                                            }
                                        },
                                        initial.year,
                                        initial.monthValue - 1,
                                        initial.dayOfMonth
                                    )
                                    .show()
                            },
                            enabled = active()
                        ) {
                            // Shows the stored string as is, so a preserved non-ISO due value
                            // appears exactly as stored.
                            Text(
                                if (action.dueDate == null) "Due date: none" else "Due date: ${action.dueDate}"
                            )
                        }
                        // Sets this action's dueDate to null through changeAction. Unlike the
                        // picker button, it has no enabled condition.
                        TextButton(
                            {
                                changeAction(
                                    draftState,
                                    active,
                                    onChange,
                                    draftRevisionState,
                                    index,
                                    action.copy(dueDate = null)
                                )
                            }
                        ) { Text("Clear date") }
                    }
                    // Same positional removal as for decisions: the captured index is filtered out
                    // of the current action list.
                    TextButton(
                        {
                            val draft = draftState.value
                            updateDraft(
                                active,
                                onChange,
                                draftRevisionState,
                                draftState,
                                draft.copy(actions = draft.actions.filterIndexed { current, _ -> current != index })
                            )
                        }
                    ) { Text("Remove") }
                }
            }
            // A new action starts with an empty title and null for its other two constructor
            // arguments. It is gated by the same 100-item and active() check as decisions.
            TextButton(
                {
                    val draft = draftState.value
                    updateDraft(
                        active,
                        onChange,
                        draftRevisionState,
                        draftState,
                        draft.copy(actions = draft.actions + NativeMeetingAction("", null, null))
                    )
                },
                enabled = draftState.value.actions.size < 100 && active()
            ) { Text("Add action item") }
            // The hint about what the draft still needs appears only when body is null. Otherwise
            // body is not read anywhere in this function.
            if (body == null) {
                Text("Change at least one field and use valid nonempty decisions/actions within the server limits.")
            }
            // errorState is read once per composition. A non-null message is rendered through
            // FsBanner beneath all the fields.
            val error = errorState.value
            if (error != null) {
                FsBanner(error, true)
            }
        }
    }
}

/** Applies an edit only while the editor is active: the revision moves first, so a picker opened earlier drops its pick. */
private fun updateDraft(
    active: () -> Boolean,
    onChange: (NativeMeetingNotesDraft) -> Unit,
    draftRevisionState: MutableState<Long>,
    draftState: MutableState<NativeMeetingNotesDraft>,
    value: NativeMeetingNotesDraft,
) {
    if (!active()) return
    draftRevisionState.value += 1
    draftState.value = value
    onChange(value)
}

/** Replaces the action at index, as updateDraft does for the whole draft. */
private fun changeAction(
    draftState: MutableState<NativeMeetingNotesDraft>,
    active: () -> Boolean,
    onChange: (NativeMeetingNotesDraft) -> Unit,
    draftRevisionState: MutableState<Long>,
    index: Int,
    action: NativeMeetingAction,
) {
    val draft = draftState.value
    updateDraft(active, onChange, draftRevisionState, draftState,
        draft.copy(actions = draft.actions.mapIndexed { current, item -> if (current == index) action else item }))
}
