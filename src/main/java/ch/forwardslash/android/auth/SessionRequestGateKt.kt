/*
 * True only for POSTs to the three listed auth paths or a DELETE to the login path.
 */
@file:JvmName("SessionRequestGateKt")

package ch.forwardslash.android.auth

fun isIdentitySessionRequest(method: String, path: String): Boolean =
    when (method) {
        "POST" -> path in
            setOf("/api/auth/login", "/api/auth/login/mfa", "/api/auth/switch_tenant")
        "DELETE" -> path == "/api/auth/login"
        else -> false
    }
