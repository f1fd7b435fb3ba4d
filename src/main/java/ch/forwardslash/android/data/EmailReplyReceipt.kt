/*
 * Models the three outcomes of recording an email reply: unverified, blocked, or recorded with its
 * id, status and dry-run flag.
 */
package ch.forwardslash.android.data

sealed interface EmailReplyReceipt {
    data object Unverified : EmailReplyReceipt
    data object Blocked : EmailReplyReceipt
    data class Recorded(val emailId: String, val status: String, val dryRun: Boolean) : EmailReplyReceipt
}
