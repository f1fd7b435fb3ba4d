/*
 * Shows one meeting's details and saved notes in a column, with actions to start, continue or
 * discard a local edit draft or request a summary proposal. Drafts live in the shared state's
 * editDrafts map under the given id. The card reads that map to choose labels and replaces it with
 * a new map to add or remove an entry. Opening the editor bumps editorRevision and sets
 * editorOpen, both owned by the caller. The idle flag gates every draft and summary action, while
 * the company and contact links depend on authorized and visible.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import ch.forwardslash.android.data.NativeMeetingNotes
import ch.forwardslash.android.data.NativeMeetingNotesDraft
import ch.forwardslash.android.data.NativeMeetingNotesReview
import ch.forwardslash.android.data.NativeNotesMeeting

@Composable
internal fun ColumnScope.MeetingNotesCard(
    meeting: NativeNotesMeeting,
    notes: NativeMeetingNotes,
    state: NativeMeetingNotesState,
    id: String,
    idle: Boolean,
    onOpenCompany: (String) -> Unit,
    onOpenContact: (String) -> Unit,
    editorRevision: MutableState<Long>,
    editorOpen: MutableState<Boolean>,
    review: MutableState<NativeMeetingNotesReview?>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(meeting.title ?: "Untitled meeting", style = MaterialTheme.typography.titleMedium)
        Text(
            "${meeting.startsAt ?: "Time unavailable"} – ${meeting.endsAt ?: "End unavailable"}\nStatus: ${meeting.status ?: "Unavailable"}",
        )
        meeting.location?.let { Text("Location: $it") }
        meeting.companyId?.let {
            TextButton(
                { onOpenCompany(it) },
                enabled = state.authorized && state.visible,
            ) { Text("Open linked company") }
        }
        meeting.contactId?.let {
            TextButton(
                { onOpenContact(it) },
                enabled = state.authorized && state.visible,
            ) { Text("Open linked contact") }
        }
        Text("Agenda\n${notes.agenda ?: "None"}")
        Text("Saved notes\n${notes.notes ?: "None"}")
        Text("Summary\n${notes.summary ?: "None"}")
        notes.decisions.forEach { Text("Decision: $it") }
        // The handler is rebuilt only when state, id, notes or meeting change, so a new draft is
        // seeded from the notes currently shown.
        val editFromCurrentNotes = remember(
            state,
            id,
            notes,
            meeting,
        ) {
            {
                // An existing draft is kept, so reopening continues unsaved edits instead of
                // overwriting them with the saved notes.
                if (state.editDrafts[id] == null) {
                    state.editDrafts = state.editDrafts + (
                        id to
                            NativeMeetingNotesDraft(
                                notes,
                                originalMeeting = meeting,
                            )
                        )
                }
                // The revision rises on every open, even when a draft already exists, so each
                // request gets a new value, e.g. 3 becomes 4.
                editorRevision.value = editorRevision.value + 1L
                editorOpen.value = true
            }
        }
        TextButton(onClick = editFromCurrentNotes, enabled = idle) {
            EditDraftLabel(state, id)
        }
        if (state.editDrafts[id] != null) {
            TextButton(
                {
                    // Removing the key makes the label revert and hides this button on the next
                    // composition.
                    state.editDrafts = state.editDrafts - id
                },
                enabled = idle,
            ) { Text("Discard this local edit") }
        }
        // Null agenda or notes count as empty, so agenda "a" with null notes enables this, while
        // whitespace alone does not.
        TextButton(
            onClick = {
                capture(state, id, review, editorRevision, editorOpen, "summary")
            },
            enabled = idle && (notes.agenda.orEmpty() + notes.notes.orEmpty()).isNotBlank(),
        ) { Text("Generate unsaved summary proposal") }
        Text(
            "AI usage may apply. The returned proposal is unsaved until a separate reviewed save. The server has no note revision precondition; the initial meaningful baseline check is local.",
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
