/*
 * Bridges adoptHostedMfaCookies to the WebView CookieManager: each cookie is set under origin, its
 * asynchronous result passed on as a boolean, then flush persists the jar and complete receives
 * the outcome.
 */
package ch.forwardslash.android.ui

import android.webkit.CookieManager
import ch.forwardslash.android.auth.HostedMfaAdoption
import ch.forwardslash.android.auth.HostedMfaReceipt
import ch.forwardslash.android.auth.adoptHostedMfaCookies

/** Stores the cookies of a hosted MFA receipt in the WebView cookie jar for [origin]. */
fun adoptHostedMfaReceipt(
    receipt: HostedMfaReceipt,
    origin: String,
    complete: (HostedMfaAdoption) -> Unit,
) {
    // If the cookie manager can't be obtained, complete gets FAILED and nothing else runs.
    val manager = runCatching { CookieManager.getInstance() }.getOrElse {
        complete(HostedMfaAdoption.FAILED)
        return
    }
    adoptHostedMfaCookies(
        receipt = receipt,
        origin = origin,
        writeCookie = { cookie, callback ->
            manager.setCookie(origin, cookie) { stored -> callback(stored == true) }
        },
        flush = { manager.flush() },
        complete = complete,
    )
}
