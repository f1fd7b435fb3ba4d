/*
 * Turns one response's Set-Cookie headers into a Save, Clear or Keep decision for em_session. It
 * picks the last matching header, reads its attributes, checks the clearing rules, then
 * length-checks the name=value pair.
 */
@file:JvmName("SessionCookieUpdateKt")

package ch.forwardslash.android.auth

import java.time.Instant
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

/**
 * Extracts the authoritative `em_session` update from one response's `Set-Cookie`
 * headers. The last `em_session` header wins; Max-Age takes precedence over Expires,
 * and a cleared value clears even if other attributes remain well-formed. An unparsable
 * Expires is ignored, and control characters keep the current session.
 */
fun sessionCookieUpdate(
    headers: List<String>,
    now: Instant = Instant.now(),
): SessionCookieUpdate {
    // Only the first segment is tested, so em_session= inside an attribute never selects a header.
    val cookieHeader = headers.lastOrNull {
        it.substringBefore(';').trim().startsWith("em_session=")
    } ?: return SessionCookieUpdate.Keep

    if (cookieHeader.any { it.isISOControl() }) return SessionCookieUpdate.Keep

    val parts = cookieHeader.split(';').map { it.trim() }
    val cookie = parts.first()
    // Names are lowercased and a repeated attribute keeps its last value. A bare flag such as
    // Secure maps to an empty string.
    val attrs = parts.drop(1).associate {
        it.substringBefore('=').lowercase() to it.substringAfter('=', "")
    }
    val maxAge = attrs["max-age"]?.toLongOrNull()
    val expires = attrs["expires"]?.let {
        runCatching { ZonedDateTime.parse(it, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant() }
            .getOrNull()
    }

    // An unparsable Max-Age becomes null and leaves Expires to decide. For example, Max-Age=0
    // clears even with a future Expires.
    val clearsSession = cookie == "em_session=" ||
        maxAge?.let { it <= 0L } == true ||
        (maxAge == null && expires?.let { !it.isAfter(now) } == true)
    if (clearsSession) return SessionCookieUpdate.Clear

    // Values outside this length bound are not treated as tokens.
    return if (cookie.length in 24..8192) SessionCookieUpdate.Save(cookie) else SessionCookieUpdate.Keep
}
