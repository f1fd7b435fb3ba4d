/*
 * Renders the Send button, which hands the current composer text to stage for the given board. It
 * is enabled only when nativeIdleAction holds, the composer matches the snapshot, the board allows
 * writing, a roster is loaded and the text is non-empty after nativeBoardCsvTrim.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import ch.forwardslash.android.data.NativeBoardCommentReview
import ch.forwardslash.android.data.NativeBoardConversationPresentation
import ch.forwardslash.android.data.NativeBoardConversationRenderGate
import ch.forwardslash.android.data.NativeBoardConversationSnapshot
import ch.forwardslash.android.data.NativeTaskBoard
import ch.forwardslash.android.data.nativeBoardCsvTrim

@Composable
internal fun LazyItemScope.NativeBoardSendButton(
  state: NativeBoardConversationState,
  snapshot: NativeBoardConversationSnapshot,
  board: NativeTaskBoard,
  gate: NativeBoardConversationRenderGate,
  presentation: NativeBoardConversationPresentation,
  boardId: String,
  mounted: MutableState<Boolean>,
  review: MutableState<NativeBoardCommentReview?>,
) {
  val action = nativeIdleAction(state, gate, presentation, mounted)
  TextButton(
    onClick = {
      if (nativeIdleAction(state, gate, presentation, mounted)) {
        stage(state, boardId, gate, presentation, mounted, review, snapshot)
      }
    },
    enabled =
      action &&
        state.composerMatches(snapshot) &&
        board.canWrite &&
        state.roster != null &&
        nativeBoardCsvTrim(state.text).isNotEmpty(),
  ) {
    Text("Send")
  }
}
