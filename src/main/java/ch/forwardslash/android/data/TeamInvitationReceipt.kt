package ch.forwardslash.android.data

/** The result of sending an invitation. [sent] is whether the invite email was sent; [link] is
 *  optional and may be null. */
data class TeamInvitationReceipt(
    val id: String, val email: String, val sent: Boolean, val link: String?, val expiresAt: String,
)
