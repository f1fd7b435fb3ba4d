/*
 * Shows the recipient links of one page and lets the user generate, personalize and revoke them.
 * Recipients, campaign choices and contact search each load through `api` on `Dispatchers.IO` and
 * keep their own loading, fresh and error flags. Every change goes through a confirmation dialog
 * into `write`. `write` stores the command as `pendingJson` before sending, so an unconfirmed
 * change survives recreation and can be retried unchanged. Writes are allowed only while the
 * recipient list is fresh. Each write clears that flag, so only a reload after a confirmed receipt
 * allows further writes.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import ch.forwardslash.android.data.ContactPageResult
import ch.forwardslash.android.data.CrmContact
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativePagePresentation
import ch.forwardslash.android.data.NativePageRecipients
import ch.forwardslash.android.data.PageRecipientCommand
import ch.forwardslash.android.data.PageReferenceChoice
import ch.forwardslash.android.data.canStartPageRecipientCommand
import ch.forwardslash.android.data.pageRecipientGeneratePayload
import ch.forwardslash.android.data.pageRecipientReceiptConfirmed
import ch.forwardslash.android.data.pageRecipientRequest
import ch.forwardslash.android.data.parseContactPage
import ch.forwardslash.android.data.parseNativePageRecipients
import ch.forwardslash.android.data.parsePageRecipientCampaigns
import ch.forwardslash.android.data.parsePageRecipientCommand
import ch.forwardslash.android.data.retainTargetCommand
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.UUID

/**
 * `enabled` and the fresh and busy flags together gate every write button. `onBusyChanged` reports
 * the start and end of each write, and `onSessionExpired` is called on any 401 response.
 */
@Composable
internal fun PageRecipientsPanel(
    api: ForwardslashApi, pageId: String, pageStatus: String, enabled: Boolean,
    onSessionExpired: () -> Unit, onBusyChanged: (Boolean) -> Unit,
    onOpenContact: (String) -> Unit, onOpenCampaign: (String) -> Unit, presentation: NativePagePresentation,
) {
    val scope = rememberCoroutineScope()
    val clipboardManager = LocalClipboardManager.current
    // Values held with `remember(api, pageId)` reset when the API or page changes. Values held
    // with `rememberSaveable(pageId)` also survive recreation, so the pending command, the
    // selection and any draft text are kept.
    var recipients by remember(api, pageId) { mutableStateOf<NativePageRecipients?>(null) }
    var fresh by remember(api, pageId) { mutableStateOf(false) }; var loading by remember(api, pageId) { mutableStateOf(false) }
    var busy by remember(api, pageId) { mutableStateOf(false) }; var error by remember(api, pageId) { mutableStateOf<String?>(null) }
    // `pendingJson` holds the serialized command whose receipt has not been confirmed yet. While
    // it is set, `canSubmit` is false and `write` accepts only that same command.
    var notice by rememberSaveable(pageId) { mutableStateOf<String?>(null) }; var pendingJson by rememberSaveable(pageId) { mutableStateOf<String?>(null) }
    // Gets the pending command JSON and a callback that clears it.
    PageWriteLeaseCleanup(api, "recipient", pendingJson) { pendingJson = null }
    // `selectedJson` is a JSON object used as a set of contact ids, for example
    // `{"c1":true,"c2":true}`. `campaignId` is null when no campaign is chosen.
    var selectedJson by rememberSaveable(pageId) { mutableStateOf("{}") }; var campaignId by rememberSaveable(pageId) { mutableStateOf<String?>(null) }
    var refreshSnapshot by rememberSaveable(pageId) { mutableStateOf(false) }
    // `confirmation` is the command waiting for the user's confirmation. `editing` is the
    // recipient id whose personal-content dialog is open.
    var confirmation by remember(api, pageId) { mutableStateOf<PageRecipientCommand?>(null) }; var editing by rememberSaveable(pageId) { mutableStateOf<String?>(null) }
    var personalKind by rememberSaveable(pageId) { mutableStateOf("text") }; var personalValue by rememberSaveable(pageId) { mutableStateOf("") }
    var personalUpdatedAt by rememberSaveable(pageId) { mutableStateOf<String?>(null) }
    var contacts by remember(api, pageId) { mutableStateOf<List<CrmContact>>(emptyList()) }
    var contactsFresh by remember(api, pageId) { mutableStateOf(false) }; var contactsLoading by remember(api, pageId) { mutableStateOf(false) }
    var contactCursor by remember(api, pageId) { mutableStateOf<String?>(null) }; var contactError by remember(api, pageId) { mutableStateOf<String?>(null) }
    var contactQuery by rememberSaveable(pageId) { mutableStateOf("") }
    var campaigns by remember(api, pageId) { mutableStateOf<List<PageReferenceChoice>>(emptyList()) }
    var campaignsFresh by remember(api, pageId) { mutableStateOf(false) }; var campaignsLoading by remember(api, pageId) { mutableStateOf(false) }
    var campaignError by remember(api, pageId) { mutableStateOf<String?>(null) }
    var campaignsExpanded by remember { mutableStateOf(false) }
    // Derived again on every recomposition. For `{"c1":true,"c2":true}`, `keys` is `[c1, c2]`,
    // which the generate button sends.
    val command = parsePageRecipientCommand(pendingJson); val json = JSONObject(selectedJson); val keys = json.keys().asSequence().toList()
    // Every new write needs a fresh list, no load or write in progress and no unconfirmed command.
    val canSubmit = enabled && fresh && !loading && !busy && pendingJson == null
    fun load() {
        // Repeated taps and reloads during a write are ignored. Clearing `fresh` disables writes
        // until a successful parse sets it again.
        if (loading || busy) return
        loading = true; fresh = false; error = null; scope.launch {
            try {
                val response = withContext(Dispatchers.IO) { api.getPageRecipients(pageId) }
                // A 401 still falls through to parsing, so the error text is also set.
                if (response.status == 401) onSessionExpired()
                parseNativePageRecipients(response, pageId)?.let { recipients = it; fresh = true } ?: run {
                    // Only 403 and 404 drop the shown list. Other failures keep the previous
                    // recipients visible but not fresh, so they stay read-only.
                    if (response.status == 403 || response.status == 404) recipients = null
                    error = response.message ?: "Recipient links could not be refreshed. Previous details remain read-only."
                }
            } finally { loading = false }
        }
    }
    // Follows the same load pattern for campaign choices. A 403 or 404 empties the list, while
    // other failures keep the previous choices.
    fun loadCampaigns() {
        if (campaignsLoading || busy) return; campaignsLoading = true; campaignsFresh = false; campaignError = null
        scope.launch { try { val response = withContext(Dispatchers.IO) { api.getPageRecipientCampaigns() }
            if (response.status == 401) onSessionExpired(); parsePageRecipientCampaigns(response)?.let { campaigns = it; campaignsFresh = true }
                ?: run { if (response.status == 403 || response.status == 404) campaigns = emptyList(); campaignError = response.message ?: "Campaign choices could not be refreshed." }
        } finally { campaignsLoading = false } }
    }
    fun findContacts(cursor: String? = null) {
        // The query is trimmed and captured before launch, so typing during the request does not
        // change it.
        if (contactsLoading || busy) return; contactsLoading = true; contactsFresh = false; contactError = null; val query = contactQuery.trim()
        scope.launch { try { val response = withContext(Dispatchers.IO) { api.listContacts(cursor = cursor, search = query) }
            if (response.status == 401) onSessionExpired()
            // A ready page replaces the shown contacts rather than appending to them, so More
            // shows the next page in place of the current one.
            when (val result = parseContactPage(response)) { is ContactPageResult.Ready -> { contacts = result.page.contacts; contactCursor = result.page.nextCursor; contactsFresh = true }
                is ContactPageResult.Failed -> { if (response.status == 403 || response.status == 404) contacts = emptyList(); contactError = result.message } }
        } finally { contactsLoading = false } }
    }
    fun write(command: PageRecipientCommand) {
        // A retry is recognized by parsing the stored pending command and comparing it with the
        // one passed in.
        val captured = parsePageRecipientCommand(pendingJson)
        // With a pending command, any other command is dropped silently, so only the exact stored
        // command, with the same UUID, can be resent.
        if (!enabled || loading || busy || (pendingJson != null && captured != command)) return
        // Only new commands are checked against the current recipients and freshness. A retry
        // skips this check because `fresh` has already been cleared by the first attempt.
        if (captured == null && !canStartPageRecipientCommand(command, recipients, fresh, pendingJson != null)) {
            confirmation = null; error = "Refresh and review the current recipient links before making this change."; return
        }
        // The command is saved before the request, so a recreated panel still shows it as
        // unconfirmed. Clearing `fresh` blocks other writes until a reload.
        pendingJson = command.toJson(); busy = true; fresh = false; confirmation = null; error = null; notice = null
        onBusyChanged(true)
        // The guard is captured before the request and checked again after it. Once the guard is
        // invalid, the response is ignored and no state is updated.
        val valid = api.captureNativePageWriteGuard(presentation)
        scope.launch {
            // Only a confirmed receipt triggers a reload of the recipient links.
            var reload = true
            try {
                // Passes the guard and, on a retry, the captured command along with the new one.
                val response = withContext(Dispatchers.IO) { api.executePageRecipientCommand(command, presentation, valid, captured != null) }
                // Returning here also skips the reload below.
                if (!valid()) return@launch
                if (response.status == 401) onSessionExpired()
                // Only a receipt the helper confirms for this command clears the pending state.
                // Anything else is treated as unconfirmed.
                if (pageRecipientReceiptConfirmed(response, command)) {
                    // After a confirmed generate, the contact selection is emptied so the same ids
                    // are not sent again by accident.
                    pendingJson = null; editing = null; if (command.action == "generate") selectedJson = "{}"
                    notice = when (command.action) {
                        "revoke" -> "Recipient link revoked."
                        "personalize" -> "Personal content recorded. Saved text is sanitized by the server; review the refreshed content."
                        else -> "Recipient links recorded. This does not send a message."
                    }
                } else {
                    // `retainTargetCommand` decides from the status, error code and whether this
                    // was a retry if the command stays for retry. Otherwise it is dropped.
                    if (!retainTargetCommand(response.status, response.errorCode, false, captured != null)) pendingJson = null
                    error = response.message ?: "This recipient change is unconfirmed. Its original content and retry key are retained."
                    // Without a reload, `fresh` stays false and new writes stay disabled until the
                    // user refreshes.
                    reload = false
                }
            } finally { if (valid()) { busy = false; onBusyChanged(false) } }
            // Runs after `busy` is cleared, so `load`'s guard lets it through.
            if (reload) load()
        }
    }
    // A generate command has no single target and no `updatedAt`. Each call gets a new random
    // UUID.
    fun generate(ids: List<String>, campaignId: String?, refreshSnapshot: Boolean): PageRecipientCommand =
        PageRecipientCommand("generate", pageId, null, pageRecipientGeneratePayload(ids, campaignId, refreshSnapshot).toString(), null, UUID.randomUUID().toString())
    // Runs again when `api` or `pageId` changes. Contacts load only when Search is pressed.
    LaunchedEffect(api, pageId) { load(); loadCampaigns() }
    FsCard {
        Text("Recipient links")
        if (pageStatus != "published") Text("Recipient links open once the page is published.")
        if (loading) Text("Loading recipient links…")
        notice?.let { Text(it) }; error?.let { Text(it) }
        TextButton(onClick = { load() }, enabled = !loading && !busy) { Text("Refresh") }
        // Shown whenever a pending command parses. It resends that command, so `write`'s equality
        // check passes.
        command?.let { pending -> TextButton(onClick = { write(pending) }, enabled = enabled && !loading && !busy) { Text("Retry unconfirmed ${pending.action}") } }
        recipients?.recipients?.forEach { recipient ->
            Row {
                Text(recipient.id)
                TextButton(onClick = { clipboardManager.setText(AnnotatedString(recipient.id)) }) { Text("Copy") }
                // Records the recipient's `updatedAt` when the editor opens. The dialog later
                // compares it with the current list.
                TextButton(onClick = { editing = recipient.id; personalUpdatedAt = recipient.updatedAt; personalKind = "text"; personalValue = "" }, enabled = canSubmit) { Text("Personalize") }
                // Revoke only opens the confirmation. It carries the recipient's `updatedAt` and
                // an empty payload.
                TextButton(onClick = { confirmation = PageRecipientCommand("revoke", pageId, recipient.id, "{}", recipient.updatedAt, UUID.randomUUID().toString()) }, enabled = canSubmit) { Text("Revoke") }
            }
        }
        OutlinedTextField(value = contactQuery, onValueChange = { contactQuery = it }, label = { Text("Find contacts") }, enabled = !busy)
        Row {
            TextButton(onClick = { findContacts() }, enabled = !contactsLoading && !busy) { Text("Search") }
            // Offered only after a successful search returned a next cursor.
            contactCursor?.let { cursor -> TextButton(onClick = { findContacts(cursor) }, enabled = contactsFresh && !contactsLoading && !busy) { Text("More") } }
        }
        contactError?.let { Text(it) }
        contacts.forEach { contact ->
            Row {
                // Each toggle rebuilds `selectedJson`. Unchecking c1 in `{"c1":true,"c2":true}`
                // leaves `{"c2":true}`.
                Checkbox(checked = json.has(contact.id), onCheckedChange = { checked -> selectedJson = JSONObject(selectedJson).apply { if (checked) put(contact.id, true) else remove(contact.id) }.toString() }, enabled = contactsFresh && !busy)
                TextButton(onClick = { onOpenContact(contact.id) }) { Text(contact.name.orEmpty()) }
            }
        }
        // Shows "No campaign" when none is chosen or the chosen id is missing from the current
        // choices.
        TextButton(onClick = { campaignsExpanded = !campaignsExpanded }, enabled = campaignsFresh && !campaignsLoading) { Text(campaigns.firstOrNull { it.id == campaignId }?.name ?: "No campaign") }
        campaignError?.let { Text(it) }
        if (campaignsExpanded) campaigns.forEach { choice ->
            Row {
                TextButton(onClick = { campaignId = choice.id; campaignsExpanded = false }) { Text(choice.name) }
                TextButton(onClick = { onOpenCampaign(choice.id) }) { Text("Open") }
            }
        }
        Row { Checkbox(checked = refreshSnapshot, onCheckedChange = { refreshSnapshot = it }, enabled = !busy); Text("Refresh snapshot") }
        // Builds the command from the checked ids and sends it to confirmation, not straight to
        // `write`.
        TextButton(onClick = { confirmation = generate(keys, campaignId, refreshSnapshot) }, enabled = canSubmit && keys.isNotEmpty()) { Text("Generate links for ${keys.size} contacts") }
    }
    // The editor hides while a confirmation is open and returns on Back, because `editing` is
    // kept.
    val editingId = editing?.takeIf { confirmation == null }
    if (editingId != null) {
        val recipient = recipients?.recipients?.firstOrNull { it.id == editingId }
        // If a refresh changes `updatedAt` from A to B, the fields lock until the editor is
        // reopened with B.
        val personalFresh = canSubmit && recipient?.updatedAt == personalUpdatedAt
        // Dismissal is blocked during a write or while a command is pending. Save builds
        // `{"personalAsset":{"kind":…,"value":…}}` and opens confirmation only if
        // `pageRecipientRequest` accepts it without throwing.
        if (recipient != null) AlertDialog(onDismissRequest = { if (!busy && pendingJson == null) editing = null }, title = { Text("Personal content") },
            text = { Column {
                Row { listOf("text", "video").forEach { kind -> TextButton(onClick = { personalKind = kind }, enabled = personalFresh && !busy) { Text(if (personalKind == kind) "• $kind" else kind) } } }
                OutlinedTextField(value = personalValue, onValueChange = { personalValue = it }, enabled = personalFresh && !busy, label = { Text(if (personalKind == "text") "Personal text" else "Secure video address") })
                if (!personalFresh) Text("Refresh the recipient links before editing personal content.")
            } },
            confirmButton = { TextButton(onClick = { val content = JSONObject().put("kind", personalKind).put("value", personalValue.trim()); val asset = JSONObject().put("personalAsset", content).toString()
                val command = PageRecipientCommand("personalize", pageId, editingId, asset, personalUpdatedAt, UUID.randomUUID().toString())
                if (runCatching { pageRecipientRequest(command) }.isSuccess) confirmation = command else error = "Enter valid personal text or a secure video address." }, enabled = personalFresh && personalValue.isNotBlank()) { Text("Save") } },
            dismissButton = { TextButton(onClick = { editing = null }, enabled = !busy) { Text("Cancel") } })
    }
// Confirm passes the command to `write`, which may still refuse it and set an error instead.
confirmation?.let { pending ->
    AlertDialog(onDismissRequest = { if (!busy) confirmation = null }, title = { Text("Confirm recipient change") },
        text = { Text(when (pending.action) { "revoke" -> "Revoke this recipient's public link? The old token will stop working. A later generation without snapshot refresh can reactivate the recipient with a new token and no personal content."
            "personalize" -> "Replace this recipient's personal content? Published visitors using this link can see the change. This endpoint has no server revision precondition."
            else -> "Generate or refresh the reviewed recipient links? This does not send messages. Live links are reused; generating a revoked link without snapshot refresh replaces its token and clears its personal content. Snapshot refresh updates merge values without rotating the link." }) },
        confirmButton = { TextButton(onClick = { write(pending) }, enabled = enabled && !loading && !busy) { Text("Confirm") } },
        dismissButton = { TextButton(onClick = { confirmation = null }, enabled = !busy) { Text("Back") } })
}
}
