package ch.forwardslash.android.data

/** The roster for a workspace: its members, pending invitations and the seat situation. */
data class TeamRoster(
    val workspaceId: String,
    val workspaceName: String,
    val members: List<TeamMember>,
    val invitations: List<TeamInvitation>,
    val seats: TeamSeats,
)
