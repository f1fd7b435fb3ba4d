/*
 * Holds an approved completion's origin, destination and cookie headers, and hands the cookies out
 * once, only for a matching origin.
 */
package ch.forwardslash.android.auth

class HostedMfaReceipt internal constructor(
    val origin: String,
    val destination: String?,
    private var cookies: List<String>?
) {
    internal fun takeCookies(expectedOrigin: String): List<String>? {
        if (origin != expectedOrigin) {
            return null
        }
        val value = cookies
        cookies = null
        return value
    }

    internal fun discard() {
        cookies = null
    }

    /**
     * Keeps the origin, destination and cookies out of string output.
     */
    override fun toString(): String = "HostedMfaReceipt(redacted)"
}
