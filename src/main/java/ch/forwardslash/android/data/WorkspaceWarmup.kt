/*
 * Holds one domain's warmup state: status, current day, daily cap, today's sent count, timezone,
 * pause reason and reset time.
 */
package ch.forwardslash.android.data

data class WorkspaceWarmup(
    val domain: String,
    val status: String,
    val currentDay: Int,
    val dailyCap: Int,
    val sentToday: Int,
    val timezone: String,
    val pausedReason: String?,
    val capResetAt: String,
    val upcoming: List<Int>,
) {
    /**
     * Copies every field except sentToday; the upcoming list reference is shared, not copied.
     */
    fun snapshot(): WorkspaceWarmupSnapshot = WorkspaceWarmupSnapshot(
        domain = domain,
        status = status,
        currentDay = currentDay,
        dailyCap = dailyCap,
        timezone = timezone,
        pausedReason = pausedReason,
        capResetAt = capResetAt,
        upcoming = upcoming,
    )
}
