/*
 * Gates queueing an email campaign behind a server-side recipient preflight that the user must run
 * inside this dialog. runReview pages through the preflight endpoint and collects the recipients,
 * backend total and verdict into remembered state. The main dialog then lists every suspicious
 * recipient as a checkbox. Queueing is enabled only when the review is complete, the verdict is
 * not blocking and every suspicious address is checked. Confirming swaps in an AlertDialog that
 * posts the approvals with an idempotency key, and all state is keyed on campaignId so switching
 * campaigns starts from scratch.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import ch.forwardslash.android.data.CampaignPreflightRecipient
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.parseCampaignPreflight

import java.util.UUID
import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Counts of the reviewed recipients by preflight outcome. */
@Composable
private fun SummaryCounts(recipients: List<CampaignPreflightRecipient>) {
    Text(listOf("valid", "invalid", "suspicious", "temporarily_unknown")
        .joinToString(" · ") { outcome -> "${recipients.count { it.outcome == outcome }} ${outcome.replace('_', ' ')}" })
}

/**
 * Renders either the review dialog or the queue confirmation, depending on confirmingQueue.
 */
@Composable
fun CampaignApprovalDialog(
    api: ForwardslashApi, campaignId: String, campaignName: String,
    onSessionExpired: () -> Unit, onDismiss: () -> Unit, onQueued: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Each remember(campaignId) discards its value when campaignId changes, so recipients and
    // approvals never carry over between campaigns.
    var recipients by remember(campaignId) { mutableStateOf<List<CampaignPreflightRecipient>>(emptyList()) }
    var reviewed by remember(campaignId) { mutableStateOf<Set<String>>(emptySet()) }
    var total by remember(campaignId) { mutableStateOf(0) }
    // The verdict starts as "partial", which counts as blocking, so nothing can be queued before a
    // review has finished.
    var verdict by remember(campaignId) { mutableStateOf("partial") }
    var complete by remember(campaignId) { mutableStateOf(false) }
    var reviewing by remember(campaignId) { mutableStateOf(false) }
    var queueing by remember(campaignId) { mutableStateOf(false) }
    var confirmingQueue by remember(campaignId) { mutableStateOf(false) }
    var status by remember(campaignId) { mutableStateOf<String?>(null) }
    var error by remember(campaignId) { mutableStateOf<String?>(null) }
    // One idempotency key per review run; repeated queue attempts reuse it.
    var idempotencyKey by remember(campaignId) { mutableStateOf(UUID.randomUUID().toString()) }
    // Only recipients with the "suspicious" outcome need an explicit approval checkbox.
    val suspicious = recipients.filter { it.outcome == "suspicious" }
    val blockingVerdict = verdict in setOf("partial", "blocked", "temporarily_unknown")
    // Every condition must hold. For example, with a non-blocking verdict, a complete review and
    // two suspicious recipients of which only one is checked, canQueue stays false.
    val canQueue = complete && !blockingVerdict && suspicious.all { it.emailId in reviewed } && !queueing

    fun runReview() {
        // Clears all earlier results before paging, so a run that fails partway cannot leave stale
        // data that satisfies canQueue.
        reviewing = true; complete = false; recipients = emptyList(); reviewed = emptySet(); total = 0; verdict = "partial"; error = null
        status = "Checking recipients in bounded pages…"
        idempotencyKey = UUID.randomUUID().toString()
        scope.launch {
            val offset = Ref.IntRef(); var page = 0; var failure: String? = null
            // The loop is capped at 20 pages of 500 rows, which is at most 10,000 recipients per
            // review.
            while (page < 20) {
                val r = withContext(Dispatchers.IO) { fetchCampaignPreflight(api, campaignId, offset) }
                // onSessionExpired is called, but the loop is not stopped here; the success check
                // on the next line decides whether it ends.
                if (r.status == 401) onSessionExpired()
                if (!r.isSuccess) { failure = r.message ?: "Recipient review failed."; break }
                val parsed = parseCampaignPreflight(r.body?.toString())
                if (parsed == null) { failure = "Recipient review returned an invalid response."; break }
                // Items are appended page by page, while total and verdict are overwritten each
                // time, so the last page received sets them.
                recipients = recipients + parsed.items; total = parsed.total; verdict = parsed.verdict
                if (parsed.remaining == 0) {
                    // The server flag alone is not enough; the accumulated rows must also cover
                    // the total. For example, if total is 1200 and 1200 rows were collected,
                    // complete is true; if only 1000 were collected, it is false.
                    complete = parsed.complete && recipients.size >= parsed.total
                    break
                }
                // A contradictory "more rows" page must not loop or advance with
                // an empty offset indefinitely.
                if (parsed.items.isEmpty()) { failure = "Recipient review returned an empty page before completion. Refresh and retry."; break }
                // The offset advances by the rows actually received, not by the limit. Pages of
                // 500, 500 and 200 rows are requested at offsets 0, 500 and 1000.
                offset.element += parsed.items.size
                // On the twentieth page the failure is recorded without a break; page++ then makes
                // the while condition false and the loop ends.
                if (page == 19) { failure = "This screen reviews at most 10,000 recipients. Use the CRM campaign workspace for larger audiences." }
                page++
            }
            // Any failure forces complete to false, so canQueue cannot become true after an
            // aborted run.
            if (failure != null) { error = failure; status = null; complete = false } else status = if (complete) "Preflight complete. Review the counts and each suspicious address before queueing." else "Preflight is incomplete; queueing is disabled."
            reviewing = false
        }
    }

    // While confirmingQueue is true, this AlertDialog replaces the review dialog entirely.
    if (confirmingQueue) AlertDialog(onDismissRequest = { confirmingQueue = false }, title = { Text("Send this campaign?") }, text = { Text("Queue eligible emails for $campaignName? ${recipients.size} recipients were reviewed; ${reviewed.size} suspicious addresses were explicitly approved. This can send real email.") }, confirmButton = { Button(enabled = !queueing, onClick = {
        queueing = true; error = null; status = "Authorizing and queueing the campaign…"
        scope.launch {
            // Sends the approved ids in sorted order with the run's idempotency key. Retries
            // within one review reuse the same key, and only runReview generates a new one.
            val r = withContext(Dispatchers.IO) { api.approveCampaign(campaignId, reviewed.sorted(), idempotencyKey) }
            if (r.status == 401) onSessionExpired()
            // On success the dialog reports the queueing and closes, and no further state is
            // touched.
            if (r.isSuccess) { onQueued(); onDismiss(); return@launch }
            // On failure the confirmation closes, so the review dialog reappears with the error
            // message.
            confirmingQueue = false
            queueing = false
            // A server-supplied message takes priority. Without one, a 409 whose result is
            // "token_consumed" gets its own explanation, and every other failure gets the generic
            // text.
            error = r.message ?: if (r.status == 409 && r.body?.optString("result") == "token_consumed") "This authorization was already used. Preview the recipients again before sending." else "The campaign could not be queued. No ambiguous success was recorded."
            status = null
        }
    }) { Text(if (queueing) "Queueing…" else "Queue eligible emails") } }, dismissButton = { TextButton(onClick = { confirmingQueue = false }) { Text("Keep previewing") } })
    else Dialog(onDismissRequest = onDismiss) { Surface(shape = MaterialTheme.shapes.large, tonalElevation = 6.dp) { Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text("Review before anything is queued", style = MaterialTheme.typography.titleLarge)
        Text("Nothing can be selected unless a real server preflight has reviewed the campaign recipients.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // Disabled while a review or queue request is in flight, so two paging loops cannot append
        // to the same list.
        FilledTonalButton(onClick = ::runReview, enabled = !reviewing && !queueing, modifier = Modifier.fillMaxWidth()) { Text(if (reviewing) "Reviewing…" else "Run fresh recipient preflight") }
        status?.let { Text(it) }; error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Partial results stay visible after a failed run, even though queueing stays disabled.
        if (complete || recipients.isNotEmpty()) {
            SummaryCounts(recipients)
            // The verdict is shown in the error colour while it is blocking or any suspicious
            // address is still unchecked.
            Text("Verdict: $verdict", fontWeight = FontWeight.Bold, color = if (blockingVerdict || suspicious.any { it.emailId !in reviewed }) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary)
            if (suspicious.isNotEmpty()) Text("Select every suspicious address you understand you are explicitly approving:", fontWeight = FontWeight.SemiBold)
            // Tapping the row and tapping the checkbox toggle the same id in reviewed. The label
            // falls back from displayName to emailMasked to itemId.
            suspicious.forEach { item -> Row(Modifier.fillMaxWidth().clickable { reviewed = if (item.emailId in reviewed) reviewed - item.emailId else reviewed + item.emailId }, verticalAlignment = Alignment.CenterVertically) { Checkbox(item.emailId in reviewed, { reviewed = if (it) reviewed + item.emailId else reviewed - item.emailId }); Column(Modifier.weight(1f)) { Text(item.email ?: item.emailId, fontWeight = FontWeight.SemiBold); Text(item.reason, color = MaterialTheme.colorScheme.onSurfaceVariant) } } }
            if (blockingVerdict) Text("This verdict is fail closed. Refresh preflight before sending.", color = MaterialTheme.colorScheme.error)
        }
        // This is the backend total from the last page received, which may be larger than the
        // number of rows collected.
        if (total > 0) Text("Backend total: $total recipients.", style = MaterialTheme.typography.bodySmall)
        // The confirm button only opens the confirmation step; the actual queue request is sent
        // from the AlertDialog.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) { TextButton(onClick = onDismiss, enabled = !queueing) { Text("Cancel") }; Button(onClick = { confirmingQueue = true }, enabled = canQueue) { Text("Review queue confirmation") } }
    } } }
}
