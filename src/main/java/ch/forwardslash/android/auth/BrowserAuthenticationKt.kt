/*
 * Helpers for browser sign-in that read required JSON text, check token and identifier shapes,
 * match a stored paired credential for logout, and build account URLs only for the two allowed
 * origins.
 */
@file:JvmName("BrowserAuthenticationKt")

package ch.forwardslash.android.auth

import org.json.JSONObject

internal val BROWSER_ORIGINS = setOf("https://portal.example", "https://dev.portal.example", "https://app.example", "https://dev.app.example")

/**
 * Only a JSON string value passes: a missing key, a null or a number all throw the same generic
 * error.
 */
internal fun JSONObject.requiredText(key: String): String =
    (opt(key) as? String) ?: throw IllegalArgumentException("Invalid browser response")

/**
 * Returns the current credential only if it is valid for the observed origin and has the same
 * session, user and tenant, otherwise null.
 */
internal fun pairedLogoutCredential(
    observed: PairedCredential,
    current: PairedCredential?,
): PairedCredential? =
    current?.takeIf { it.valid(observed.origin) && it.sid == observed.sid &&
        it.userId == observed.userId && it.tenantId == observed.tenantId }

internal fun validToken(value: String): Boolean =
    value.length in 16..8192 && value.all { it in '0'..'9' || it in 'A'..'Z' || it in 'a'..'z' || it in "_.-" }

internal fun validIdentifier(value: String): Boolean =
    value.length in 1..300 && value.all { it in '0'..'9' || it in 'A'..'Z' || it in 'a'..'z' || it in "_-" }

internal fun browserAccountUrl(origin: String, provider: String? = null, create: Boolean = false): String {
    require(origin in BROWSER_ORIGINS)
    if (create) return "$origin/signin?intent=create&redirectTo=%2Fsettings%2Fapps"
    return provider?.let {
        require(it in setOf("google", "microsoft", "linkedin")) { "Unsupported browser sign-in method" }
        "$origin/api/auth/social/$it/start?returnTo=%2Fsettings%2Fapps"
    } ?: "$origin/settings/apps"
}
