/*
 * Packs a runReview call into a no-argument function object. A click handler can then take one
 * value that carries the coroutine scope, the review state holders, the session callback, the API
 * and the campaign ID.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.CampaignPreflightRecipient
import ch.forwardslash.android.data.ForwardslashApi
import kotlinx.coroutines.CoroutineScope

private class RunReviewAction(
    private val scope: CoroutineScope,
    private val reviewing: MutableState<Boolean>,
    private val complete: MutableState<Boolean>,
    private val recipients: MutableState<List<CampaignPreflightRecipient>>,
    private val reviewed: MutableState<Set<String>>,
    private val total: MutableState<Int>,
    private val verdict: MutableState<String>,
    private val error: MutableState<String?>,
    private val status: MutableState<String>,
    private val idempotencyKey: MutableState<String>,
    private val onSessionExpired: () -> Unit,
    private val api: ForwardslashApi,
    private val campaignId: String,
) : () -> Unit {
    /**
     * runReview gets the MutableState objects themselves, not their values. Its writes are
     * therefore visible to every holder of those same objects.
     */
    override fun invoke() {
        runReview(
            scope = scope,
            reviewing = reviewing,
            complete = complete,
            recipients = recipients,
            reviewed = reviewed,
            total = total,
            verdict = verdict,
            error = error,
            status = status,
            idempotencyKey = idempotencyKey,
            onSessionExpired = onSessionExpired,
            api = api,
            campaignId = campaignId,
        )
    }
}
