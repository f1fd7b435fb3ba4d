/*
 * Renders the detail block for one selected inbox item as a lazy list entry. It shows the title, a
 * type and state line, an optional email and buttons that pass related ids to caller callbacks.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

import ch.forwardslash.android.data.InboxItem

internal class InboxItemDetails(
    private val selected: InboxItem,
    private val onOpenCompany: (String) -> Unit,
    private val onOpenContact: (String) -> Unit,
    private val onOpenCampaign: (String) -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Text(selected.title, style = MaterialTheme.typography.headlineSmall)
        // Capitalises only the first character of type and turns every underscore in state into a
        // space; type "reply" with state "needs_review" gives "Reply · needs review".
        Text(
            "${selected.type.replaceFirstChar { it.uppercase() }} · ${selected.state.replace('_', ' ')}",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Copying the property to a local lets the null-or-blank check smart-cast it to a non-null
        // String for Text.
        val email = selected.email
        if (!email.isNullOrBlank()) {
            Text(email, style = MaterialTheme.typography.bodySmall)
        }
        // Each button appears only when its id is non-null, and a click passes that id unchanged
        // to the matching callback.
        selected.companyId?.let { companyId ->
            TextButton(onClick = { onOpenCompany(companyId) }) { Text("Open company") }
        }
        selected.contactId?.let { contactId ->
            TextButton(onClick = { onOpenContact(contactId) }) { Text("Open contact") }
        }
        selected.campaignId?.let { campaignId ->
            TextButton(onClick = { onOpenCampaign(campaignId) }) { OpenCampaignLabel() }
        }
    }
}
