/*
 * Renders a card for an unresolved board-task command, showing its field, source board, sequence
 * and payload. Its buttons only write into the two MutableState holders: submit stores a review
 * built from the command and the item's generations, and release stores that review paired with
 * the item's evidence snapshot.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton

import ch.forwardslash.android.data.NativeBoardTaskCommand
import ch.forwardslash.android.data.NativeBoardTaskReview
import ch.forwardslash.android.data.NativeBoardTaskSnapshot
import ch.forwardslash.android.data.matchesNativeBoardTaskSource

@androidx.compose.runtime.Composable
internal fun FsCardItemContent(command: NativeBoardTaskCommand, 
  state: NativeTaskBoardItemState, 
  review: androidx.compose.runtime.MutableState<NativeBoardTaskReview?>, 
  release: androidx.compose.runtime.MutableState<Pair<NativeBoardTaskReview, NativeBoardTaskSnapshot>?>) {
  FsCard() {
    Column {
      Text(
        "Original ${command.field} request remains unresolved: ${command.source.boardId}, task#${command.source.seq}",
      )
      Text(command.payload)
      // Submit needs visibility, write access and no loading or busy flag, but does not check
      // freshness.
      val commandAllowed = state.visible && state.writeAllowed && !state.loading && !state.busy
      TextButton(
        onClick = { review.value = NativeBoardTaskReview(command, state.generation, state.accessGeneration, true) }, enabled =
        commandAllowed,
      ) { Text("Submit request for review") }
      val evidence = state.evidence
      if (evidence != null) {
        // Release also requires fresh state and evidence matching the command's source; with no
        // evidence the button is not shown at all.
        val releaseAllowed = state.visible && state.fresh && !state.loading && !state.busy && matchesNativeBoardTaskSource(command, evidence)
        TextButton(
          onClick = {
            release.value =
              NativeBoardTaskReview(command, state.generation, state.accessGeneration) to evidence
          },
          enabled = releaseAllowed,
        ) { Text("Release command to AccessControl worker") }
      }
    }
  }
}
