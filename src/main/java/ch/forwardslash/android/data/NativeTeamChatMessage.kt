/*
 * Carries one chat message: its ordering sequence, an optional body, a deletion flag, an optional
 * reply, reactions and attachments.
 */
package ch.forwardslash.android.data

data class NativeTeamChatMessage(
    val id: String,
    val sequence: Long,
    val authorUserId: String,
    val body: String?,
    val deleted: Boolean,
    val createdAt: String,
    val replyTo: NativeTeamChatReply?,
    val reactions: List<NativeTeamChatReaction>,
    val attachments: List<NativeTeamChatAttachment>,
)
