/*
 * Summarises the message being replied to; its author and excerpt may be absent.
 */
package ch.forwardslash.android.data

data class NativeTeamChatReply(
    val id: String,
    val authorUserId: String?,
    val excerpt: String?,
    val deleted: Boolean,
)
