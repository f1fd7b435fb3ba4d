/*
 * Shows two actions for a command awaiting retry. The reviewed retry stores a NativeMcpReview,
 * stamped with the current generation and access generation, into the caller's holder. The discard
 * calls state.discard directly.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.NativeMcpChannelCommand
import ch.forwardslash.android.data.NativeMcpReview

private class McpConnectionReviewItem(
    private val state: NativeMcpWorkflowState,
    private val idle: Boolean,
    private val command: NativeMcpChannelCommand,
    private val review: MutableState<NativeMcpReview?>,
) {
    @Composable
    fun LazyItemScope.Content() {
        Row {
            // The retry is allowed only when the workflow is idle and not blocked.
            TextButton(
                onClick = { review.value = NativeMcpReview(command, state.generation, state.accessGeneration) },
                enabled = idle && !state.blocked,
            ) { Text("Reviewed retry") }
            // The discard does not use idle. It checks visible, busy, loading and blocked
            // separately, so it follows a different gate from the retry beside it.
            TextButton(
                onClick = { state.discard(command) },
                enabled = state.visible && !state.busy && !state.loading && !state.blocked,
            ) { Text("Discard with new key") }
        }
    }
}
