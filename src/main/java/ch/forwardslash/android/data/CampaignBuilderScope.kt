/*
 * Groups the identifiers of one builder session; equality compares every field, generation
 * included.
 */
package ch.forwardslash.android.data

data class CampaignBuilderScope(
    val environment: String,
    val workspaceId: String,
    val actorId: String,
    val campaignId: String,
    val generation: Long,
)
