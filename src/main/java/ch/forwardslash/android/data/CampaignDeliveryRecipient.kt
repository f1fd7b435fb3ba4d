/*
 * Holds one recipient's delivery result for a campaign, with open, click, page-view and conversion
 * counts.
 */
package ch.forwardslash.android.data

data class CampaignDeliveryRecipient(
    val id: String,
    val email: String,
    val status: String,
    val opens: Int,
    val clicks: Int,
    val openedAt: String?,
    val pageViewed: Boolean,
    val pageViewCount: Int,
    val pageConverted: Boolean,
    val pageConversionCount: Int,
)
