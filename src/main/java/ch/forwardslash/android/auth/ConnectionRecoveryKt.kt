/*
 * Classifies the responses to a saved-connection check. savedConnectionDisposition maps a status
 * and error code to a disposition, checkedConnectionAdmission builds on that and may take
 * ownership, and retryableBrowserPoll picks which poll failures to retry.
 */
@file:JvmName("ConnectionRecoveryKt")

package ch.forwardslash.android.auth

import java.io.IOException

internal fun savedConnectionDisposition(status: Int, errorCode: String?): SavedConnectionDisposition = when {
    // A changed session marks the saved connection stale whatever the status.
    errorCode == "SESSION_CHANGED" -> SavedConnectionDisposition.STALE
    status in 200..299 -> SavedConnectionDisposition.VERIFIED
    // The 2xx branch runs first, so a rejecting error code only matters outside 2xx: 500 with
    // UNAUTHENTICATED gives SIGN_IN, but 200 with INVALID_IDENTITY gives VERIFIED.
    status == 401 || status == 403 || errorCode in setOf("INVALID_IDENTITY", "UNAUTHENTICATED") -> SavedConnectionDisposition.SIGN_IN
    else -> SavedConnectionDisposition.RETRY
}

/** Only transport failures and timeout, rate-limit or server statuses are retried. */
internal fun retryableBrowserPoll(error: Exception): Boolean = when (error) {
    is IOException -> true
    is BrowserAuthFailure -> error.status == 408 || error.status == 429 || error.status >= 500
    else -> false
}

/**
 * Map a checked response to an admission. [transferOwnership], when given, runs only if the
 * credentials were not rejected; if it declines, the result is [ConnectionAdmission.SUPERSEDED].
 */
internal fun checkedConnectionAdmission(
    status: Int,
    errorCode: String?,
    successful: Boolean,
    transferOwnership: (() -> Boolean)? = null,
): ConnectionAdmission {
    // A 2xx response that was not successful still requires signing in again.
    val disposition = if (status in 200..299 && !successful)
        SavedConnectionDisposition.SIGN_IN else savedConnectionDisposition(status, errorCode)
    if (disposition == SavedConnectionDisposition.SIGN_IN) return ConnectionAdmission.SIGN_IN
    // A transfer is tried only after rejection is ruled out, so STALE and RETRY dispositions also
    // need it to succeed, and they then give RETRY.
    if (transferOwnership != null && !transferOwnership()) return ConnectionAdmission.SUPERSEDED
    return if (disposition == SavedConnectionDisposition.VERIFIED) ConnectionAdmission.ADMITTED
    else ConnectionAdmission.RETRY
}
