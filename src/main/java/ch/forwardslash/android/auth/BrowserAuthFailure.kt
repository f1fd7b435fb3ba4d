/*
 * Carries a failed auth call's HTTP status and retry delay, with a user-facing message picked by
 * status.
 */
package ch.forwardslash.android.auth

internal class BrowserAuthFailure(
    val status: Int,
    val retrySeconds: Long = 2,
) : Exception(
    when (status) {
        403 -> "This account or plan cannot approve this app."
        429 -> "Too many attempts. Wait before trying again."
        else -> "Browser sign-in could not be confirmed. Start a fresh request."
    },
)
