/*
 * Pairs a visible builder review with its revision, command and optional release identity.
 */
package ch.forwardslash.android.data

internal data class CampaignReviewHold(
    val visible: CampaignBuilderReview,
    val revision: Long,
    val command: CampaignCommand,
    val releaseIdentity: String? = null,
)
