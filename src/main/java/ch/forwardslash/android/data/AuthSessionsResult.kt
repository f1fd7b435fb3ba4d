/*
 * The outcome of session parsing: either the full validated list or a message for the user.
 */
package ch.forwardslash.android.data

sealed interface AuthSessionsResult {
    data class Ready(val sessions: List<AuthSessionActivity>) : AuthSessionsResult
    data class Failed(val message: String) : AuthSessionsResult
}
