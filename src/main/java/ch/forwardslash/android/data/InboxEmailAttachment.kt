/*
 * Immutable record of one email attachment; size, contentType and ineligibility may be null.
 */
package ch.forwardslash.android.data

data class InboxEmailAttachment(
    val id: String,
    val name: String,
    val size: Long?,
    val contentType: String?,
    val scanState: String,
    val ineligibility: String?,
)
