/*
 * Renders a button that submits the campaign approval. Clicking closes the confirmation, raises
 * the queueing flag and clears any error, then calls the API off the main thread. It reports a
 * live success, a dry-run success or a failure through the shared state holders, and fires the
 * session, queued and dismiss callbacks as needed.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.ForwardslashApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Confirms the queue request and submits the approval for the reviewed recipients.
@Composable
private fun ApprovalButton(
    confirmingQueue: MutableState<Boolean>,
    queueing: MutableState<Boolean>,
    error: MutableState<String?>,
    status: MutableState<String>,
    scope: CoroutineScope,
    api: ForwardslashApi,
    campaignId: String,
    reviewed: MutableState<Set<String>>,
    idempotencyKey: MutableState<String>,
    onSessionExpired: () -> Unit,
    onQueued: () -> Unit,
    onDismiss: () -> Unit,
    content: @Composable RowScope.() -> Unit,
) {
    // The flags are reset before launching, so the confirmation closes and the busy label shows at
    // once.
    Button(
        onClick = {
                        confirmingQueue.value=false; queueing.value=true; error.value=null
                        status.value="Submitting approval to the CRM…"
                        scope.launch { val r=withContext(Dispatchers.IO){api.approveCampaign(campaignId,reviewed.value.sorted(),idempotencyKey.value)}
                            // The reviewed IDs are sorted, so {"b","a"} is always sent as
                            // ["a","b"]. A 401 calls onSessionExpired and still reaches the
                            // isSuccess check. A success whose data.dryRun is true gets the
                            // rehearsal message.
                            if(r.status==401)onSessionExpired(); if(r.isSuccess){ status.value=if(r.body?.optJSONObject("data")?.optBoolean("dryRun",false)==true)"Rehearsal completed. The CRM queued a dry-run result; no live sends were made by this rehearsal." else "The CRM accepted the queue request. Messages are queued by the CRM send gate."; onQueued(); onDismiss() } else { error.value=r.message ?: "The CRM did not confirm campaign approval."
                            // The idempotency key is left unchanged on failure, so a retry sends
                            // the same key. The queueing flag is cleared after either branch.
                            status.value="If the result is uncertain, retry this approval to reuse its idempotency key." }; queueing.value=false }
                    },
        content = content,
    )
}
