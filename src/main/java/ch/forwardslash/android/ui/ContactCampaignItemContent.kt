/*
 * Draws one lazy-list row: the item at the index must be a ContactCampaign and is shown as a
 * labelled TextButton.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ch.forwardslash.android.data.ContactCampaign

class ContactCampaignItemContent(
    private val items: List<*>,
    private val onOpenCampaign: (String, String) -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        (items[index] as ContactCampaign).let { campaign ->
            TextButton(onClick = remember(onOpenCampaign, campaign) { CampaignClick(onOpenCampaign, campaign) }) {
                ContactCampaignLabel(campaign)
            }
        }
    }
}
