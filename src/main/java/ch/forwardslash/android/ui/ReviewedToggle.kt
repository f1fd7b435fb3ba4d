/*
 * Checking adds the recipient's emailId to the reviewed set, and unchecking removes it.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.CampaignPreflightRecipient

internal class ReviewedToggle(
    private val recipient: CampaignPreflightRecipient,
    private val reviewed: MutableState<Set<String>>,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        // A new set is assigned each time, and repeated checks or unchecks leave its contents
        // unchanged.
        reviewed.value = if (checked) reviewed.value + recipient.emailId else reviewed.value - recipient.emailId
    }
}
