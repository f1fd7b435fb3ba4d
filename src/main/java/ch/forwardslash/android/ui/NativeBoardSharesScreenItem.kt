/*
 * Renders one card in a lazy list for a board share command: the original board title, the payload
 * or a revoke line, and the key, followed by buttons that depend on whether the command is the
 * pending one or the current draft. Every button is enabled from the state values read at
 * composition. Its click handler checks the rendered gate and the shared state again before it
 * calls confirmation or state.discard.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import ch.forwardslash.android.data.NativeBoardShareCommand
import ch.forwardslash.android.data.NativeBoardSharePresentation
import ch.forwardslash.android.data.NativeBoardShareRenderGate
import ch.forwardslash.android.data.NativeBoardShareReview

@Composable
internal fun LazyItemScope.NativeBoardSharesScreenItem(
    command: NativeBoardShareCommand,
    state: NativeBoardSharesState,
    gate: NativeBoardShareRenderGate,
    presentation: NativeBoardSharePresentation,
    mounted: MutableState<Boolean>,
    confirmation: (NativeBoardShareReview?) -> Unit,
) {
    FsCard {
        Column {
            val original = command.source.source.board
            Text("Original ${command.action}: ${original?.title}")
            // With no payload, the card describes a revoke of the target, and a missing email
            // shows "No recipient recorded".
            Text(command.payload ?: "Revoke share ${command.target?.id}: ${command.target?.email ?: "No recipient recorded"}")
            Text("Supported key: ${command.key}. Recovery uses the original body/key and is limited by the client six-day cutoff; there is no permanent deduplication guarantee.")
            // Click handlers re-check the state, since it may have changed since the button was composed.
            if (state.pending == command) TextButton(onClick = remember(gate, presentation, state, command) {
                {
                    // The pending path passes true as the fourth review argument, which the draft
                    // path omits, and it also requires state.other to be false.
                    if (rendered(gate, presentation, state, mounted) && state.pending == command &&
                        state.writeAllowed && state.fresh && !state.busy && !state.loading && !state.other
                    ) confirmation(NativeBoardShareReview(command, state.generation, state.access, true))
                }
            }, enabled = state.visible && state.writeAllowed && state.fresh && !state.busy && !state.loading && !state.other) { Text("View saved recovery") }
            // Because state.pending must be null here, this row and the pending button never
            // appear together.
            if (state.draft == command && state.pending == null && state.requiredRead == null) Row {
                // The handlers are rebuilt when gate, presentation, state or command change, while
                // mounted is read only at click time.
                TextButton(onClick = remember(gate, presentation, state, command) {
                    {
                        // The click also requires state.blocked to be false, which the enabled
                        // flag does not test.
                        if (rendered(gate, presentation, state, mounted) && state.draft == command && !state.blocked &&
                            state.fresh && state.writeAllowed && !state.busy && !state.loading
                        ) confirmation(NativeBoardShareReview(command, state.generation, state.access))
                    }
                }, enabled = state.visible && state.writeAllowed && state.fresh && !state.busy && !state.loading) { Text("View recovery") }
                // Discard skips the freshness and write-permission checks and needs only a
                // rendered, idle state.
                TextButton(onClick = remember(gate, presentation, state, command) {
                    { if (rendered(gate, presentation, state, mounted) && !state.busy && !state.loading) state.discard(command) }
                }, enabled = state.visible && !state.busy && !state.loading) { Text("Discard") }
            }
        }
    }
}
