/*
 * Describes one review item for a draft by id, kind and summary.
 */
package ch.forwardslash.android.data

data class CampaignDraftReview(val id: String, val kind: String, val summary: String)
