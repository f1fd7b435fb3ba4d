/*
 * Bundles a comment command with an actual conversation snapshot and its read.
 */
package ch.forwardslash.android.data

data class NativeBoardCommentEvidence(
    val command: NativeBoardCommentCommand,
    val actual: NativeBoardConversationSnapshot,
    val read: NativeBoardConversationRead,
)
