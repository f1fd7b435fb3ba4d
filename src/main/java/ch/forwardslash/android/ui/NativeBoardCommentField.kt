/*
 * Renders the comment input for a conversation and writes typed text into the shared conversation
 * state. Both the shown value and every edit are tied to the given snapshot through
 * composerMatches, so text kept for another snapshot is neither shown nor overwritten.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import ch.forwardslash.android.data.NativeBoardConversationPresentation
import ch.forwardslash.android.data.NativeBoardConversationRenderGate
import ch.forwardslash.android.data.NativeBoardConversationSnapshot
import ch.forwardslash.android.data.NativeTaskBoard

@Composable
internal fun LazyItemScope.NativeBoardCommentField(
  state: NativeBoardConversationState,
  snapshot: NativeBoardConversationSnapshot,
  board: NativeTaskBoard,
  gate: NativeBoardConversationRenderGate,
  presentation: NativeBoardConversationPresentation,
  mounted: MutableState<Boolean>,
) {
  // When the composer belongs to a different snapshot, the field shows an empty string instead of
  // the stored text.
  val value = if (state.composerMatches(snapshot)) state.text else ""
  val idle = nativeIdleAction(state, gate, presentation, mounted)

  OutlinedTextField(
    value = value,
    onValueChange = { next ->
      // Input beyond 5000 characters is ignored.
      if (nativeIdleAction(state, gate, presentation, mounted) && state.composerMatches(snapshot) && next.length <= 5000) {
        state.text = next
      }
    },
    modifier = Modifier.fillMaxWidth(),
    enabled = idle && state.composerMatches(snapshot) && board.canWrite && state.roster != null,
    label = { Text("Comment") },
  )
}
