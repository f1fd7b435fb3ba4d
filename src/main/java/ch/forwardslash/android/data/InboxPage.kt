/*
 * Groups one page of inbox items with the campaign options and a nullable cursor string.
 */
package ch.forwardslash.android.data

data class InboxPage(
    val items: List<InboxItem>,
    val nextCursor: String?,
    val campaigns: List<InboxCampaignOption>,
)
