/*
 * Renders a Cancel button that closes the CSV import confirmation by setting the shared
 * confirmation holder to null.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import ch.forwardslash.android.data.NativeBoardCsvPresentation
import ch.forwardslash.android.data.NativeBoardCsvRenderGate
import ch.forwardslash.android.data.NativeBoardCsvReview

@Composable
internal fun NativeBoardCsvCancelButton(
  renderGate: NativeBoardCsvRenderGate,
  render: NativeBoardCsvPresentation?,
  state: NativeBoardCsvState,
  token: NativeBoardCsvReview?,
  mounted: MutableState<Boolean>,
  confirmation: MutableState<NativeBoardCsvReview?>,
) {
  TextButton(
    onClick =
      remember(renderGate, render, state, token) {
        {
          // Dismiss only the confirmation this button was shown for.
          if (rendered(renderGate, render, state, mounted) && confirmation.value == token) {
            // The equality check stops a button composed for an earlier review from dismissing a
            // newer confirmation. The rendered check ignores clicks once the screen is no longer
            // shown for this gate and presentation.
            confirmation.value = null
          }
        }
      },
  ) {
    Text("Cancel")
  }
}
