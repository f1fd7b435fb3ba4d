/*
 * Renders the campaign approval dialog from state that the caller owns and passes in, mostly as
 * MutableState holders, so every read here recomposes when another part of the program writes
 * them. Running preflight hands those same holders to CampaignApprovalDialogAction, so what it
 * records shows up here as a verdict summary. Each suspicious recipient is listed with an item
 * that records its review in the shared reviewed set. The plain values blocked, canQueue and
 * suspicious are derived by the caller, and approving only raises confirmingQueue for the caller
 * to act on.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ch.forwardslash.android.data.CampaignPreflightRecipient
import ch.forwardslash.android.data.ForwardslashApi

import kotlinx.coroutines.CoroutineScope

/**
 * Body of the campaign approval dialog: preflight review, suspicious recipients and queue confirmation.
 */
internal class CampaignApprovalDialogLambda(
    val campaignName: String,
    val suspicious: List<CampaignPreflightRecipient>,
    val blocked: Boolean,
    val reviewed: MutableState<Set<String>>,
    val confirmingQueue: MutableState<Boolean>,
    val canQueue: Boolean,
    val onDismiss: () -> Unit,
    val status: MutableState<String?>,
    val error: MutableState<String?>,
    val reviewing: MutableState<Boolean>,
    val complete: MutableState<Boolean>,
    val recipients: MutableState<List<CampaignPreflightRecipient>>,
    val total: MutableState<Int>,
    val verdict: MutableState<String>,
    val idempotencyKey: MutableState<String?>,
    val scope: CoroutineScope,
    val api: ForwardslashApi,
    val campaignId: String,
    val onSessionExpired: () -> Unit,
    val queueing: MutableState<Boolean>,
) {
    /**
     * Draws the dialog top to bottom: heading and warning, optional status and error, preflight
     * trigger, results summary, suspicious list, then the approve and cancel actions.
     */
    @Composable
    operator fun invoke() {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(20.dp),
            Arrangement.spacedBy(10.dp),
            Alignment.Start
        ) {
            Text("Review campaign delivery", style = MaterialTheme.typography.titleLarge)
            Text(
                "Review recipient quality for $campaignName. Queueing may result in real email delivery when live sending is enabled.",
                style = MaterialTheme.typography.bodyMedium
            )
            // The status line appears only while status holds a non-null string; setting it to
            // null hides it.
            status.value?.let { text ->
                Text(
                    text,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            error.value?.let { message -> FsBanner(message, true) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The keys are mostly stable state holders, so the action is normally built once
                // and kept across recompositions; a new api, scope or campaignId rebuilds it.
                val runPreflight = remember(
                    reviewing,
                    complete,
                    recipients,
                    reviewed,
                    total,
                    verdict,
                    error,
                    status,
                    idempotencyKey,
                    scope,
                    api,
                    campaignId,
                    onSessionExpired
                ) {
                    // Receives the same holders this dialog reads, so whatever it writes appears
                    // here on the next recomposition.
                    CampaignApprovalDialogAction(
                        scope,
                        reviewing,
                        complete,
                        recipients,
                        reviewed,
                        total,
                        verdict,
                        error,
                        status,
                        idempotencyKey,
                        onSessionExpired,
                        api,
                        campaignId
                    )
                }
                // Disabled while a review or a queue request is in flight, so two preflight runs
                // never overlap and none starts during queueing.
                FsOutlinedButton(
                    onClick = runPreflight,
                    enabled = !reviewing.value && !queueing.value,
                    content = {
                        Text(if (reviewing.value) "Reviewing…" else "Run preflight")
                    }
                )
                if (reviewing.value) {
                    CircularProgressIndicator()
                }
            }
            // Underscores in the verdict become spaces, so "x_y" reads "x y"; with 25 recipients
            // returned out of a total of 40, it reads "25 of 40 reviewed".
            if (complete.value) {
                Text(
                    "Preflight: ${verdict.value.replace('_', ' ')} · ${recipients.value.size} of ${total.value} reviewed",
                    style = MaterialTheme.typography.titleSmall
                )
                // Valid, invalid and temporarily unknown are counted from recipients by exact
                // outcome string, but the suspicious figure is the size of the separate suspicious
                // list.
                Text(
                    "${recipients.value.count { it.outcome == "valid" }} valid · ${recipients.value.count { it.outcome == "invalid" }} invalid · ${suspicious.size} suspicious · ${recipients.value.count { it.outcome == "temporarily_unknown" }} temporarily unknown",
                    style = MaterialTheme.typography.bodySmall
                )
                // The warning only shows after preflight completes; blocked itself is decided by
                // the caller.
                if (blocked) {
                    Text(
                        "Invalid, temporarily unknown, or incomplete review blocks approval. Resolve the audience issue and rerun preflight.",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            // Height is capped at 300 dp so a long list scrolls inside the dialog; each emailId
            // must be unique, since LazyColumn rejects duplicate keys.
            LazyColumn(Modifier.fillMaxWidth().heightIn(max = 300.dp)) {
                items(suspicious, key = { it.emailId }) { recipient ->
                    CampaignApprovalDialogRecipientItem(recipient, reviewed)
                }
            }
            if (suspicious.isNotEmpty()) {
                Text("Suspicious addresses need individual review.", style = MaterialTheme.typography.labelSmall)
            }
            // Only raises confirmingQueue; enablement depends solely on canQueue, not on the
            // queueing flag.
            Button(
                onClick = {
                    confirmingQueue.value = true
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = canQueue,
            ) {
                // The label switches while queueing runs, but clicks are governed by canQueue
                // alone.
                Text(if (queueing.value) "Queueing…" else "Approve and queue")
            }
            Text(
                "Approval only queues through the CRM send gate. The server may be configured for a no-send rehearsal.",
                style = MaterialTheme.typography.labelSmall
            )
            // Cancel is disabled during queueing so the dialog cannot be dismissed mid-request.
            TextButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth(), enabled = !queueing.value) {
                Text("Cancel")
            }
        }
    }
}
