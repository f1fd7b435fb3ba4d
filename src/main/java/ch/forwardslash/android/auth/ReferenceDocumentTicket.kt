/*
 * A value snapshot from capture, compared field by field in current.
 */
package ch.forwardslash.android.auth

internal data class ReferenceDocumentTicket(
    val owner: String,
    val epoch: Long,
    val url: String,
)
