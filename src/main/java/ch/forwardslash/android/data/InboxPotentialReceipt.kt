/*
 * Result of an inbox command; each field stays null when the outcome does not report it.
 */
package ch.forwardslash.android.data

data class InboxPotentialReceipt(
    val contactId: String? = null,
    val companyId: String? = null,
    val created: Boolean? = null,
)
