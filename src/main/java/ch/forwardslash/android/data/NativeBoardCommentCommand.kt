/*
 * Describes a comment payload to post against a conversation snapshot.
 */
package ch.forwardslash.android.data

import java.util.UUID

data class NativeBoardCommentCommand(
    val source: NativeBoardConversationSnapshot,
    val payload: String,
    val mutationId: String = "comment_" + UUID.randomUUID().toString().replace("-", ""),
)
