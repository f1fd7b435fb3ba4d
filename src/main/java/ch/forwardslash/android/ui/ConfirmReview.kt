/*
 * Confirms a review by passing both the workspace token and the review's own token to
 * workflow.confirm. The call runs on the IO dispatcher, and the caller is suspended until it
 * finishes.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.CampaignBuilderReview
import ch.forwardslash.android.data.CampaignBuilderWorkspace

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.confirmReview(workflow: CampaignBuilderWorkspace, token: String, review: CampaignBuilderReview) {
    withContext(Dispatchers.IO) {
        workflow.confirm(token, review.token)
    }
}
