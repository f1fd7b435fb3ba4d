/*
 * Carries one reply from the page, tied to the request it answers by the shared id; retryAfter and
 * body are null when absent.
 */
package ch.forwardslash.android.auth

import org.json.JSONObject

/**
 * The bridge's reply to a [HostedAuthRequest], with its status code and the optional
 * `retryAfter` value and response body.
 */
data class HostedAuthResult(
    val id: String,
    val status: Int,
    val retryAfter: String?,
    val body: JSONObject?,
) {
    override fun toString(): String =
        "HostedAuthResult(id=$id, status=$status, retryAfter=$retryAfter, body=$body)"
}
