/*
 * Groups a batch of messages with an optional sequence to continue after.
 */
package ch.forwardslash.android.data

data class NativeTeamChatPage(
    val messages: List<NativeTeamChatMessage>,
    val nextAfterSequence: Long?,
)
