/*
 * Renders the controls for one pending attachment deletion and turns button presses into requests
 * stored in shared MutableState slots instead of acting directly. Text lines describe the target
 * file and warn when the send outcome is unknown or an original-source read is required. Delete…
 * and Discard appear only while the command is the state's draft, and Release… appears whenever
 * the state holds evidence. Each click handler re-checks its gating conditions when pressed, so a
 * stale enabled flag cannot emit a request for a command that is no longer current.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import ch.forwardslash.android.data.NativeBoardAttachmentDelete
import ch.forwardslash.android.data.NativeBoardAttachmentEvidence
import ch.forwardslash.android.data.NativeBoardAttachmentReview
import ch.forwardslash.android.data.NativeBoardAttachmentSave
import ch.forwardslash.android.data.NativeBoardConversationPresentation
import ch.forwardslash.android.data.NativeBoardConversationRenderGate

/**
 * The confirmation slot receives a delete review and release receives a review paired with
 * evidence. saveTicket is only passed into idle.
 */
internal class DeleteAttachmentContent(
    private val command: NativeBoardAttachmentDelete,
    private val state: NativeBoardAttachmentsState,
    private val presenter: String,
    private val renderGate: NativeBoardConversationRenderGate,
    private val render: NativeBoardConversationPresentation,
    private val mounted: MutableState<Boolean>,
    private val saveTicket: MutableState<NativeBoardAttachmentSave?>,
    private val confirmation: MutableState<NativeBoardAttachmentReview?>,
    private val release: MutableState<Pair<NativeBoardAttachmentReview, NativeBoardAttachmentEvidence>?>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text("Original delete: ${command.file.filename}")
                // When the board object is null, its boardId is shown in place of the title.
                Text("Board ${command.source.source.board?.title ?: command.source.source.boardId}, task #${command.source.source.seq}. ${command.file.size} bytes. This request has no replay support.")
                if (state.pending == command) Text("Sent outcome unknown. Missing rows or matching filenames do not prove completion.")
                if (state.requiredRead != null) Text("A distinct original-source read is required. A missing/replaced task cannot verify an acknowledged deletion.")
                if (state.draft == command) {
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                        // This value only sets the enabled flag for this composition. The click
                        // lambda calls idle again because state can change before the press.
                        val isBound = nativeBoardAttachmentsScreenIdle(state, presenter, renderGate, render, mounted, saveTicket)
                        // The review records presenter, state.generation and state.access as they
                        // are at the moment of the click.
                        TextButton(
                            onClick = remember(state, presenter, renderGate, render, command) { { if (nativeBoardAttachmentsScreenIdle(state, presenter, renderGate, render, mounted, saveTicket) && state.writeAllowed && state.draft == command) confirmation.value = NativeBoardAttachmentReview(command, presenter, state.generation, state.access) } },
                            enabled = isBound && state.writeAllowed,
                        ) { Text("Delete…") }
                        // Discard checks rendered instead of idle, so saveTicket does not affect
                        // it, and it ignores writeAllowed.
                        TextButton(
                            onClick = remember(state, presenter, renderGate, render, command) { { if (rendered(state, presenter, renderGate, render, mounted) && !state.busy && !state.loading) state.discard(command) } },
                            enabled = !state.busy && !state.loading,
                        ) { Text("Discard") }
                    }
                }
                state.evidence?.let { evidence ->
                    val isBound = nativeBoardAttachmentsScreenIdle(state, presenter, renderGate, render, mounted, saveTicket)
                    // The click only proceeds if the evidence captured here is still the state's
                    // evidence and the state's original is this command.
                    TextButton(
                        onClick = remember(state, presenter, renderGate, render, evidence, command) { { if (nativeBoardAttachmentsScreenIdle(state, presenter, renderGate, render, mounted, saveTicket) && state.evidence == evidence && state.original == command) release.value = NativeBoardAttachmentReview(command, presenter, state.generation, state.access) to evidence } },
                        enabled = isBound,
                    ) { Text("Release…") }
                }
            }
    }
}
