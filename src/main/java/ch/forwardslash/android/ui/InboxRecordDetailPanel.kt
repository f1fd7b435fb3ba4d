/*
 * Shows a card with the details of one selected inbox queue item, fetching them from the API on a
 * background thread whenever the API, the item or a reload counter changes. The response is parsed
 * into an InboxRecordDetail and rendered as a task section, a call section, or a fallback preview
 * when neither is present. Buttons for the linked company, person and campaign follow. Navigation
 * happens only through the callbacks, which receive record ids. Loading, error, detail and reload
 * state share the effect's keys, so switching items starts from empty state.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.InboxItem
import ch.forwardslash.android.data.InboxRecordDetail
import ch.forwardslash.android.data.formatTaskDueAt
import ch.forwardslash.android.data.parseInboxRecordDetail

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun InboxRecordDetailPanel(
    api: ForwardslashApi,
    selected: InboxItem,
    onSessionExpired: () -> Unit,
    onOpenCompany: (String) -> Unit,
    onOpenContact: (String) -> Unit,
    onOpenCampaign: (String) -> Unit,
) {
    // All four states use the same keys as the effect below. Selecting another item therefore
    // discards the previous detail and error, so data from a different record is never shown.
    var loading by remember(api, selected.type, selected.itemId) { mutableStateOf(false) }
    var error by remember(api, selected.type, selected.itemId) { mutableStateOf<String?>(null) }
    var detail by remember(api, selected.type, selected.itemId) { mutableStateOf<InboxRecordDetail?>(null) }
    // Only the reload button increments this. Because it is an effect key, each increment restarts
    // the fetch for the same item.
    var reloadKey by remember(api, selected.type, selected.itemId) { mutableStateOf(0) }

    // When any key changes, LaunchedEffect cancels a running fetch and starts a new one, so only
    // the latest selection writes state.
    LaunchedEffect(api, selected.type, selected.itemId, reloadKey) {
        loading = true
        error = null
        try {
            // The request runs on Dispatchers.IO so the composition thread is not blocked. State
            // writes happen after it returns, back in the effect's own context.
            val response = withContext(Dispatchers.IO) {
                api.getInboxItemDetail(selected.type, selected.itemId)
            }
            // A 401 reports the expired session but does not stop execution. Parsing still runs,
            // so the response message can still appear as an error.
            if (response.status == 401) onSessionExpired()
            val parsed = parseInboxRecordDetail(response, selected.type, selected.itemId)
            if (parsed != null) {
                detail = parsed
            } else {
                // On parse failure the detail is left untouched. After a reload, the earlier
                // detail for this item therefore stays visible under the error banner.
                error = response.message ?: "This queue item could not be read. Previously loaded details remain displayed."
            }
        } finally {
            loading = false
        }
    }

    FsCard {
        Text("Queue details", style = MaterialTheme.typography.titleMedium)
        if (loading) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        error?.let { FsBanner(it, isError = true) }

        detail?.let { itemDetail ->
            Text(itemDetail.item.title.ifBlank { "Inbox item" }, style = MaterialTheme.typography.titleLarge)
            InboxDetailField("Occurred", inboxDetailDate(itemDetail.item.occurredAt))
            InboxDetailField("State", itemDetail.item.state.replace('_', ' '))
            InboxDetailField("Source status", itemDetail.sourceStatus)
            InboxDetailField("Direction", itemDetail.item.direction)
            InboxDetailField("Email", itemDetail.item.email)
            InboxDetailField("Phone", itemDetail.phone)
            itemDetail.task?.let { task ->
                Text("Task", style = MaterialTheme.typography.titleMedium)
                Text(task.text?.takeIf { it.isNotBlank() } ?: "Untitled task")
                InboxDetailField("Type", task.kind)
                InboxDetailField("Due", inboxDetailDate(task.dueAt))
                InboxDetailField("Completed", inboxDetailDate(task.completedAt))
                // The assignee shows its name, falling back to its id when the name is null.
                InboxDetailField("Assigned to", task.assignee?.let { "${it.name ?: it.id}" })
                InboxDetailField("Created", inboxDetailDate(task.createdAt))
                task.company?.let { company -> TextButton(onClick = { onOpenCompany(company.id) }) { Text("Open company: ${company.name ?: company.id}") } }
                task.contact?.let { contact -> TextButton(onClick = { onOpenContact(contact.id) }) { Text("Open person: ${contact.name ?: contact.id}") } }
            }
            itemDetail.call?.let { call ->
                Text("Call", style = MaterialTheme.typography.titleMedium)
                InboxDetailField("From", call.fromNumber)
                InboxDetailField("To", call.toNumber)
                InboxDetailField("Status", call.status)
                InboxDetailField("Outcome", call.outcome)
                InboxDetailField("Duration", call.durationSec?.let { "$it seconds" })
                InboxDetailField("Started", inboxDetailDate(call.startedAt))
                InboxDetailField("Ended", inboxDetailDate(call.endedAt))
                InboxDetailField("Team member", call.user?.let { "${it.name ?: it.id}" })
                call.note?.takeIf { it.isNotBlank() }?.let {
                    Text("Note", style = MaterialTheme.typography.labelMedium)
                    Text(it)
                }
                // The dryRun flag adds a notice in the tertiary colour that no live call was
                // placed.
                if (call.dryRun) Text("This call was simulated. No live call was placed.", color = MaterialTheme.colorScheme.tertiary)
                Text(
                    if (call.hasRecording) "A recording exists; playback is not available in this view." else "No recording is available.",
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(
                    if (call.hasTranscript) "A transcript exists; its content is not available in this view." else "No transcript is available.",
                    style = MaterialTheme.typography.bodySmall,
                )
                call.company?.let { company -> TextButton(onClick = { onOpenCompany(company.id) }) { Text("Open company: ${company.name ?: company.id}") } }
                call.contact?.let { contact -> TextButton(onClick = { onOpenContact(contact.id) }) { Text("Open person: ${contact.name ?: contact.id}") } }
            }
            // This fallback appears only when neither a task nor a call came back. For a task or
            // call item, that means the fuller record is missing, so a notice is added. The
            // preview and the top-level task fields are shown instead.
            if (itemDetail.task == null && itemDetail.call == null) {
                if (itemDetail.item.type in setOf("task", "call")) {
                    Text("Additional record details are unavailable.")
                }
                Text("Queue preview", style = MaterialTheme.typography.labelMedium)
                Text(itemDetail.item.preview.ifBlank { "No preview is available." })
                InboxDetailField("Task type", itemDetail.taskKind)
                InboxDetailField("Due", inboxDetailDate(itemDetail.dueAt))
                InboxDetailField("Completed", inboxDetailDate(itemDetail.completedAt))
            }
            // This button is suppressed when the task or call section already offers one for the
            // same id. For example, with companyId "c1" and task.company.id "c1", only the "Open
            // company" button from the task section appears.
            itemDetail.item.companyId?.let { companyId ->
                if (itemDetail.task?.company?.id != companyId && itemDetail.call?.company?.id != companyId) TextButton(onClick = { onOpenCompany(companyId) }) { Text("Open linked company") }
            }
            itemDetail.item.contactId?.let { contactId ->
                if (itemDetail.task?.contact?.id != contactId && itemDetail.call?.contact?.id != contactId) TextButton(onClick = { onOpenContact(contactId) }) { Text("Open linked person") }
            }
            // The campaign has no button in the task or call sections, so it is shown whenever an
            // id exists.
            itemDetail.item.campaignId?.let { campaignId ->
                TextButton(onClick = { onOpenCampaign(campaignId) }) { OpenLinkedCampaignText() }
            }
        }

        // The button is disabled while loading, so repeated taps cannot restart the fetch
        // mid-request.
        TextButton(onClick = { reloadKey += 1 }, enabled = !loading) { Text("Reload queue details") }
    }
}

@Composable
private fun InboxDetailField(label: String, value: String?) {
    // A null or blank value returns before anything is emitted, so callers can pass optional
    // values without checks. For example, " " renders no line at all.
    val field = value?.takeIf { it.isNotBlank() } ?: return
    Text("$label: $field", style = MaterialTheme.typography.bodyMedium)
}

// Formats a date value for display; null stays null.
private fun inboxDetailDate(value: String?): String? = value?.let { formatTaskDueAt(it) }
