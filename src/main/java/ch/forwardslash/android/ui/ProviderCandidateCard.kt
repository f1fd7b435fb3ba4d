/*
 * Renders one provider suggestion inside a card column: identity, optional details, source and
 * freshness, permitted use, channel states and a privacy note. If the suggestion links to an
 * existing contact, a button opens that contact. If the suggestion can be accepted, an add button
 * hands an accept command to the shared confirmation state. Otherwise a line says it is blocked or
 * shows its disposition.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ch.forwardslash.android.data.InboxPotentialCommand
import ch.forwardslash.android.data.ProviderPotentialContact
import ch.forwardslash.android.data.formatTaskDueAt

internal class ProviderCandidateCard(
    val value: ProviderPotentialContact,
    private val canWrite: Boolean,
    private val onOpenContact: (String) -> Unit,
    private val busy: MutableState<Boolean>,
    private val pendingJson: MutableState<String?>,
    private val providerLoading: MutableState<Boolean>,
    private val providerError: MutableState<String?>,
    private val providers: MutableState<List<ProviderPotentialContact>?>,
    private val confirmation: MutableState<InboxPotentialCommand?>,
) {
    @Composable
    operator fun invoke(fsCard: ColumnScope) {
        Text(value.displayName, style = MaterialTheme.typography.titleMedium)
        // Null optional fields are dropped, so each field that is present gets its own line and no
        // blank lines appear.
        listOfNotNull(value.title, value.company, value.email, value.phone, value.domain, value.territory).forEach { Text(it) }
        // A fixed label is shown when formatTaskDueAt returns null.
        val retrieved = formatTaskDueAt(value.retrievedAt) ?: "Date unavailable"
        Text("${value.provider} · $retrieved · ${value.freshness}", style = MaterialTheme.typography.bodySmall)
        Text("Permitted use: ${value.permittedUse ?: "Not provided"}", style = MaterialTheme.typography.bodySmall)
        Text("Email: ${value.emailState} · Phone: ${value.phoneState}", style = MaterialTheme.typography.bodySmall)
        Text(
            value.privacyReason ?: "Review before outreach.",
            color = if (value.privacyState == "blocked") MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
        )
        value.contactId?.let {
            val openContact = remember(onOpenContact, it) { { onOpenContact(it) } }
            TextButton(onClick = openContact) { Text("Contact already exists") }
        }
        if (value.canAccept) {
            // Adding is allowed only when writing is permitted, busy is off, nothing is pending,
            // no load is running, there is no provider error and the list is non-null. If any one
            // of these fails, the button is disabled.
            val actionsAvailable = canWrite && !busy.value && pendingJson.value == null && !providerLoading.value && providerError.value == null && providers.value != null
            val acceptCandidate = remember(value) { AcceptCandidateAction(value, confirmation) }
            FsButton("Add to contacts", acceptCandidate, enabled = actionsAvailable)
        } else {
            Text(
                if (value.privacyState == "blocked") "This suggestion is blocked." else "Disposition: ${value.disposition}",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
