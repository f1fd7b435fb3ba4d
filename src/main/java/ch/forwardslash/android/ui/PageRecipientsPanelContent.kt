/*
 * Renders the recipient-links panel of a page editor inside a caller's Compose column, reading and
 * writing only the MutableState holders and values passed in, so the caller owns all state and it
 * survives recomposition. Data flows from a contact search into a JSON map of chosen contacts,
 * then through an optional campaign choice into a generated command. That command is placed in
 * confirmation instead of being sent from here. Revoke and regenerate follow the same path. Only
 * the retry of a held request calls write directly. The busy, loading and pending flags gate
 * nearly every button, so one operation blocks the others.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp

import ch.forwardslash.android.data.CrmContact
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativePagePresentation
import ch.forwardslash.android.data.NativePageRecipients
import ch.forwardslash.android.data.PageRecipientCommand
import ch.forwardslash.android.data.PageReferenceChoice
import ch.forwardslash.android.data.formatTaskDueAt

import java.util.UUID

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

/**
 * Plain holder for the panel's inputs. selectedIds and selection are snapshots passed in, so a
 * checkbox or remove tap only rewrites selectedJson, and the lists change on a later recomposition
 * when the caller passes them again.
 */
internal class PageRecipientsPanelContent(
    private val pageStatus: String,
    private val pendingJson: MutableState<String?>,
    private val held: PageRecipientCommand?,
    private val parentEnabled: Boolean,
    private val enabled: Boolean,
    private val onBusyChanged: (Boolean) -> Unit,
    private val loading: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val notice: MutableState<String?>,
    private val editing: MutableState<String?>,
    private val confirmation: MutableState<PageRecipientCommand?>,
    private val personalKind: MutableState<String>,
    private val personalValue: MutableState<String>,
    private val personalUpdatedAt: MutableState<String?>,
    private val selectedJson: MutableState<String>,
    private val selectedIds: List<String>,
    private val selection: JSONObject,
    private val refreshExisting: MutableState<Boolean>,
    private val page: MutableState<NativePageRecipients?>,
    private val fresh: MutableState<Boolean>,
    private val search: MutableState<String>,
    private val contacts: MutableState<List<CrmContact>>,
    private val contactCursor: MutableState<String?>,
    private val contactsFresh: MutableState<Boolean>,
    private val contactsLoading: MutableState<Boolean>,
    private val contactError: MutableState<String?>,
    private val campaigns: MutableState<List<PageReferenceChoice>>,
    private val campaignsFresh: MutableState<Boolean>,
    private val campaignsLoading: MutableState<Boolean>,
    private val campaignError: MutableState<String?>,
    private val campaignId: MutableState<String?>,
    private val campaignMenu: MutableState<Boolean>,
    private val api: ForwardslashApi,
    private val presentation: NativePagePresentation,
    private val scope: CoroutineScope,
    private val onSessionExpired: () -> Unit,
    private val pageId: String,
    private val clipboard: ClipboardManager,
    private val onOpenContact: (String) -> Unit,
    private val onOpenCampaign: (String) -> Unit,
) {
    // Takes the ColumnScope explicitly so the caller can render this panel as one section of a
    // larger column.
    @Composable
    fun invoke(receiver: ColumnScope) {
        with(receiver) {
            // Used only by the retry button, which also needs the parent to allow edits. Refresh
            // below ignores parentEnabled.
            val commandEnabled = parentEnabled && !loading.value && !busy.value

            Text("Recipient links and personalization", style = MaterialTheme.typography.titleMedium)
            Text("Generate links for CRM contacts, refresh their snapshotted merge values, set personal text/video or revoke access.")
            // Only the exact string "published" suppresses the draft banner, so any other status,
            // including an empty one, shows it.
            if (pageStatus != "published") FsBanner("This page is a draft. Recipient links require the page to be published before visitors can use them.")
            if (loading.value || busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
            error.value?.let { FsBanner(it, isError = true) }
            notice.value?.let { FsBanner(it) }
            // While pendingJson is non-null, search, load more and selection removal are disabled.
            // held is the decoded form of that saved request, and the retry needs it.
            if (pendingJson.value != null) {
                FsBanner("A recipient change is unconfirmed. The original request and retry key are retained. Refreshing is not proof that it was not applied.")
                // Retries with the held command itself rather than building a new one, so the
                // saved request is sent again unchanged.
                if (held != null) TextButton({ pageRecipientsWrite(parentEnabled, onBusyChanged, api, presentation, scope, pendingJson, loading, busy, page, fresh, confirmation, error, notice, onSessionExpired, editing, selectedJson, pageId, held) }, enabled = commandEnabled) {
                    Text("Retry saved request")
                } else FsBanner("The saved request could not be read. Start no further recipient changes in this view.", isError = true)
            }
            // Reloads the page's recipients and tokens into page. It is disabled during any load
            // or command, so two loads never overlap from this button.
            TextButton({ load(scope, loading, busy, fresh, error, onSessionExpired, pageId, api, page) }, enabled = !loading.value && !busy.value) { Text("Refresh") }

            // The token header appears only when the list is non-empty. A null page or an empty
            // list shows nothing.
            page.value?.tokens?.takeIf { it.isNotEmpty() }?.let { tokens ->
                Text("Available merge tokens", style = MaterialTheme.typography.titleSmall)
                // Each line shows the token key wrapped in braces. For example, key first_name
                // with label First name and fallback there renders as {first_name} · First name ·
                // fallback: there.
                tokens.forEach { token -> Text("{${token.key}} · ${token.label} · fallback: ${token.fallback}") }
            }

            Text("Choose contacts", style = MaterialTheme.typography.titleSmall)
            // Input is cut to 200 characters. Any edit marks the results stale and drops the
            // paging cursor, which disables the checkboxes, load more and generate until a new
            // search completes.
            OutlinedTextField(search.value, { search.value = it.take(200); contactsFresh.value = false; contactCursor.value = null }, Modifier.fillMaxWidth(), enabled = !contactsLoading.value && !busy.value && pendingJson.value == null, label = { Text("Search people") })
            // Without a cursor argument this starts a fresh search, unlike the load more call
            // further down.
            TextButton({ findContacts(scope, contactsLoading, busy, contactsFresh, contactError, search, onSessionExpired, api, contacts, contactCursor) }, enabled = !contactsLoading.value && !busy.value && pendingJson.value == null) { Text(if (contactsLoading.value) "Searching…" else "Search contacts") }
            contactError.value?.let { FsBanner(it, isError = true) }
            // selectedJson is a JSON object mapping contact id to display name. Checking adds an
            // entry only while fewer than 1,000 keys exist, and unchecking removes it.
            contacts.value.forEach { item ->
                FsCheckbox(
                    item.displayName,
                    item.id in selectedIds,
                    onCheckedChange = { checked ->
                        val keys = JSONObject(selectedJson.value)
                        if (checked && keys.length() < 1_000) keys.put(item.id, item.displayName)
                        if (!checked) keys.remove(item.id)
                        selectedJson.value = keys.toString()
                    },
                    enabled = enabled && contactsFresh.value && !contactsLoading.value && (item.id in selectedIds || selectedIds.size < 1_000),
                )
            }
            // Passes the current cursor so the next results page is requested. It needs fresh
            // results, so it is hidden or disabled after a search edit.
            contactCursor.value?.let { cursor -> TextButton({ findContacts(scope, contactsLoading, busy, contactsFresh, contactError, search, onSessionExpired, api, contacts, contactCursor, cursor) }, enabled = !contactsLoading.value && !busy.value && pendingJson.value == null && contactsFresh.value) { Text("Load more") } }
            Text("${selectedIds.size} selected (maximum 1,000)")
            // The label falls back to the raw id when selection has no name for it.
            selectedIds.forEach { id -> TextButton({ val keys = JSONObject(selectedJson.value); keys.remove(id); selectedJson.value = keys.toString() }, enabled = !busy.value && pendingJson.value == null) { Text("Remove ${selection.optString(id, id)}") } }

            campaignError.value?.let { FsBanner(it, isError = true) }
            Box {
                // Shows the label of the chosen campaign. If the id is not among the loaded
                // choices, it reads No campaign even though campaignId stays set.
                OutlinedButton({ campaignMenu.value = true }, enabled = enabled && campaignsFresh.value && !campaignsLoading.value) { Text(campaigns.value.firstOrNull { it.id == campaignId.value }?.label ?: "No campaign") }
                // Expansion also depends on freshness and loading, so a refresh while the menu is
                // open hides it, though campaignMenu stays true.
                DropdownMenu(campaignMenu.value && enabled && campaignsFresh.value && !campaignsLoading.value, { campaignMenu.value = false }) {
                    DropdownMenuItem({ Text("No campaign") }, onClick = { campaignId.value = null; campaignMenu.value = false }, enabled = true)
                    // Ineligible choices are listed and can be picked, but generate stays disabled
                    // for them.
                    campaigns.value.forEach { choice -> DropdownMenuItem({ Text(choice.label) }, onClick = { campaignId.value = choice.id; campaignMenu.value = false }, enabled = true) }
                }
            }
            // Reloads the campaign choices. It is blocked only by its own loading flag and busy,
            // not by enabled.
            TextButton({ loadCampaigns(scope, campaignsLoading, busy, campaignsFresh, campaignError, onSessionExpired, api, campaigns) }, enabled = !campaignsLoading.value && !busy.value) { Text("Refresh campaigns") }

            // Its current value is passed to generate as the fourth argument when the links are
            // built.
            FsCheckbox("Refresh values on existing live links", refreshExisting.value, { refreshExisting.value = it }, enabled = enabled)
            Text("New links do not send messages. Existing live links are reused. Without snapshot refresh, regenerating a revoked link creates a new token and clears its personal content; the old token stays invalid.")
            // A chosen campaign must be one of the freshly loaded, eligible choices.
            TextButton({ confirmation.value = generate(pageId, selectedIds, campaignId.value, refreshExisting.value) }, enabled = enabled && contactsFresh.value && !contactsLoading.value && selectedIds.isNotEmpty() && (campaignId.value == null || (campaignsFresh.value && campaigns.value.any { it.id == campaignId.value && it.eligible }))) { Text("Generate / update recipient links") }

            // Each recipient returned by the last load gets its own block. A null page renders no
            // rows.
            page.value?.recipients?.forEach { recipient ->
                Column(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Joins the non-blank first_name and last_name values. For example, first_name
                    // Ana with a blank last_name gives "Ana". If both are missing, it shows
                    // "Recipient contact".
                    val name = listOf("first_name", "last_name").mapNotNull { recipient.values[it]?.takeIf(String::isNotBlank) }.joinToString(" ").ifBlank { "Recipient contact" }
                    Text(name, style = MaterialTheme.typography.titleSmall)
                    // A null view count reads "View count unavailable". A count of 3 reads "3
                    // recorded views".
                    Text("${if (recipient.revoked) "Revoked" else "Live link"} · ${recipient.views?.let { "$it recorded views" } ?: "View count unavailable"}")
                    recipient.values.forEach { (key, value) -> Text("${pageLabel(key)}: $value") }
                    recipient.personal?.let { personal -> Text("Personal ${personal.kind}: ${personal.value}") }
                    Text("Updated ${formatTaskDueAt(recipient.updatedAt) ?: "Time unavailable"}")
                    // A live recipient without a server URL has its copy button disabled, and no
                    // link is built on the client.
                    if (recipient.url == null && !recipient.revoked) Text("A safe absolute server link is unavailable; no address is reconstructed.")
                    Row {
                        recipient.contactId?.let { contactId -> TextButton({ onOpenContact(contactId) }, enabled = !busy.value) { Text("Open contact") } }
                        recipient.campaignId?.let { targetCampaign -> TextButton({ onOpenCampaign(targetCampaign) }, enabled = !busy.value) { Text("Campaign") } }
                    }
                    Row {
                        // Looks the recipient up again in the current page by id and updatedAt and
                        // skips revoked rows. If a reload changed or revoked it since this row was
                        // drawn, nothing is copied.
                        TextButton({ if (enabled) page.value?.recipients?.firstOrNull { value -> value.id == recipient.id && value.updatedAt == recipient.updatedAt && !value.revoked }?.url?.let { url -> clipboard.setText(AnnotatedString(url)); notice.value = "Server recipient link copied. Its address is supplied by the server." } }, enabled = enabled && !recipient.revoked && recipient.url != null) { Text("Copy link") }
                        // Seeds the editor from this recipient. Kind defaults to "text" and the
                        // value to empty. updatedAt is saved alongside the edit, and any old error
                        // is cleared.
                        TextButton({ editing.value = recipient.id; personalUpdatedAt.value = recipient.updatedAt; error.value = null; personalKind.value = recipient.personal?.kind ?: "text"; personalValue.value = recipient.personal?.value.orEmpty() }, enabled = enabled && !recipient.revoked) { Text("Personal content") }
                        // Builds a revoke command with this row's updatedAt and a new random UUID
                        // on each tap. It is only staged in confirmation, not sent.
                        TextButton({ confirmation.value = PageRecipientCommand("revoke", pageId, recipient.id, null, recipient.updatedAt, UUID.randomUUID().toString()) }, enabled = enabled && !recipient.revoked) { Text("Revoke") }
                    }
                    // Shown only for rows with a contact id. It regenerates for that single
                    // contact, keeps the row's campaign and always passes true for refreshing
                    // existing values.
                    recipient.contactId?.let { contactId -> TextButton({ confirmation.value = generate(pageId, listOf(contactId), recipient.campaignId, true) }, enabled = enabled && !recipient.revoked) { Text("Regenerate token") } }
                    HorizontalDivider()
                }
            }
        }
    }

}
