/*
 * Shows a row whose review button writes a review of the command into the shared state and whose
 * discard button clears the item's draft.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton

import ch.forwardslash.android.data.NativeBoardTaskCommand
import ch.forwardslash.android.data.NativeBoardTaskReview

@androidx.compose.runtime.Composable
internal fun ActionRowItemContent(state: NativeTaskBoardItemState, 
  command: NativeBoardTaskCommand, 
  review: androidx.compose.runtime.MutableState<NativeBoardTaskReview?>) {
  Row {
    val evidenceAllowed = state.visible && state.fresh && !state.blocked && !state.loading && !state.busy
    TextButton(
      onClick = {
        review.value = NativeBoardTaskReview(command, state.generation, state.accessGeneration)
      },
      enabled = evidenceAllowed,
    ) { Text("Review command") }
    // Discard skips the visible and fresh checks, so a hidden or stale item's draft can still be
    // cleared unless blocked, loading or busy.
    val commandAllowed = !state.blocked && !state.loading && !state.busy
    TextButton(
      onClick = { state.draft = null }, enabled = commandAllowed,
    ) { Text("Discard draft") }
  }
}
