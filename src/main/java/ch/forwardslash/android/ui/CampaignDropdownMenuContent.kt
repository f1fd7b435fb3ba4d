/*
 * Fills a dropdown menu with an "All campaigns" entry followed by one entry per campaign option.
 * Every entry does the same three writes to caller-owned state: it sets the chosen campaign id,
 * closes the menu and increments the reload counter.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import ch.forwardslash.android.data.InboxCampaignOption

private class CampaignDropdownMenuContent(
    private val campaignId: MutableState<String>,
    private val campaignMenu: MutableState<Boolean>,
    private val reload: MutableState<Int>,
    private val campaigns: MutableState<List<InboxCampaignOption>>,
) {
    @Composable
    operator fun invoke(dropdownScope: ColumnScope) {
        // This entry writes an empty campaignId rather than any option's id, and so is the one
        // choice that names no campaign.
        DropdownMenuItem(
            text = { Text("All campaigns") },
            onClick = {
                campaignId.value = ""
                campaignMenu.value = false
                reload.value = reload.value + 1
            },
        )
        // Entries keep the order of campaigns.value. Each click stores option.id and then
        // increments reload, for example from 3 to 4, so repeated picks of the same campaign still
        // change the counter.
        campaigns.value.forEach { option ->
            DropdownMenuItem(
                text = { CampaignOptionLabel(option) },
                onClick = {
                    campaignId.value = option.id
                    campaignMenu.value = false
                    reload.value = reload.value + 1
                },
            )
        }
    }
}

/** A campaign option's menu text: its name. */
@Composable
private fun CampaignOptionLabel(option: InboxCampaignOption) = Text(option.name)
