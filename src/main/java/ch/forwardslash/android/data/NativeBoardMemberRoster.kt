/*
 * Groups a workspace id and an actor id with a list of members.
 */
package ch.forwardslash.android.data

data class NativeBoardMemberRoster(
    val workspaceId: String,
    val actorId: String,
    val members: List<NativeBoardMember>,
)
