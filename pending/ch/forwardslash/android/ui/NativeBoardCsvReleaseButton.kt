/*
 * Renders the Continue button that, after a CSV import, drops local tracking of the pending import
 * and reloads the board. The release holder pairs a review with its evidence. A click proceeds
 * only when the screen is rendered, the input is valid, the token still matches the pending
 * review, and state.release accepts actual. On success it clears the holder, posts a notice and
 * calls nativeBoardCsvScreenLoad with the queued, confirmation, release and exported holders.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeBoardCsvEvidence
import ch.forwardslash.android.data.NativeBoardCsvPresentation
import ch.forwardslash.android.data.NativeBoardCsvRenderGate
import ch.forwardslash.android.data.NativeBoardCsvReview
import ch.forwardslash.android.data.NativeBoardTaskSnapshot
import ch.forwardslash.android.data.currentNativeBoardCsvReview

import kotlin.Pair
import kotlin.Unit

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun NativeBoardCsvReleaseButton(
  renderGate: NativeBoardCsvRenderGate,
  render: NativeBoardCsvPresentation?,
  state: NativeBoardCsvState,
  valid: Boolean,
  token: NativeBoardCsvReview,
  actual: NativeBoardCsvEvidence,
  scope: CoroutineScope,
  api: ForwardslashApi,
  onSessionExpired: () -> Unit,
  workspaceId: String,
  boardId: String,
  mounted: MutableState<Boolean>,
  release: MutableState<Pair<NativeBoardCsvReview, NativeBoardCsvEvidence>?>,
  queued: MutableState<Boolean>,
  confirmation: MutableState<NativeBoardCsvReview?>,
  exported: MutableState<Pair<NativeBoardTaskSnapshot, String>?>,
) {
  TextButton(
    onClick =
      remember(
        renderGate,
        render,
        state,
        valid,
        token,
        actual,
        scope,
        api,
        onSessionExpired,
        workspaceId,
        boardId,
      ) {
        {
          if (nativeBoardCsvScreenRendered(renderGate, render, state, mounted) && valid) {
            // Reading release.value once means the review checked below comes from the same pair
            // that was pending when the click began.
            val pending = release.value
            // Release local tracking only while this review is still the pending one.
            if (
              currentNativeBoardCsvReview(
                token,
                pending?.first,
                mounted.value && state.visible,
                state.generation,
                state.access,
              ) && state.release(actual)
            ) {
              // This line is reached only when state.release(actual) returned true. Because &&
              // short-circuits, that call never runs for a stale review.
              release.value = null
              state.notice = "Local import tracking released. A separate original-board read is still required."
              // The reload receives every shared holder, including the release holder that was
              // just cleared, together with the board and workspace ids.
              nativeBoardCsvScreenLoad(
                state,
                scope,
                queued,
                confirmation,
                release,
                exported,
                boardId,
                api,
                mounted,
                onSessionExpired,
                workspaceId,
              )
            }
          }
        }
      },
    enabled = valid,
  ) {
    Text("Continue")
  }
}
