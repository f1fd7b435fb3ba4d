/*
 * Parses the server's reply that opens a browser sign-in request and checks it before building a
 * BrowserRequest with an id, a poll token, a two-digit match number and a deadline.
 */
package ch.forwardslash.android.auth

import java.time.Instant
import kotlin.math.floor
import org.json.JSONObject

internal data class BrowserRequest(
    val id: String,
    val poll: String,
    val match: Int,
    val deadline: Instant,
) {
    companion object {
        fun parse(value: JSONObject, now: Instant = Instant.now()): BrowserRequest {
            val id = value.requiredText("request_id")
            val poll = value.requiredText("poll_token")
            val number = value.opt("match_number") as? Number
                ?: throw IllegalArgumentException("Invalid match number")
            // Rejects NaN, infinities and fractions before toInt, so 42.0 passes while 42.5 throws
            // instead of being truncated.
            require(number.toDouble().isFinite() && number.toDouble() == floor(number.toDouble()))
            val match = number.toInt()
            val expiry = Instant.parse(value.requiredText("expires_at"))
            // Expiry must lie after now and no more than 125 seconds ahead of it, and any failed
            // check throws.
            require(validIdentifier(id) && poll.startsWith("ptk_") && validToken(poll) && match in 10..99
                && expiry > now && expiry <= now.plusSeconds(125))
            return BrowserRequest(id, poll, match, expiry)
        }
    }
}
