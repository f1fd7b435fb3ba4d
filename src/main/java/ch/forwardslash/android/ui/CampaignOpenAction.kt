/*
 * Wraps a campaign as a no-argument action that forwards its id and name to the open callback.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ContactCampaign

internal class CampaignOpenAction(
    private val onOpenCampaign: (String, String) -> Unit,
    private val campaign: ContactCampaign
) : () -> Unit {
    override fun invoke() {
        onOpenCampaign(campaign.id, campaign.name)
    }
}
