/*
 * Renders the submit button for a staged comment review token. A click calls write with the
 * token's command only when rendered passes, valid is set and currentNativeBoardCommentReview
 * accepts the token. That check compares the token against the current review, mount flag,
 * visibility, generation and access. The release holder, scope, API and session-expiry callback
 * pass through to write unchanged.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeBoardCommentEvidence
import ch.forwardslash.android.data.NativeBoardCommentReview
import ch.forwardslash.android.data.NativeBoardConversationPresentation
import ch.forwardslash.android.data.NativeBoardConversationRenderGate
import ch.forwardslash.android.data.currentNativeBoardCommentReview

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun NativeBoardReviewButton(
  state: NativeBoardConversationState,
  valid: Boolean,
  token: NativeBoardCommentReview,
  gate: NativeBoardConversationRenderGate,
  presentation: NativeBoardConversationPresentation,
  review: MutableState<NativeBoardCommentReview?>,
  mounted: MutableState<Boolean>,
  release: MutableState<Pair<NativeBoardCommentReview, NativeBoardCommentEvidence>?>,
  scope: CoroutineScope,
  api: ForwardslashApi,
  onSessionExpired: () -> Unit,
  workspaceId: String,
) {
  TextButton(
    onClick = {
      val action = rendered(gate, presentation, state, mounted)
      if (
        action &&
        valid &&
        currentNativeBoardCommentReview(
          token,
          review.value,
          mounted.value,
          state.visible,
          state.generation,
          state.access,
        )
      ) {
        write(
          state,
          scope,
          gate,
          presentation,
          mounted,
          review,
          release,
          onSessionExpired,
          api,
          workspaceId,
          token.command,
        )
      }
    },
    enabled = valid,
  ) { Text("Submit comment") }
}
