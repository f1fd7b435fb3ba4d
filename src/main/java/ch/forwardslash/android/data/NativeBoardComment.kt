/*
 * Holds one comment's id, author, body and creation time, all as plain strings.
 */
package ch.forwardslash.android.data

data class NativeBoardComment(
    val id: String,
    val author: String,
    val body: String,
    val createdAt: String,
)
