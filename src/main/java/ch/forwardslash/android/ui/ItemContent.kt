/*
 * Draws the list item at a given index as a recipient card, passing along the campaign recipients
 * page that holds it.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ch.forwardslash.android.data.CampaignDeliveryRecipient
import ch.forwardslash.android.data.CampaignRecipientsPage

internal class ItemContent(private val items: List<Any?>, private val currentPage: CampaignRecipientsPage) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // Every item must be a CampaignDeliveryRecipient, or this cast throws.
        val recipient = items[index] as CampaignDeliveryRecipient
        FsCard {
            RecipientCardContent(recipient, currentPage)
        }
    }
}
