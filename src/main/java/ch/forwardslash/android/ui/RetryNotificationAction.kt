/*
 * A no-argument callback that asks for retry confirmation by storing the submission's id in the
 * shared confirmation state.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.FormSubmission

internal class RetryNotificationAction(
  private val submission: FormSubmission,
  private val retryingId: MutableState<String?>,
  private val loading: MutableState<Boolean>,
  private val confirmation: MutableState<String?>,
) : () -> Unit {
  override fun invoke() {
    // Only ask for confirmation while no retry or reload is running.
    if (retryingId.value == null && !loading.value) {
      // Storing the id rather than a flag records which submission the confirmation applies to.
      confirmation.value = submission.id
    }
  }
}
