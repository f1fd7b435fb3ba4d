/*
 * Bundles what a discard prompt needs: the action label, the builder scope, the draft it came from
 * and the pending edit.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.CampaignBuilderDraft
import ch.forwardslash.android.data.CampaignBuilderEdit
import ch.forwardslash.android.data.CampaignBuilderScope

internal data class CampaignDiscardReview(
    val action: String,
    val scope: CampaignBuilderScope,
    val source: CampaignBuilderDraft,
    val edit: CampaignBuilderEdit,
)
