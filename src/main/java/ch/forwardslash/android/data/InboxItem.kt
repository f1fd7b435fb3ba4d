/*
 * Holds one inbox entry as plain strings; occurredAt, direction, threadId, email and the company,
 * contact and campaign ids may be null.
 */
package ch.forwardslash.android.data

data class InboxItem(
    val id: String,
    val itemId: String,
    val type: String,
    val title: String,
    val preview: String,
    val occurredAt: String?,
    val direction: String?,
    val threadId: String?,
    val email: String?,
    val state: String,
    val companyId: String?,
    val contactId: String?,
    val campaignId: String?,
)
