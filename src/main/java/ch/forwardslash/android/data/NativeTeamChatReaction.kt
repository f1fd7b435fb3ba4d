/*
 * Pairs one emoji with the ids of the users who reacted with it.
 */
package ch.forwardslash.android.data

data class NativeTeamChatReaction(val emoji: String, val userIds: List<String>)
