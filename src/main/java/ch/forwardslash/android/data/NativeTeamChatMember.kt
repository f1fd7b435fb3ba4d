/*
 * Holds one chat member's user id and an optional display name.
 */
package ch.forwardslash.android.data

data class NativeTeamChatMember(val userId: String, val name: String?)
