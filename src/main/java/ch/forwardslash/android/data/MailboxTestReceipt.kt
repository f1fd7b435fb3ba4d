/*
 * The outcome of a mailbox test send, as parseMailboxTestReceipt reads it.
 */
package ch.forwardslash.android.data

data class MailboxTestReceipt(val emailId: String, val status: String, val dryRun: Boolean, val to: String)
