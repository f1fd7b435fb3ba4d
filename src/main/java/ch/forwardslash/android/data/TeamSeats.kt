package ch.forwardslash.android.data

/** The seat situation for a workspace: seats used and pending out of `limit`. `limit` and
 *  `remaining` may be null. */
data class TeamSeats(
    val enabled: Boolean,
    val used: Int,
    val pending: Int,
    val limit: Int?,
    val remaining: Int?,
    val unlimited: Boolean,
)
