/*
 * Renders one lazy-list row with Review and Discard buttons for a single lifecycle command,
 * reading its flags from the shared NativeBoardTaskLifecycleState and writing review requests into
 * the shared review holder.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment

import ch.forwardslash.android.data.NativeBoardTaskLifecycleCommand
import ch.forwardslash.android.data.NativeBoardTaskLifecycleReview

internal class NativeBoardTaskLifecycleActionRow(
    private val state: NativeBoardTaskLifecycleState,
    private val command: NativeBoardTaskLifecycleCommand,
    private val review: MutableState<NativeBoardTaskLifecycleReview?>,
) {
    
    @Composable
    fun invoke(scope: LazyItemScope) {
        scope.apply {
            Row(verticalAlignment = Alignment.Top) {
                // Review also requires state.fresh; a click stores a review holding the command
                // together with the generation and accessGeneration read at that moment.
                TextButton({ review.value = NativeBoardTaskLifecycleReview(command, state.generation, state.accessGeneration) }, enabled = state.visible && state.fresh && !state.blocked && !state.loading && !state.busy) {
                    Text("Review")
                }
                // Discard omits the fresh check, so a stale command can still be dropped.
                TextButton({ state.discard(command) }, enabled = state.visible && !state.blocked && !state.loading && !state.busy) { Text("Discard") }
            }
        }
    }
}
