/*
 * Composable button label content that shows only the campaign's name, taking the row scope that a
 * button's content receives.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ch.forwardslash.android.data.ContactCampaign

internal class CampaignButtonText(
    private val campaign: ContactCampaign
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(campaign.name)
    }
}
