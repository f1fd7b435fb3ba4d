package ch.forwardslash.android.data

/** A member of a workspace. [userId] is the join to the signed-in identity. */
data class TeamMember(
    val id: String,          // member id
    val userId: String,      // the user this row is for
    val name: String,
    val email: String,
    val role: String,
    val joinedAt: String?,
    val lastSeenAt: String?,
)
