/*
 * A composable label for a submission's retry button that reads the shared retrying id to choose
 * its text.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.FormSubmission

internal class RetryNotificationLabel(
  private val submission: FormSubmission,
  private val retryingId: MutableState<String?>,
) {
  @Composable
  fun RowScope.Label() {
    Text(
      if (retryingId.value == submission.id) {
        "Retrying notification\u2026"
      } else {
        "Retry notification"
      },
    )
  }
}
