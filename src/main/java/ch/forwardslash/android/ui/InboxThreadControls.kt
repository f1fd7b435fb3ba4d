/*
 * Shows an email's attachment list and a conversation's owner and linked records, and lets writers
 * reassign the conversation or add and remove record links through ForwardslashApi. Every network
 * call runs on Dispatchers.IO inside a composition-scoped coroutine, and a busy flag blocks a
 * second concurrent call. InboxThreadControls sends each change through execute, which keeps the
 * JSON body and an idempotency key in saved state until a matching receipt arrives, so a retry
 * resends exactly the same command. InboxLinkPicker is a dialog that searches companies, contacts
 * or pipeline opportunities and hands the chosen link back to execute through onSelect.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import ch.forwardslash.android.data.CompanyPageResult
import ch.forwardslash.android.data.ContactPageResult
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.InboxAssignee
import ch.forwardslash.android.data.InboxEmailAttachments
import ch.forwardslash.android.data.InboxThreadCommand
import ch.forwardslash.android.data.InboxThreadLink
import ch.forwardslash.android.data.InboxThreadSummary
import ch.forwardslash.android.data.OpportunityPipeline
import ch.forwardslash.android.data.inboxAssignmentPayload
import ch.forwardslash.android.data.inboxLinkPayload
import ch.forwardslash.android.data.inboxThreadReceiptMatches
import ch.forwardslash.android.data.parseCompanyPage
import ch.forwardslash.android.data.parseContactPage
import ch.forwardslash.android.data.parseInboxAssignees
import ch.forwardslash.android.data.parseInboxEmailAttachments
import ch.forwardslash.android.data.parseInboxThreadSummary
import ch.forwardslash.android.data.parseOpportunities
import ch.forwardslash.android.data.parseOpportunityPipelines
import ch.forwardslash.android.data.retainTargetCommand
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.UUID

@Composable
fun InboxEmailAttachmentsPanel(
    api: ForwardslashApi,
    emailId: String,
    onSessionExpired: () -> Unit,
) {
    // Only the expanded flag is saveable, so after recreation the panel reopens expanded with no
    // list, and the effect below loads it again.
    val expanded = rememberSaveable(emailId) { mutableStateOf(false) }
    val attachments = remember(emailId) { mutableStateOf<InboxEmailAttachments?>(null) }
    val busy = remember(emailId) { mutableStateOf(false) }
    val error = remember(emailId) { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    fun load() {
        // The busy flag is set synchronously on the UI thread before launching, so a second tap
        // while a request is in flight is ignored rather than queued.
        if (busy.value) return
        busy.value = true
        error.value = null
        scope.launch {
            try {
                val resolved = withContext(Dispatchers.IO) {
                    api.getInboxEmailAttachments(emailId)
                }
                // A 401 reports the expired session but does not return, so parsing still runs and
                // a failed parse still sets the error text.
                if (resolved.status == 401) onSessionExpired()
                // On a parse failure the old list is kept and only the error is set, which is why
                // the fallback text says previous files remain displayed.
                parseInboxEmailAttachments(resolved)?.let { attachments.value = it }
                    ?: run {
                        error.value = resolved.message
                            ?: "The attachment list could not be read. Previous files remain displayed."
                    }
            } finally {
                busy.value = false
            }
        }
    }

    // Loads only on the first expand for a given email; later expands reuse the cached list until
    // Refresh files is pressed.
    LaunchedEffect(emailId, expanded.value) {
        if (expanded.value && attachments.value == null) load()
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        TextButton(onClick = { expanded.value = !expanded.value }) {
            Text(if (expanded.value) "Hide attached files" else "Attached files")
        }
        if (expanded.value) {
            if (busy.value) Text("Checking attached files…")
            // Errors render above the list, so a failed refresh shows both the banner and the last
            // good list.
            error.value?.let { FsBanner(it, true) }
            attachments.value?.let { resolved ->
                if (resolved.items.isEmpty()) {
                    Text("No files are attached to this email.")
                } else {
                    Text(
                        "${resolved.items.size} files · ${resolved.totalBytes} known bytes",
                        style = MaterialTheme.typography.labelSmall,
                    )
                    resolved.items.forEach { item ->
                        Text(item.name, style = MaterialTheme.typography.titleSmall)
                        Text(
                            listOfNotNull(
                                item.contentType,
                                item.size?.let { "$it bytes" },
                                "Scan: ${item.scanState}",
                            ).joinToString(" · "),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // Known ineligibility codes get specific text; any other non-null code
                        // falls back to the generic unavailable message.
                        item.ineligibility?.let { reason ->
                            Text(
                                when (reason) {
                                    "no_checksum" -> "This file is not ready to send."
                                    "scan_pending" -> "Waiting for a safety scan."
                                    "scan_failed" -> "This file failed its safety scan."
                                    else -> "This file is unavailable."
                                },
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                    Text(
                        "File downloads are unavailable in this email view.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // Refresh stays visible even when a list exists and is disabled only while a load is
            // running.
            TextButton(onClick = { load() }, enabled = !busy.value) { Text("Refresh files") }
        }
    }
}

@Composable
fun InboxThreadControls(
    api: ForwardslashApi,
    summary: InboxThreadSummary,
    onSessionExpired: () -> Unit,
    canWrite: Boolean,
    onReload: () -> Unit,
    onSummaryChanged: (InboxThreadSummary) -> Unit,
    onOpenLink: (String, String) -> Unit,
) {
    // All state here is keyed by threadId, so switching conversations drops the roster, dialogs
    // and busy flag of the previous thread.
    val assignees = remember(summary.threadId) { mutableStateOf<List<InboxAssignee>?>(null) }
    // The roster names the signed-in member, whom "Assign to me" assigns.
    val currentUserId = remember(summary.threadId) { mutableStateOf<String?>(null) }
    val rosterBusy = remember(summary.threadId) { mutableStateOf(false) }
    val rosterError = remember(summary.threadId) { mutableStateOf<String?>(null) }
    val adding = remember(summary.threadId) { mutableStateOf(false) }
    val busy = remember(summary.threadId) { mutableStateOf(false) }
    val removing = remember(summary.threadId) { mutableStateOf<InboxThreadLink?>(null) }
    // The pending body, its idempotency key and the error survive recreation, so Retry unchanged
    // after a rotation resends the same command under the same key.
    val pendingPayload = rememberSaveable(summary.threadId) { mutableStateOf<String?>(null) }
    // One key per pending command; it is replaced only after a verified receipt or when the
    // command is discarded, never between retries.
    val pendingKey = rememberSaveable(summary.threadId) { mutableStateOf(UUID.randomUUID().toString()) }
    val error = rememberSaveable(summary.threadId) { mutableStateOf<String?>(null) }
    val notice = remember(summary.threadId) { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Fetches the member list that feeds the owner dropdown, using the same busy guard and error
    // handling as the attachment panel.
    fun loadRoster() {
        if (rosterBusy.value) return
        rosterBusy.value = true
        rosterError.value = null
        scope.launch {
            try {
                val resolved = withContext(Dispatchers.IO) { InboxAssigneesResponse(api)() }
                if (resolved.status == 401) onSessionExpired()
                parseInboxAssignees(resolved)?.let { assignees.value = it; currentUserId.value = resolved.body?.optJSONObject("data")?.optString("currentUserId") }
                    ?: run { rosterError.value = resolved.message ?: "Workspace members could not be loaded." }
            } finally {
                rosterBusy.value = false
            }
        }
    }

    // Called with a payload for a new action, or with none to resend the retained command. Returns
    // early when busy, when the user cannot write, or when there is neither a pending body nor a
    // new payload.
    fun execute(payload: JSONObject? = null) {
        if (busy.value || !canWrite) return
        // True when a retained command is being resent; passed on to retainTargetCommand with the
        // response status and error code.
        val recovering = pendingPayload.value != null
        // A retained body takes precedence over the new payload, so while a command is pending any
        // call resends that body rather than the new one; the controls that send a new one are off.
        val body = pendingPayload.value ?: payload?.toString() ?: return
        // The body is stored before the request starts, so a crash or recreation mid-request
        // leaves it available for Retry unchanged.
        pendingPayload.value = body
        val scheduledCommand = InboxThreadCommand(summary.threadId, body, pendingKey.value)
        // Close the picker and the remove confirmation before sending.
        adding.value = false
        removing.value = null
        busy.value = true
        error.value = null
        notice.value = null
        scope.launch {
            try {
                val resolved = withContext(Dispatchers.IO) {
                    InboxThreadUpdateResponse(api, scheduledCommand)()
                }
                if (resolved.status == 401) onSessionExpired()
                // Clear the pending command only on a verified receipt.
                val parsed = if (resolved.isSuccess) {
                    // The summary is parsed only on success; any failure yields null and goes to
                    // the retain-or-discard branch.
                    parseInboxThreadSummary(resolved.body?.optJSONObject("data"))
                } else {
                    null
                }
                // inboxThreadReceiptMatches compares the returned summary with the scheduled
                // command. Only on a match is the command cleared and the key rotated.
                if (inboxThreadReceiptMatches(parsed, scheduledCommand)) {
                    pendingPayload.value = null
                    pendingKey.value = UUID.randomUUID().toString()
                    removing.value = null
                    adding.value = false
                    // The parent receives the new summary and is expected to pass it back in as
                    // summary.
                    onSummaryChanged(parsed!!)
                    notice.value = "Conversation updated."
                } else {
                    // When retainTargetCommand says not to keep the command, it is dropped and a
                    // fresh key is drawn, so the error button offers Refresh conversation instead
                    // of Retry unchanged.
                    if (!retainTargetCommand(resolved.status, resolved.errorCode, false, recovering)) {
                        pendingPayload.value = null
                        pendingKey.value = UUID.randomUUID().toString()
                    }
                    error.value = resolved.message
                        ?: "The conversation change could not be verified. Retry unchanged or refresh the conversation."
                }
            } finally {
                busy.value = false
            }
        }
    }

    // The roster is fetched only for writers, and again whenever the thread or write permission
    // changes.
    LaunchedEffect(summary.threadId, canWrite) {
        if (canWrite) loadRoster()
    }

    FsCard {
        Text("Conversation details", style = MaterialTheme.typography.titleSmall)
        Text("Owner", style = MaterialTheme.typography.labelSmall)
        // Shows the raw owner id here; the dropdown below resolves it to a display name when the
        // roster has that id.
        Text(
            summary.assigneeId ?: "Unassigned",
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.fillMaxWidth(),
        )
        if (canWrite) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(FsSpacing.xs),
            ) {
                OutlinedButton(
                    onClick = { currentUserId.value?.let { execute(inboxAssignmentPayload(it)) } },
                    enabled = !busy.value && pendingPayload.value == null && currentUserId.value != null,
                    modifier = Modifier.semantics { contentDescription = "Assign conversation to me" },
                ) { Text("Assign to me") }
                // Unassign is disabled when the conversation has no owner.
                OutlinedButton(
                    onClick = { execute(inboxAssignmentPayload(null)) },
                    enabled = !busy.value && pendingPayload.value == null && summary.assigneeId != null,
                    modifier = Modifier.semantics { contentDescription = "Clear conversation owner" },
                ) { Text("Unassign") }
            }
            // The shown value falls back from the roster display name, to the raw owner id, to the
            // placeholder when neither is known.
            FsDropdownField(
                value = assignees.value
                    ?.firstOrNull { it.id == summary.assigneeId }
                    ?.name
                    ?: summary.assigneeId
                    ?: "Select owner",
                onValueChange = {},
                options = assignees.value.orEmpty().map { it.name },
                contentDescription = "Assign conversation owner",
                enabled = !busy.value && !rosterBusy.value && pendingPayload.value == null,
                onOptionSelected = { selectedName ->
                    assignees.value?.firstOrNull { it.name == selectedName }?.let { selected ->
                        execute(inboxAssignmentPayload(selected.id))
                    }
                },
            )
            rosterError.value?.let { FsBanner(message = it) }
            TextButton(onClick = { loadRoster() }, enabled = !rosterBusy.value) { Text("Refresh users") }
        }

        Spacer(Modifier.height(FsSpacing.sm))
        HorizontalDivider()
        Text("Linked records", style = MaterialTheme.typography.titleSmall)
        if (summary.links.isEmpty()) {
            Text("No company, contact, or opportunity links.")
        } else {
            summary.links.forEach { link ->
                val linkError = remember(link.id) { mutableStateOf<String?>(null) }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(role = Role.Button) {
                            linkError.value = null
                            onOpenLink(link.type, link.id)
                        }
                        .padding(vertical = FsSpacing.xs),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(
                            link.id,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        Text(link.type.replaceFirstChar { it.uppercase() }, style = MaterialTheme.typography.labelSmall)
                        linkError.value?.let { FsBanner(message = it) }
                    }
                    if (canWrite) {
                        // Removing only opens the confirmation dialog; the unlink is sent from the
                        // dialog's confirm button.
                        OutlinedButton(
                            onClick = { removing.value = link },
                            enabled = !busy.value && pendingPayload.value == null,
                            modifier = Modifier.semantics {
                                contentDescription = "Remove ${link.type} link"
                            },
                        ) { Text("Remove") }
                    }
                }
            }
        }

        if (canWrite) {
            // Disabled while a command is pending, because execute would resend the pending body
            // instead of sending a new link.
            Button(
                onClick = { adding.value = true },
                enabled = !busy.value && pendingPayload.value == null,
            ) { Text("Link record") }
        }
        notice.value?.let { Spacer(Modifier.height(FsSpacing.xs)); FsBanner(message = it) }
        error.value?.let {
            FsBanner(message = it)
            // With no retained command the button reloads the conversation; otherwise it calls
            // execute with no payload, which resends the retained body under the same key.
            OutlinedButton(onClick = if (pendingPayload.value == null) onReload else ({ execute() })) {
                Text(if (pendingPayload.value == null) "Refresh conversation" else "Retry unchanged")
            }
        }
    }

    // The dialog cannot be dismissed while a request runs; execute also clears removing before
    // sending, which closes it.
    removing.value?.let { target ->
        AlertDialog(
            onDismissRequest = { if (!busy.value) removing.value = null },
            confirmButton = {
                Button(onClick = { execute(inboxLinkPayload(target, true)) }, enabled = !busy.value) {
                    Text("Remove link")
                }
            },
            dismissButton = {
                TextButton(onClick = { removing.value = null }, enabled = !busy.value) { Text("Cancel") }
            },
            title = { Text("Remove linked record?") },
            text = { Text("Remove this ${target.type} link from the conversation? The record itself remains available.") },
        )
    }

    // The picker receives the same pending-aware enabled flag as the Link record button, so a
    // selection cannot be made while a command is pending.
    if (adding.value) {
        InboxLinkPicker(
            api = api,
            onSessionExpired = onSessionExpired,
            current = summary.links,
            onDismiss = { adding.value = false },
            onSelect = { link -> execute(inboxLinkPayload(link, false)) },
            enabled = !busy.value && pendingPayload.value == null,
        )
    }
}

/**
 * The state below is remembered without keys, so it lasts only as long as the dialog stays in
 * composition and resets each time the picker opens.
 */
@Composable
fun InboxLinkPicker(
    api: ForwardslashApi,
    onSessionExpired: () -> Unit,
    current: List<InboxThreadLink>,
    onDismiss: () -> Unit,
    onSelect: (InboxThreadLink) -> Unit,
    enabled: Boolean,
    types: List<String> = listOf("company", "contact", "opportunity"),
) {
    val type = remember { mutableStateOf(types.first()) }
    val query = remember { mutableStateOf("") }
    val results = remember { mutableStateOf<List<InboxLinkChoice>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }
    val cursor = remember { mutableStateOf<String?>(null) }
    val pipelineId = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val pipelines = remember { mutableStateOf<List<OpportunityPipeline>?>(null) }
    val scope = rememberCoroutineScope()

    // next is the cursor for the following company or contact page; each loaded page replaces the
    // shown results rather than adding to them.
    fun load(next: String? = null) {
        if (busy.value || !enabled) return
        busy.value = true
        error.value = null
        // Type, trimmed query and pipeline are captured before launching, so edits made while the
        // request runs do not change how its response is handled.
        val selectedType = type.value
        val normalizedQuery = query.value.trim()
        val selectedPipeline = pipelineId.value
        scope.launch {
            try {
                val resolved = withContext(Dispatchers.IO) {
                    // Opportunities take two steps: with no pipeline chosen this fetches the
                    // pipeline list, and once one is chosen it fetches that pipeline's board.
                    when (selectedType) {
                        "company" -> api.listCompanies(cursor = next, search = normalizedQuery)
                        "contact" -> api.listContacts(cursor = next, search = normalizedQuery)
                        else -> if (selectedPipeline == null) {
                            api.listPipelines()
                        } else {
                            api.listOpportunities(selectedPipeline)
                        }
                    }
                }
                if (resolved.status == 401) onSessionExpired()
                // On a failed response the old results and cursor are left as they were and only
                // the error is shown.
                if (!resolved.isSuccess) {
                    error.value = resolved.message ?: "Records could not be loaded."
                    return@launch
                }
                when (selectedType) {
                    "company" -> when (val parsed = parseCompanyPage(resolved)) {
                        is CompanyPageResult.Ready -> {
                            results.value = parsed.page.companies.map {
                                InboxLinkChoice(selectedType, it.id, it.displayName)
                            }
                            cursor.value = parsed.page.nextCursor
                        }
                        is CompanyPageResult.Failed -> error.value = parsed.message
                    }
                    "contact" -> when (val parsed = parseContactPage(resolved)) {
                        is ContactPageResult.Ready -> {
                            results.value = parsed.page.contacts.map {
                                InboxLinkChoice(selectedType, it.id, it.displayName)
                            }
                            cursor.value = parsed.page.nextCursor
                        }
                        is ContactPageResult.Failed -> error.value = parsed.message
                    }
                    else -> if (selectedPipeline == null) {
                        val declared = resolved.body?.optJSONObject("data")?.optJSONArray("pipelines")
                        val parsedPipelines = parseOpportunityPipelines(resolved.body)
                        // The parsed list must be as long as the declared pipelines array, so an
                        // entry that fails to parse rejects the whole response rather than showing
                        // a partial list.
                        if (declared != null && declared.length() == parsedPipelines.size) {
                            pipelines.value = parsedPipelines
                        } else {
                            error.value = "Pipelines could not be read."
                        }
                    } else {
                        // Same completeness check for board cards: three declared items with two
                        // parsed gives Deals could not be read.
                        val declared = resolved.body?.optJSONObject("data")?.optJSONArray("items")
                        val parsedCards = parseOpportunities(resolved.body)
                        if (declared != null && declared.length() == parsedCards.size) {
                            // The board is filtered on the client by a case-insensitive substring
                            // match on the card name; an empty query matches every card.
                            val loweredQuery = normalizedQuery
                            results.value = parsedCards
                                .filter { it.name.contains(loweredQuery, ignoreCase = true) }
                                .map { InboxLinkChoice(selectedType, it.id, it.name) }
                            // Boards are not paged here, so clearing the cursor hides Show more
                            // records.
                            cursor.value = null
                        } else {
                            error.value = "Deals could not be read."
                        }
                    }
                }
            } finally {
                busy.value = false
            }
        }
    }

    AlertDialog(
        onDismissRequest = { if (enabled && !busy.value) onDismiss() },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss, enabled = enabled && !busy.value) { Text("Cancel") } },
        title = { Text("Link a record") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(FsSpacing.sm)) {
                FsDropdownField(
                    value = type.value,
                    onValueChange = { type.value = it; pipelineId.value = null; results.value = emptyList(); cursor.value = null },
                    options = types,
                    contentDescription = "Record type",
                    enabled = enabled,
                )
                FsTextField(value = query.value, onValueChange = { query.value = it; cursor.value = null }, label = "Search records")
                // For opportunities with no pipeline, Search loads the pipeline list instead of
                // records.
                TextButton(onClick = { load() }, enabled = enabled && !busy.value) { Text("Search") }
                // The pipeline picker shows only until a pipeline is chosen; after that it hides
                // and Search reloads that pipeline's board.
                if (type.value == "opportunity" && pipelineId.value == null) {
                    FsDropdownField(
                        value = pipelines.value.orEmpty().firstOrNull { it.id == pipelineId.value }?.name ?: "Select pipeline",
                        onValueChange = {},
                        options = pipelines.value.orEmpty().map { it.name },
                        contentDescription = "Pipeline",
                        enabled = enabled,
                        onOptionSelected = { option ->
                            pipelineId.value = pipelines.value.orEmpty().first { it.name == option }.id
                            load()
                        },
                    )
                }
                if (busy.value) Text("Loading records…")
                error.value?.let { FsBanner(message = it) }
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 260.dp),
                    contentPadding = PaddingValues(vertical = FsSpacing.xs),
                ) {
                    // The type-and-id key keeps rows stable across reloads, even when a company
                    // and a contact share an id.
                    items(results.value, key = { "${it.type}:${it.id}" }) { option ->
                        val linked = current.any { it.type == option.type && it.id == option.id }
                        OutlinedButton(
                            onClick = { onSelect(InboxThreadLink(option.type, option.id)) },
                            enabled = enabled && !linked,
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text(option.name) }
                    }
                    // The empty message also shows before any search has run, since results start
                    // empty.
                    if (results.value.isEmpty()) item { Text("No matching records.") }
                    cursor.value?.let { next ->
                        item {
                            TextButton(onClick = { load(next) }, enabled = enabled && !busy.value) {
                                Text("Show more records")
                            }
                        }
                    }
                }
            }
        },
    )
}
