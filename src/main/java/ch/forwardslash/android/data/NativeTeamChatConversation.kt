/*
 * Immutable snapshot of one team chat conversation: members, read and latest sequence numbers,
 * unread count and notification settings.
 */
package ch.forwardslash.android.data

data class NativeTeamChatConversation(
    val id: String,
    val type: String,
    val title: String?,
    val privacy: String?,
    val lastSequence: Long,
    val lastMessageAt: String?,
    val lastReadSequence: Long,
    val unread: Long,
    val members: List<NativeTeamChatMember>,
    val notificationLevel: String,
    val mutedUntil: String?
)
