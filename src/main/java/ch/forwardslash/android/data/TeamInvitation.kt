package ch.forwardslash.android.data

/** An invitation to a workspace. An invitation isn't a member yet. */
data class TeamInvitation(
    val id: String, val email: String, val name: String?, val role: String,
    val note: String?,
    /** How the invite email went. */
    val deliveryStatus: String,
    val expiresAt: String,
    /** How often this invitation has been re-sent (0 = still just the original invite). */
    val resendCount: Int,
)
