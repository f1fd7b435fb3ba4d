/*
 * Limits a two-minute approval window to eight checks. begin claims a check and blocks further
 * checks until waitAfter sets the next allowed time from the reply.
 */
package ch.forwardslash.android.auth

/** Owns approval wait, retry bounds, and current-activity state. */
class HostedMfaSchedule(val started: Long) {
    val deadline = started + 120_000L
    var checks: Int = 0
        private set
    private var next = started

    fun remaining(now: Long) = (deadline - now).coerceAtLeast(0)

    fun current(now: Long): Boolean = now >= started && now < deadline

    fun readyIn(now: Long): Long = if (!current(now)) 0 else if (checks >= 8) remaining(now) else (next - now).coerceAtLeast(0)

    fun begin(now: Long): Boolean {
        if (!current(now) || checks >= 8 || now < next) {
            return false
        }
        checks += 1
        next = deadline
        return true
    }

    fun waitAfter(reply: HostedMfaReply, now: Long): Long? {
        if (!current(now)) {
            return null
        }
        val requested = when (reply) {
            HostedMfaReply.Pending -> 15_000L
            is HostedMfaReply.RateLimited -> maxOf(15_000L, reply.waitMillis)
            else -> return null
        }
        // Example: with started 0, a Pending reply at 110,000 leaves 10,000 ms, which is under
        // 15,000, so next becomes the deadline and 10,000 is returned.
        next = if (checks >= 8 || requested >= remaining(now)) deadline else now + requested
        return next - now
    }
}
