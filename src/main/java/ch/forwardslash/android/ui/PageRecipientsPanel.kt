/*
 * Shows the recipient links of one page and lets the user generate, personalize and revoke them.
 * The panel holds the state; its parts (PageRecipientsPanelContent for the card,
 * PageRecipientsColumnContent for the personal-content editor, PageRecipientsWriteButton for the
 * confirmation) read and write the same holders. Recipients, campaign choices and contact search
 * each load through `api` on `Dispatchers.IO` and keep their own loading, fresh and error flags.
 * Every change goes through a confirmation dialog into `pageRecipientsWrite`, which stores the
 * command as `pendingJson` before sending, so an unconfirmed change survives recreation and can be
 * retried unchanged. Writes are allowed only while the recipient list is fresh. Each write clears
 * that flag, so only a reload after a confirmed receipt allows further writes.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalClipboardManager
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
import kotlinx.coroutines.CoroutineScope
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
    val clipboard = LocalClipboardManager.current
    // Held with `remember(api, pageId)`: reset when the API or page changes. Held with
    // `rememberSaveable(pageId)`: also kept across recreation (the pending command, the selection
    // and draft text).
    val page = remember(api, pageId) { mutableStateOf<NativePageRecipients?>(null) }
    val fresh = remember(api, pageId) { mutableStateOf(false) }
    val loading = remember(api, pageId) { mutableStateOf(false) }
    val busy = remember(api, pageId) { mutableStateOf(false) }
    val error = remember(api, pageId) { mutableStateOf<String?>(null) }
    val notice = rememberSaveable(pageId) { mutableStateOf<String?>(null) }
    val pendingJson = rememberSaveable(pageId) { mutableStateOf<String?>(null) }
    PageWriteLeaseCleanup(api, "recipient", pendingJson.value) { pendingJson.value = null }
    // A JSON object from contact id to display name, for example `{"c1":"Ada"}`.
    val selectedJson = rememberSaveable(pageId) { mutableStateOf("{}") }
    val campaignId = rememberSaveable(pageId) { mutableStateOf<String?>(null) }
    val refreshExisting = rememberSaveable(pageId) { mutableStateOf(false) }
    val confirmation = remember(api, pageId) { mutableStateOf<PageRecipientCommand?>(null) }
    val editing = rememberSaveable(pageId) { mutableStateOf<String?>(null) }
    val personalKind = rememberSaveable(pageId) { mutableStateOf("text") }
    val personalValue = rememberSaveable(pageId) { mutableStateOf("") }
    val personalUpdatedAt = rememberSaveable(pageId) { mutableStateOf<String?>(null) }
    val search = rememberSaveable(pageId) { mutableStateOf("") }
    val contacts = remember(api, pageId) { mutableStateOf<List<CrmContact>>(emptyList()) }
    val contactCursor = remember(api, pageId) { mutableStateOf<String?>(null) }
    val contactsFresh = remember(api, pageId) { mutableStateOf(false) }
    val contactsLoading = remember(api, pageId) { mutableStateOf(false) }
    val contactError = remember(api, pageId) { mutableStateOf<String?>(null) }
    val campaigns = remember(api, pageId) { mutableStateOf<List<PageReferenceChoice>>(emptyList()) }
    val campaignsFresh = remember(api, pageId) { mutableStateOf(false) }
    val campaignsLoading = remember(api, pageId) { mutableStateOf(false) }
    val campaignError = remember(api, pageId) { mutableStateOf<String?>(null) }
    val campaignMenu = remember { mutableStateOf(false) }
    val held = parsePageRecipientCommand(pendingJson.value)
    val selection = JSONObject(selectedJson.value)
    // Every new write needs a fresh list, no load or write in progress and no unconfirmed command.
    val canSubmit = enabled && fresh.value && !loading.value && !busy.value && pendingJson.value == null
    LaunchedEffect(api, pageId) {
        load(scope, loading, busy, fresh, error, onSessionExpired, pageId, api, page)
        loadCampaigns(scope, campaignsLoading, busy, campaignsFresh, campaignError, onSessionExpired, api, campaigns)
    }
    FsCard {
        PageRecipientsPanelContent(
            pageStatus, pendingJson, held, enabled, canSubmit, onBusyChanged, loading, busy, error, notice, editing, confirmation,
            personalKind, personalValue, personalUpdatedAt, selectedJson, selection.keys().asSequence().toList(), selection,
            refreshExisting, page, fresh, search, contacts, contactCursor, contactsFresh, contactsLoading, contactError, campaigns,
            campaignsFresh, campaignsLoading, campaignError, campaignId, campaignMenu, api, presentation, scope, onSessionExpired,
            pageId, clipboard, onOpenContact, onOpenCampaign,
        ).invoke(this)
    }
    // The editor hides while a confirmation is open and returns on Back, because `editing` is kept.
    val recipient = editing.value?.takeIf { confirmation.value == null }?.let { id -> page.value?.recipients?.firstOrNull { it.id == id } }
    if (recipient != null) {
        val personalFresh = canSubmit && recipient.updatedAt == personalUpdatedAt.value
        AlertDialog(
            onDismissRequest = { if (!busy.value) editing.value = null },
            title = { Text("Personal content") },
            text = {
                PageRecipientsColumnContent(
                    recipient, held, pendingJson, enabled, loading, busy, page, fresh, confirmation, error, notice, onBusyChanged, api,
                    presentation, scope, onSessionExpired, editing, selectedJson, pageId, personalFresh, personalKind, personalValue,
                    personalUpdatedAt,
                )
            },
            // Review stages `{"personalAsset":{"kind":…,"value":…}}` only if `pageRecipientRequest` accepts it.
            confirmButton = {
                TextButton(onClick = {
                    val asset = JSONObject().put("personalAsset", JSONObject().put("kind", personalKind.value).put("value", personalValue.value.trim()))
                    val command = PageRecipientCommand("personalize", pageId, recipient.id, asset.toString(), personalUpdatedAt.value, UUID.randomUUID().toString())
                    if (runCatching { pageRecipientRequest(command) }.isSuccess) confirmation.value = command
                    else error.value = "Enter valid personal text or a secure video address."
                }, enabled = personalFresh && personalValue.value.isNotBlank()) { Text("Review") }
            },
            dismissButton = { TextButton(onClick = { editing.value = null }, enabled = !busy.value) { Text("Cancel") } },
        )
    }
    // Confirm passes the command to `pageRecipientsWrite`, which may still refuse it and set an error instead.
    confirmation.value?.let { pending ->
        AlertDialog(
            onDismissRequest = { if (!busy.value) confirmation.value = null },
            title = { Text("Confirm recipient change") },
            text = { Text(when (pending.action) { "revoke" -> "Revoke this recipient's public link? The old token will stop working. A later generation without snapshot refresh can reactivate the recipient with a new token and no personal content."
                "personalize" -> "Replace this recipient's personal content? Published visitors using this link can see the change. This endpoint has no server revision precondition."
                else -> "Generate or refresh the reviewed recipient links? This does not send messages. Live links are reused; generating a revoked link without snapshot refresh replaces its token and clears its personal content. Snapshot refresh updates merge values without rotating the link." }) },
            confirmButton = {
                PageRecipientsWriteButton(
                    pendingJson, enabled, loading, busy, page, fresh, confirmation, error, notice, onBusyChanged, api, presentation, scope,
                    onSessionExpired, editing, selectedJson, pageId, pending, enabled && !loading.value && !busy.value,
                )
            },
            dismissButton = { TextButton(onClick = { confirmation.value = null }, enabled = !busy.value) { Text("Back") } },
        )
    }
}

/** A campaign choice as the picker lists it: its name, and its status when it cannot be chosen. */
internal val PageReferenceChoice.label: String get() = if (eligible) name else "$name ($state)"

/** A generate command for these contacts, with a new retry key on each call. */
internal fun generate(pageId: String, ids: List<String>, campaignId: String?, refreshExisting: Boolean) =
    PageRecipientCommand("generate", pageId, null, pageRecipientGeneratePayload(ids, campaignId, refreshExisting).toString(), null, UUID.randomUUID().toString())

/**
 * Reloads the page's recipients. Repeated taps and reloads during a write are ignored; clearing
 * `fresh` disables writes until a successful parse sets it again. Only 403 and 404 drop the shown
 * list; other failures keep it visible but read-only.
 */
internal fun load(
    scope: CoroutineScope, loading: MutableState<Boolean>, busy: MutableState<Boolean>, fresh: MutableState<Boolean>,
    error: MutableState<String?>, onSessionExpired: () -> Unit, pageId: String, api: ForwardslashApi, page: MutableState<NativePageRecipients?>,
) {
    if (loading.value || busy.value) return
    loading.value = true; fresh.value = false; error.value = null
    scope.launch {
        try {
            val response = withContext(Dispatchers.IO) { api.getPageRecipients(pageId) }
            if (response.status == 401) onSessionExpired()
            parseNativePageRecipients(response, pageId)?.let { page.value = it; fresh.value = true } ?: run {
                if (response.status == 403 || response.status == 404) page.value = null
                error.value = response.message ?: "Recipient links could not be refreshed. Previous details remain read-only."
            }
        } finally { loading.value = false }
    }
}

/** Loads the campaign choices with the same pattern: a 403 or 404 empties them, other failures keep them. */
internal fun loadCampaigns(
    scope: CoroutineScope, loading: MutableState<Boolean>, busy: MutableState<Boolean>, fresh: MutableState<Boolean>,
    error: MutableState<String?>, onSessionExpired: () -> Unit, api: ForwardslashApi, campaigns: MutableState<List<PageReferenceChoice>>,
) {
    if (loading.value || busy.value) return
    loading.value = true; fresh.value = false; error.value = null
    scope.launch {
        try {
            val response = withContext(Dispatchers.IO) { api.getPageRecipientCampaigns() }
            if (response.status == 401) onSessionExpired()
            parsePageRecipientCampaigns(response)?.let { campaigns.value = it; fresh.value = true } ?: run {
                if (response.status == 403 || response.status == 404) campaigns.value = emptyList()
                error.value = response.message ?: "Campaign choices could not be refreshed."
            }
        } finally { loading.value = false }
    }
}

/**
 * Searches contacts with the trimmed query captured before launch. A ready page replaces the shown
 * contacts, so Load more shows the next page in place of the current one.
 */
internal fun findContacts(
    scope: CoroutineScope, loading: MutableState<Boolean>, busy: MutableState<Boolean>, fresh: MutableState<Boolean>,
    error: MutableState<String?>, search: MutableState<String>, onSessionExpired: () -> Unit, api: ForwardslashApi,
    contacts: MutableState<List<CrmContact>>, cursor: MutableState<String?>, after: String? = null,
) {
    if (loading.value || busy.value) return
    loading.value = true; fresh.value = false; error.value = null
    val query = search.value.trim()
    scope.launch {
        try {
            val response = withContext(Dispatchers.IO) { api.listContacts(cursor = after, search = query) }
            if (response.status == 401) onSessionExpired()
            when (val result = parseContactPage(response)) {
                is ContactPageResult.Ready -> { contacts.value = result.page.contacts; cursor.value = result.page.nextCursor; fresh.value = true }
                is ContactPageResult.Failed -> { if (response.status == 403 || response.status == 404) contacts.value = emptyList(); error.value = result.message }
            }
        } finally { loading.value = false }
    }
}

/**
 * Sends one recipient command. With a pending command only that exact command (same key) can be
 * resent; a new one is checked against the current recipients and freshness first. The command is
 * saved before the request, and only a receipt confirmed for it clears the pending state and
 * reloads the links.
 */
internal fun pageRecipientsWrite(
    parentEnabled: Boolean, onBusyChanged: (Boolean) -> Unit, api: ForwardslashApi, presentation: NativePagePresentation,
    scope: CoroutineScope, pendingJson: MutableState<String?>, loading: MutableState<Boolean>, busy: MutableState<Boolean>,
    page: MutableState<NativePageRecipients?>, fresh: MutableState<Boolean>, confirmation: MutableState<PageRecipientCommand?>,
    error: MutableState<String?>, notice: MutableState<String?>, onSessionExpired: () -> Unit, editing: MutableState<String?>,
    selectedJson: MutableState<String>, pageId: String, command: PageRecipientCommand,
) {
    val captured = parsePageRecipientCommand(pendingJson.value)
    if (!parentEnabled || loading.value || busy.value || (pendingJson.value != null && captured != command)) return
    if (captured == null && !canStartPageRecipientCommand(command, page.value, fresh.value, pendingJson.value != null)) {
        confirmation.value = null; error.value = "Refresh and review the current recipient links before making this change."; return
    }
    pendingJson.value = command.toJson(); busy.value = true; fresh.value = false; confirmation.value = null; error.value = null; notice.value = null
    onBusyChanged(true)
    // The guard is captured before the request and checked again after it; once it fails, the reply is ignored.
    val valid = api.captureNativePageWriteGuard(presentation)
    scope.launch {
        var reload = true
        try {
            val response = withContext(Dispatchers.IO) { api.executePageRecipientCommand(command, presentation, valid, captured != null) }
            if (!valid()) return@launch
            if (response.status == 401) onSessionExpired()
            if (pageRecipientReceiptConfirmed(response, command)) {
                // After a confirmed generate the selection is emptied so the same ids are not sent again by accident.
                pendingJson.value = null; editing.value = null; if (command.action == "generate") selectedJson.value = "{}"
                notice.value = when (command.action) {
                    "revoke" -> "Recipient link revoked."
                    "personalize" -> "Personal content recorded. Saved text is sanitized by the server; review the refreshed content."
                    else -> "Recipient links recorded. This does not send a message."
                }
            } else {
                if (!retainTargetCommand(response.status, response.errorCode, false, captured != null)) pendingJson.value = null
                error.value = response.message ?: "This recipient change is unconfirmed. Its original content and retry key are retained."
                reload = false
            }
        } finally { if (valid()) { busy.value = false; onBusyChanged(false) } }
        if (reload) load(scope, loading, busy, fresh, error, onSessionExpired, pageId, api, page)
    }
}
