/*
 * Renders a meeting-notes record's saved action items as a checklist and turns the checked ones
 * into tasks. The checkbox state lives in the shared selected set of action indices. The caller
 * owns that set, along with the review, editor revision and editor-open states. The checkboxes and
 * the create button both compare the session's current snapshot with the one this content was
 * built from, so clicks made against a stale snapshot are dropped.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import ch.forwardslash.android.data.NativeMeetingNotes
import ch.forwardslash.android.data.NativeMeetingNotesReview
import ch.forwardslash.android.data.NativeMeetingNotesSnapshot

/**
 * Implements the composable column-scope lambda type, so an instance can be passed wherever such a
 * lambda is expected; the state holders are shared with the caller, and writes to them here are
 * seen there.
 */
internal class NativeMeetingNotesScreenContent(
    private val notes: NativeMeetingNotes,
    private val idle: Boolean,
    private val state: NativeMeetingNotesState,
    private val id: String,
    private val actual: NativeMeetingNotesSnapshot,
    private val selected: MutableState<Set<Int>>,
    private val review: MutableState<NativeMeetingNotesReview?>,
    private val editorRevision: MutableState<Long>,
    private val editorOpen: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        cardScope: ColumnScope,
    ) {
        Column {
            Text(
                text = "Saved action items",
                style = MaterialTheme.typography.titleMedium,
            )
            // Selection is keyed by each action's position in notes.actions, so the stored indices
            // only match the right items while that list keeps its order.
            notes.actions.forEachIndexed { index, action ->
                Row(modifier = Modifier) {
                    // The handler is remembered on its inputs, so it is rebuilt when idle, state,
                    // session, snapshot or index changes. For example, checking index 1 with {0,2}
                    // selected gives {0,1,2}, and then unchecking 2 gives {0,1}. Because a set is
                    // used, a repeated check changes nothing.
                    Checkbox(
                        checked = selected.value.contains(index),
                        onCheckedChange = remember(idle, state, id, actual, selected, index) {
                            { checked: Boolean ->
                                // Only apply the change while the shown snapshot is still the current one.
                                if (idle && state.snapshots[id] == actual) {
                                    val current = selected.value
                                    selected.value =
                                        if (checked) {
                                            current + index
                                        } else {
                                            current - index
                                        }
                                }
                            }
                        },
                        enabled = idle,
                    )
                    // weight(1f) gives the text column the row width left over after the checkbox.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(text = action.title)
                        // A missing assignee or due date is shown as "None".
                        Text(
                            text = "Assignee note: ${action.assignee ?: "None"} · Due: ${action.dueDate ?: "None"}",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
            Text(
                text = "Selected saved actions create new unassigned to-do tasks. Assignee text does not assign a member. A new repeated request can create duplicates.",
            )
            // The button is enabled only when the screen is idle and at least one action is
            // checked.
            TextButton(
                onClick = remember(state, id, actual, selected) {
                    {
                        // This is the same snapshot guard the checkboxes use; if the snapshot has
                        // changed, the click does nothing.
                        if (state.snapshots[id] == actual) {
                            // The indices are sorted before they are passed, so a selection of
                            // {2,0} is sent as [0,2].
                            capture(
                                state = state,
                                sessionId = id,
                                review = review,
                                editorRevision = editorRevision,
                                editorOpen = editorOpen,
                                capability = "tasks",
                                selectedTasks = selected.value.sorted(),
                            )
                        }
                    }
                },
                enabled = idle && selected.value.isNotEmpty(),
                content = { Text("Create selected tasks") },
            )
        }
    }
}
