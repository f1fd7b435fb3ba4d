/*
 * Ties a comment command and its receipt, which may be null, to an epoch number.
 */
package ch.forwardslash.android.data

data class NativeBoardCommentReadNeed(
    val command: NativeBoardCommentCommand,
    val receipt: NativeBoardCommentReceipt?,
    val epoch: Long,
)
