/*
 * Renders the Apply button for a reviewed CSV import, and on click writes the review's command
 * through nativeBoardCsvScreenWrite. The click repeats checks that the enabled flag alone cannot
 * guarantee. The screen must still be rendered for this gate and presentation, the input must be
 * valid, and the token must still be current against the shown confirmation, the mount and
 * visibility flags, the generation and the access. The write receives the confirmation, release
 * and exported holders so that it can update them.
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
internal fun NativeBoardCsvApplyButton(
  renderGate: NativeBoardCsvRenderGate,
  render: NativeBoardCsvPresentation?,
  state: NativeBoardCsvState,
  valid: Boolean,
  token: NativeBoardCsvReview,
  scope: CoroutineScope,
  api: ForwardslashApi,
  onSessionExpired: () -> Unit,
  workspaceId: String,
  mounted: MutableState<Boolean>,
  confirmation: MutableState<NativeBoardCsvReview?>,
  release: MutableState<Pair<NativeBoardCsvReview, NativeBoardCsvEvidence>?>,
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
        scope,
        api,
        onSessionExpired,
        workspaceId,
      ) {
        {
          // Only a review that is still the current confirmation may be written.
          if (
            nativeBoardCsvScreenRendered(renderGate, render, state, mounted) &&
              valid &&
              currentNativeBoardCsvReview(
                token,
                confirmation.value,
                mounted.value && state.visible,
                state.generation,
                state.access,
              )
          ) {
            // Only token.command is sent. Because token, scope, api and workspaceId are remember
            // keys, the lambda is rebuilt when they change, so a click sends the command of the
            // token passed in most recently.
            nativeBoardCsvScreenWrite(
              state,
              scope,
              renderGate,
              render,
              mounted,
              confirmation,
              release,
              exported,
              onSessionExpired,
              api,
              workspaceId,
              token.command,
            )
          }
        }
      },
    enabled = valid,
  ) {
    Text("Apply")
  }
}
