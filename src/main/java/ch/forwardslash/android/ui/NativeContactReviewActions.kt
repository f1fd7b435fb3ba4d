/*
 * Renders two buttons for a drafted privacy command. One opens a review by storing a
 * generation-stamped review in reviewState, and the other discards the draft through the state.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment

import ch.forwardslash.android.data.NativePrivacyCommand
import ch.forwardslash.android.data.NativePrivacyReview

@Composable
internal fun LazyItemScope.NativeContactReviewActions(
    state: NativeContactPrivacyState,
    command: NativePrivacyCommand,
    reviewState: MutableState<NativePrivacyReview?>,
) {
    Row(verticalAlignment = Alignment.Top) {
        // Review needs the state visible, fresh, unblocked, not loading and not busy. Generation
        // values are captured when clicked.
        TextButton(
            onClick = { reviewState.value = NativePrivacyReview(command, state.generation, state.accessGeneration) },
            enabled = state.visible && state.fresh && !state.blocked && !state.loading && !state.busy,
        ) { Text("Review privacy write") }
        // Discard skips the visible and fresh checks, so a stale draft can still be dropped.
        TextButton(
            onClick = { state.discardDraft() },
            enabled = !state.blocked && !state.loading && !state.busy,
        ) { Text("Discard draft") }
    }
}
