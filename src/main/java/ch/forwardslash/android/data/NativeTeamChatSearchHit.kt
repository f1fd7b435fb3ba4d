/*
 * Holds one search match: message and conversation ids, author, sequence number, and an optional
 * label and snippet.
 */
package ch.forwardslash.android.data

data class NativeTeamChatSearchHit(
    val messageId: String,
    val conversationId: String,
    val conversationLabel: String?,
    val authorUserId: String,
    val sequence: Long,
    val snippet: String?
)
