/*
 * Connection result for an address, with separate sending and inbox flags and an optional error
 * text for each.
 */
package ch.forwardslash.android.data

data class MailboxConnectReceipt(
    val id: String?,
    val address: String,
    val sending: Boolean,
    val inbox: Boolean,
    val sendingError: String?,
    val inboxError: String?,
)
