/*
 * Pairs a comment with the count of mentions withheld from it.
 */
package ch.forwardslash.android.data

data class NativeBoardCommentReceipt(
    val comment: NativeBoardComment,
    val withheldMentionCount: Int,
)
