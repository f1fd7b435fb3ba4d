/*
 * Discovered settings for an address, where provider and each of the imap and smtp drafts may be
 * null.
 */
package ch.forwardslash.android.data

data class MailboxDiscovery(
    val address: String,
    val provider: String?,
    val source: String,
    val imap: MailServerDraft?,
    val smtp: MailServerDraft?,
)
