/*
 * A no-argument callback that hands the submission's contact id to the supplied open-contact
 * handler.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.FormSubmission

internal class OpenContactAction(
  private val onOpenContact: (String) -> Unit,
  private val submission: FormSubmission,
) : () -> Unit {
  override fun invoke() {
    onOpenContact(submission.contactId)
  }
}
