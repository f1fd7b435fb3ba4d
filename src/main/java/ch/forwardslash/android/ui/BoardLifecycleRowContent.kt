/*
 * Renders one lazy-list row of two text buttons that share a NativeBoardLifecycleState. Review
 * publishes a NativeBoardLifecycleReview into the caller-owned MutableState, and Discard draft
 * clears the state's draft.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment

import ch.forwardslash.android.data.NativeBoardLifecycleCommand
import ch.forwardslash.android.data.NativeBoardLifecycleReview

internal class BoardLifecycleRowContent(
    private val state: NativeBoardLifecycleState,
    private val command: NativeBoardLifecycleCommand,
    private val review: MutableState<NativeBoardLifecycleReview?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        with(scope) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Review needs the state to be visible, fresh and idle.
                val availability = state.visible &&
                    state.fresh &&
                    !state.blocked &&
                    !state.loading &&
                    !state.busy
                // The generation and access generation are read when the button is clicked, so the
                // review records the counters current at that moment. The lambda is rebuilt only
                // when command or state changes.
                val reviewLifecycle = remember(command, state) {
                    {
                        review.value = NativeBoardLifecycleReview(
                            command,
                            state.generation,
                            state.accessGeneration,
                        )
                    }
                }
                TextButton(onClick = reviewLifecycle, enabled = availability) { Text("Review") }
                // This skips the visible and fresh checks, so a draft can still be discarded on a
                // hidden or stale board while nothing is blocked or in progress.
                val draftAvailability = !state.blocked && !state.loading && !state.busy
                val discardDraft = remember(state) { { state.draft = null } }
                TextButton(onClick = discardDraft, enabled = draftAvailability) { Text("Discard draft") }
            }
        }
    }
}
