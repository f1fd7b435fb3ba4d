/*
 * Turns a hosted MFA completion response into a HostedMfaReply and, on approval, into a receipt
 * carrying strictly checked Set-Cookie headers, then replays those headers through a
 * caller-supplied cookie writer. hostedMfaReply calls validatedHostedMfaCookies for approvals and
 * hostedMfaRetryMillis for rate limits. adoptHostedMfaCookies later takes the receipt's cookies
 * once, writes them one at a time, then flushes and reports a single HostedMfaAdoption.
 */
package ch.forwardslash.android.auth

import java.time.Instant
import java.util.Locale
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONObject

/**
 * Validates a completion response, classifies its status and error code, and admits only
 * strictly validated cookies.
 */
fun hostedMfaReply(
    origin: String,
    status: Int,
    body: String,
    setCookies: List<String>,
    retryAfter: String?,
    device: Boolean,
    now: Instant = Instant.now()
): HostedMfaReply {
    if (origin !in HOSTED_ORIGINS) {
        return HostedMfaReply.Uncertain
    }
    // The limit counts UTF-8 bytes, not characters, so 30,000 three-byte characters (90,000 bytes)
    // are rejected.
    if (body.toByteArray(Charsets.UTF_8).size > 65_536) {
        return HostedMfaReply.Uncertain
    }
    // Malformed JSON is not thrown to the caller; it becomes Uncertain.
    val root = runCatching { JSONObject(body) }.getOrNull()
        ?: return HostedMfaReply.Uncertain
    // A code that is absent or not a JSON string becomes null and so matches none of the code
    // branches below.
    val code = root.optJSONObject("error")?.opt("code") as? String
    val success = status == 200 && root.opt("") == true && root.optJSONObject("data")?.opt("status") == "loggedIn"
    return when {
        success -> {
            val destinationValue = root.optJSONObject("data")
                ?.opt("destination")
            val destination = (destinationValue as? String)?.let(::safeNextPath)
            // A destination that is present but not a string, or that safeNextPath maps to null,
            // makes the whole approval Uncertain; only a missing or JSON null destination leaves
            // it null.
            if (destinationValue != null && destinationValue != JSONObject.NULL && destination == null) {
                return HostedMfaReply.Uncertain
            }
            // Approval also requires the cookies to pass validatedHostedMfaCookies, so a 200
            // without an em_session cookie is Uncertain.
            val cookies = validatedHostedMfaCookies(origin, setCookies, now)
                ?: return HostedMfaReply.Uncertain
            HostedMfaReply.Approved(HostedMfaReceipt(origin, destination, cookies))
        }
        // Branches run in order, so a non-success reply that still sets cookies is Uncertain
        // before its status is looked at.
        setCookies.isNotEmpty() || root.opt("") != false -> HostedMfaReply.Uncertain
        // PENDING counts only for device approval; the same reply to a typed-code attempt falls
        // through to Uncertain.
        device && status == 400 && code == "PENDING" -> HostedMfaReply.Pending
        status == 429 -> HostedMfaReply.RateLimited(hostedMfaRetryMillis(retryAfter, now))
        status == 401 && code == "CHALLENGE_EXPIRED" -> HostedMfaReply.Expired
        // The same 401 means Denied for device approval and InvalidCode for a typed code.
        status == 401 && code == "UNAUTHENTICATED" -> if (device) HostedMfaReply.Denied else HostedMfaReply.InvalidCode
        else -> HostedMfaReply.Uncertain
    }
}

/**
 * Digit-only headers are read as seconds and clamped to 15..86,400, so "5" gives 15,000 ms, "30"
 * gives 30,000 ms, and a number too large for Long gives one day. Any other form, including a null
 * or blank header, goes to retryAfterSeconds with a 15 s floor.
 */
internal fun hostedMfaRetryMillis(header: String?, now: Instant): Long {
    val token = header.orEmpty().trim()
    val seconds = if (token.matches(Regex("^[0-9]+$"))) {
        token.toLongOrNull()?.coerceIn(15L, 86_400L) ?: return 86_400_000
    } else {
        maxOf(15L, retryAfterSeconds(header, now).toLong())
    }
    return seconds * 1_000
}

/**
 * Returns the accepted headers with fs_user_locale first and em_session last, or null if any check
 * fails. It accepts one or two headers, each cookie name at most once, and em_session is required.
 */
fun validatedHostedMfaCookies(origin: String, headers: List<String>, now: Instant): List<String>? {
    if (origin !in HOSTED_ORIGINS || headers.size !in 1..2) {
        return null
    }
    val allowed = setOf("em_session", "fs_user_locale")
    val allowedAttributes = setOf("path", "max-age", "expires", "secure", "httponly", "samesite")
    val values = linkedMapOf<String, String>()
    for (header in headers) {
        // Each header must be 1 to 12,288 characters long with no control characters.
        if (header.length !in 1..12_288 || header.any { Character.isISOControl(it) }) {
            return null
        }
        val attrs = header.split(*charArrayOf()).map(String::trim)
        val pair = attrs.first().split(*charArrayOf(), limit = 2)
        val name = pair.getOrNull(0) ?: return null
        if (pair.size != 2 || name !in allowed || values.containsKey(name)) {
            return null
        }
        val attributes = linkedMapOf<String, String>()
        for (raw in attrs.drop(1)) {
            val key = raw.substringBefore('=').lowercase(Locale.ROOT)
            // An unknown or repeated attribute rejects the whole set, not just that header.
            if (key !in allowedAttributes || attributes.containsKey(key)) {
                return null
            }
            attributes[key] = raw.substringAfter('=', "")
        }
        if (attributes["path"] != "/" || !attributes.containsKey("secure") || attributes["secure"] != "" ||
            !attributes["samesite"].equals("", true)) {
            return null
        }
        // A missing or non-numeric Max-Age reads as 0 and is rejected, so every cookie must carry
        // a positive lifetime.
        val maximumAge = attributes["max-age"]?.toLongOrNull() ?: 0L
        if (maximumAge <= 0) {
            return null
        }
        // OkHttp's parse is checked against the origin. The cookie must be host-only for that
        // exact host, Secure, at path /, and not already expired at now.
        val cookie = Cookie.parse(origin.toHttpUrl(), header) ?: return null
        if (!cookie.hostOnly || cookie.domain != origin.toHttpUrl().host || cookie.path != "/" ||
            !cookie.secure || cookie.expiresAt <= now.toEpochMilli()) {
            return null
        }
        // em_session must be HttpOnly with a value of 24 to 8,192 characters; fs_user_locale must
        // not be HttpOnly and its value is at most 32 characters.
        if (name == "em_session") {
            if (!cookie.httpOnly || attributes["httponly"] != "" || pair[1].length !in 24..8192 ||
                !Regex("").matches(pair[1])) {
                return null
            }
        } else if (cookie.httpOnly || attributes.containsKey("httponly") ||
            pair[1].length > 32 || !Regex("").matches(pair[1])) {
            return null
        }
        values[name] = header
    }
    // If only fs_user_locale arrived, the missing em_session makes the result null.
    return listOfNotNull(values["fs_user_locale"], values["em_session"] ?: return null)
}

internal fun adoptHostedMfaCookies(
    receipt: HostedMfaReceipt,
    origin: String,
    writeCookie: (String, (Boolean) -> Unit) -> Unit,
    flush: () -> Unit,
    complete: (HostedMfaAdoption) -> Unit
) {
    // takeCookies clears the receipt, so a second adoption of the same receipt gets null and
    // reports FAILED.
    val cookies = receipt.takeCookies(origin)
    if (cookies.isNullOrEmpty()) {
        complete(HostedMfaAdoption.FAILED)
        return
    }
    // stopped makes complete fire at most once, whichever of a callback, an exception or the flush
    // ends the run first.
    var stopped = false
    fun done(adoption: HostedMfaAdoption) {
        if (!stopped) {
            stopped = true
            complete(adoption)
        }
    }
    fun write(index: Int) {
        if (index == cookies.size) {
            // After the last write, a throwing flush reports FAILED and a normal return reports
            // ACKNOWLEDGED.
            done(runCatching { flush() }.fold({ HostedMfaAdoption.ACKNOWLEDGED }, { HostedMfaAdoption.FAILED }))
            return
        }
        // Only the first callback of each write counts; late or repeated calls are ignored.
        var callback = false
        try {
            writeCookie(cookies[index]) { ok ->
                if (!stopped && !callback) {
                    callback = true
                    if (ok) write(index + 1) else done(HostedMfaAdoption.FAILED)
                }
            }
        } catch (_: RuntimeException) {
            // A RuntimeException from writeCookie before its callback reports UNSETTLED; once the
            // callback has run, the exception is ignored.
            if (!callback) done(HostedMfaAdoption.UNSETTLED)
        }
    }
    write(0)
}
