/*
 * Turns API failure details into user-facing text, and reads a retry delay given either as whole
 * seconds or as an RFC 1123 date. safeApiErrorMessage picks fixed text by error code, falls back
 * to HTTP status, and prefers a short server message for 4xx replies. It may append a delay that
 * callers can obtain from retryAfterSeconds.
 */
@file:JvmName("ApiErrorMessageKt")

package ch.forwardslash.android.data

import java.time.Duration
import java.time.Instant
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

fun safeApiErrorMessage(
    code: String?,
    status: Int,
    serverMessage: String?,
    retryAfter: Long?,
): String {
    val normalizedCode = code?.lowercase()
    // The code is matched case-insensitively. A null or unknown code falls through to the status
    // checks, which run in order, so 401 and 429 win before the 500-and-above branch.
    val base = when (normalizedCode) {
        "validation_error", "bad_request" -> "Check the fields and try again."
        "not_found" -> "This record could not be found. Refresh and try again."
        "conflict" -> "This record changed. Refresh and try again."
        "unauthenticated" -> "Your sign-in could not be verified. Check your details and try again."
        "account_locked" -> "This account is temporarily locked. Try again later."
        "rate_limited" -> "Too many attempts. Wait, then try again."
        "auth_unavailable" -> "Sign-in is temporarily unavailable. Try again shortly."
        "forbidden" -> "This account does not have access to this workspace."
        "challenge_expired" -> "The sign-in step expired. Start again."
        else -> when {
            status == 0 -> "Could not connect. Check your connection and try again."
            status == 401 -> "Your session expired. Sign in again."
            status == 429 -> "Too many requests. Wait, then try again."
            status >= 500 -> "The service is temporarily unavailable. Try again shortly."
            else -> "The request could not be completed. Try again."
        }
    }
    val serverSafe = serverMessage
        ?.trim()
        ?.takeIf { status in 400..499 && it.length in 1..600 && it.none(Char::isISOControl) }
    val msg = serverSafe ?: base
    // The hint is added even when the server text was used. For example, status 429 with
    // retryAfter 30 ends with "Try again in 30 seconds."
    val shouldAppendRetry = retryAfter != null &&
        (status == 429 || normalizedCode in setOf("account_locked", "rate_limited"))
    return if (shouldAppendRetry) "$msg Try again in $retryAfter seconds." else msg
}

fun retryAfterSeconds(
    value: String?,
    now: Instant = Instant.now(),
): Long? {
    val normalized = value?.trim()?.takeIf(String::isNotEmpty) ?: return null
    // Plain integers count as seconds. A negative integer returns null without trying the date
    // form.
    normalized.toLongOrNull()?.let { return it.takeIf { delay -> delay >= 0L } }
    // Past dates clamp to 0, and text that parses as neither form yields null.
    return runCatching {
        Duration.between(
            now,
            ZonedDateTime.parse(normalized, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant(),
        ).seconds.coerceAtLeast(0L)
    }.getOrNull()
}
