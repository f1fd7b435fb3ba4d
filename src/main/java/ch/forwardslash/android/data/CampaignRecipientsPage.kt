/*
 * One page of delivery recipients, with optional title and next-page cursor.
 */
package ch.forwardslash.android.data

internal data class CampaignRecipientsPage(
    val recipients: List<CampaignDeliveryRecipient>,
    val pageTitle: String?,
    val nextCursor: String?,
)
