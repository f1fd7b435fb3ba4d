/*
 * Pairs an epoch with a comment read need that may be null.
 */
package ch.forwardslash.android.data

data class NativeBoardConversationRead(
	val epoch: Long,
	val need: NativeBoardCommentReadNeed?,
)
