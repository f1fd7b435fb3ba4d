/*
 * Renders one preflight recipient as a checkbox that is checked when its emailId is in the shared
 * reviewed set.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import ch.forwardslash.android.data.CampaignPreflightRecipient

@Composable
private fun LazyItemScope.CampaignRecipientItem(
  index: Int,
  items: List<CampaignPreflightRecipient>,
  reviewed: MutableState<Set<String>>
) {
  val recipient = items[index]
  val email = recipient.email ?: "Address unavailable"
  // Keyed on reviewed and recipient, so a reused row never toggles an earlier recipient's emailId;
  // adding a present id or removing an absent one leaves the set unchanged.
  val onCheckedChange = remember(reviewed, recipient) { ReviewedToggle(recipient, reviewed) }
  FsCheckbox(
    label = email,
    checked = reviewed.value.contains(recipient.emailId),
    onCheckedChange = onCheckedChange,
    detail = recipient.reason.ifBlank { "Review address quality" }
  )
}
