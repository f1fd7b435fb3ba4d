/*
 * Shows a row with two buttons for a pending channel draft: one stores a review of the command
 * into reviewState, and the other clears the draft on the shared state.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ch.forwardslash.android.data.NativeContactChannelCommand
import ch.forwardslash.android.data.NativeContactChannelReview

internal class NativeContactChannelsActionRowItem(private val state: NativeContactChannelState, private val command: NativeContactChannelCommand, private val reviewState: MutableState<NativeContactChannelReview?>) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Row {
            // The review captures the generation and access generation current at click time, and
            // requires the state to be visible, fresh, unblocked and idle.
            TextButton(
                        onClick = remember(command, state) { { reviewState.value = NativeContactChannelReview(command, state.generation, state.accessGeneration) } },
                        enabled = state.visible && state.fresh && !state.blocked && !state.loading && !state.busy,
                    ) { Text("Review") }
            // Discarding skips the visible and fresh checks, so a stale or hidden draft can still
            // be dropped once the state is unblocked and idle.
            TextButton(
                        onClick = remember(state) { { state.draft = null } },
                        enabled = !state.blocked && !state.loading && !state.busy,
                    ) { Text("Discard draft") }
        }
    }
}
