/*
 * Names the three operation strings that HostedAuthRequest accepts as its op.
 */
package ch.forwardslash.android.auth

/**
 * The bridge's operations. Deliberately a closed set.
 */
object HostedAuthOp {
    const val START = "start"
    const val ME = "me"
    const val LOGOUT = "logout"
}
