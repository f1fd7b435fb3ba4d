/*
 * Holds a recipient id with nullable campaignId and contactId; as a data class, equality compares
 * all three.
 */
package ch.forwardslash.android.data

data class PageSubmissionRecipient(
    val id: String,
    val campaignId: String?,
    val contactId: String?
)
