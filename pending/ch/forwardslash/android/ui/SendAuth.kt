/*
 * Sets a timeout for one auth request.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.auth.HostedAuthRequest

import kotlinx.coroutines.delay

/** After [timeoutMillis] with no answer, settles [request] with no result. */
internal suspend fun sendAuth(timeoutMillis: Long, host: HostedWebHost, request: HostedAuthRequest) {
    delay(timeoutMillis)
    // Settling with null ends the request unanswered; cancelling this coroutine during the delay
    // skips it.
    host.settleAuth(request.id, null)
}
