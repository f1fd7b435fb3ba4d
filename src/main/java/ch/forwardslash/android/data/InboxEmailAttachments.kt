/*
 * Groups attachment records with totalBytes, which is a separate field and not derived from items.
 */
package ch.forwardslash.android.data

data class InboxEmailAttachments(
    val items: List<InboxEmailAttachment>,
    val totalBytes: Long,
)
