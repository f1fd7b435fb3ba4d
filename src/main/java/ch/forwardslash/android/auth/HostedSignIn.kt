/*
 * Turns the portal's sign-in traffic into screen decisions. startSignInRequest,
 * sessionProbeRequest and pageSignOutRequest build the requests. parseHostedAuthMessage checks
 * each raw message and turns it into a Ready or Result. startSignInOutcome maps a start Result
 * onto a SignInOutcome, using loginErrorMessage for refusal copy and retryAfterSeconds for the
 * wait on 429. Emails are normalised the same way in validation, in request building and in the
 * outcome fallback.
 */
package ch.forwardslash.android.auth

import java.time.Instant
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlin.math.ceil
import kotlin.math.max

import org.json.JSONObject

const val HOSTED_AUTH_BRIDGE = "fsNativeAuth"

/**
 * Anchored at both ends, so an id must be 8 to 64 letters, digits, underscores or hyphens with
 * nothing else around it.
 */
internal val BRIDGE_ID = Regex("^[A-Za-z0-9_-]{8,64}$")

/// Parse one bridge message. Anything malformed, from the wrong version, or too
/// large comes back as null.
fun parseHostedAuthMessage(raw: String?): HostedAuthMessage? {
    // Null or oversized input is dropped before any JSON parsing is tried.
    if (raw == null || raw.length > 256 * 1024) return null
    // Invalid JSON throws, and runCatching turns that throw into null.
    val obj = runCatching { JSONObject(raw) }.getOrNull() ?: return null
    // opt returns the raw parsed value, so a string "1" fails this equality check.
    if (obj.opt("v") != 1) return null
    return when (obj.optString("type")) {
        "ready" -> HostedAuthMessage.Ready(
            href = (obj.opt("href") as? String)?.takeIf { it.length <= 4096 },
        )
        "result" -> {
            val id = obj.opt("id") as? String ?: return null
            if (!BRIDGE_ID.matches(id)) return null
            // A fractional status is truncated by toInt before the range check, and 0 passes;
            // startSignInOutcome reads 0 as "no response".
            val status = (obj.opt("status") as? Number)?.toInt()
                ?.takeIf { it in 0..599 } ?: return null
            // The header text is kept raw here, capped at 64 characters; retryAfterSeconds
            // interprets it later.
            val retryAfter = (obj.opt("retryAfter") as? String)?.take(64)
            HostedAuthMessage.Result(
                HostedAuthResult(id, status, retryAfter, obj.optJSONObject("body")),
            )
        }
        else -> null
    }
}

/// The client-app tag: `android/` plus the version name, stripped to a safe
/// character set and bounded, or `0` when nothing is left.
fun hostedClientApp(versionName: String): String {
    // Unicode letters and digits pass the filter, so "1.4.2 (beta)" becomes "1.4.2beta" and the
    // result is "android/1.4.2beta".
    val safe = versionName.filter { it.isLetterOrDigit() || it in "._-" }.take(32)
    return "android/" + safe.ifEmpty { "0" }
}

fun normalizedSignInEmail(email: String): String = email.trim().lowercase()

/// Whether a Continue tap should go ahead, with the copy for the field it found
/// empty.
fun signInFieldError(email: String, password: String): String? = when {
    // The email is trimmed first, so whitespace alone counts as empty; the password is never
    // trimmed.
    normalizedSignInEmail(email).isEmpty() -> "Enter your email address."
    password.isEmpty() -> "Enter your password."
    else -> null
}

/// Build the request the sign-in screen sends for an email and password.
///
/// `sendLink` adds `send_link` to the request body.
fun startSignInRequest(
    id: String,
    email: String,
    password: String,
    sendLink: Boolean = false,
): HostedAuthRequest {
    val normalized = normalizedSignInEmail(email)
    // These checks throw IllegalArgumentException instead of returning an error. signInFieldError
    // only catches empty fields, so the length and control-character limits are enforced only
    // here.
    require(normalized.isNotEmpty() && normalized.length <= 320 &&
        normalized.none(Char::isISOControl))
    require(password.isNotEmpty() && password.length <= 4096)
    val body = JSONObject().put("email", normalized).put("password", password)
    if (sendLink) body.put("send_link", true)
    return HostedAuthRequest(id, "start", body, carriesCredentials = true)
}

/**
 * Unlike the start request, the probe and sign-out requests send no body and set carriesCredentials to false.
 */
fun sessionProbeRequest(id: String): HostedAuthRequest = HostedAuthRequest(
    id = id,
    op = "me",
    body = null,
    carriesCredentials = false,
)

fun pageSignOutRequest(id: String): HostedAuthRequest = HostedAuthRequest(
    id = id,
    op = "logout",
    body = null,
    carriesCredentials = false,
)

/// Map the reply to a start request onto what the sign-in screen does next.
fun startSignInOutcome(
    result: HostedAuthResult,
    email: String,
    now: Instant = Instant.now(),
): SignInOutcome {
    val normalized = normalizedSignInEmail(email)
    // Status 0 means no HTTP reply came back, so the screen gets the connection copy with no wait.
    if (result.status == 0) {
        return SignInOutcome.Refused(
            "We couldn’t reach portal.example. Check your connection and try again.",
            0,
        )
    }
    val body = result.body
    if (result.status !in 200..299) {
        // A missing or non-string code gives null, and the message then falls back to one chosen
        // by status.
        val code = body?.optJSONObject("error")?.opt("code") as? String
        return when (code) {
            "ACCOUNT_NOT_FOUND" -> SignInOutcome.AccountNotFound(normalized)
            "PASSWORD_NOT_SET" -> SignInOutcome.PasswordNotSet(normalized)
            else -> {
                var retryAfter = 0
                // Only a 429 reads the retry header. Any other failure keeps a wait of 0, so
                // ACCOUNT_LOCKED without 429 gets the generic locked copy.
                if (result.status == 429) {
                    retryAfter = retryAfterSeconds(result.retryAfter, now)
                }
                SignInOutcome.Refused(loginErrorMessage(result.status, code, retryAfter), retryAfter)
            }
        }
    }
    val data = body?.optJSONObject("data")
    // optString gives "" for a missing status, and a null data gives null; either way an
    // unrecognised 2xx ends in SignedIn.
    val status = data?.optString("status")
    // The challenge is treated as opaque and bounded.
    val challenge = (data?.opt("challenge") as? String)
        ?.takeIf { it.isNotEmpty() && it.length <= 2048 }
    return when {
        // status "mfa" or the mfaRequired flag; the details sit under data.mfa.
        status == "mfa" || data?.optBoolean("mfaRequired", false) == true ->
            if (challenge != null) {
                val auth = data?.optJSONObject("mfa")
                val methods = auth?.optJSONArray("methods")
                // Device MFA is offered only when the methods array holds the exact string
                // "device".
                val hasDevice = (0 until (methods?.length() ?: 0)).any { methods?.opt(it) == "device" }
                val requestId = (auth?.opt("deviceRequestId") as? String)
                    ?.takeIf { it.isNotEmpty() && it.length <= 256 }
                val matchNumber = (auth?.opt("matchNumber") as? Number)?.toInt()
                SignInOutcome.Mfa(
                    challenge,
                    device = if (hasDevice && requestId != null && matchNumber != null) {
                        DeviceMfa(requestId, matchNumber)
                    } else {
                        null
                    },
                )
            } else {
                // An MFA reply without a usable challenge cannot continue, so it becomes a
                // refusal.
                SignInOutcome.Refused("We couldn’t sign you in just now. Try again in a moment.", 0)
            }
        status == "mfa_enrol_required" || data?.optBoolean("mfaEnrolRequired", false) == true ->
            challenge?.let { SignInOutcome.EnrolRequired(it) }
                ?: SignInOutcome.Refused("We couldn’t sign you in just now. Try again in a moment.", 0)
        status == "check_email" ->
            SignInOutcome.CheckEmail(
                email = (data?.opt("email") as? String)
                    ?.takeIf { it.contains('@') && it.length <= 320 } ?: normalized,
                isNew = data?.optBoolean("isNew", false) == true,
                sent = data?.optBoolean("sent", false) == true,
            )
        else -> SignInOutcome.SignedIn(
            destination = safeNextPath(data?.opt("destination") as? String),
        )
    }
}

/**
 * The first matching branch wins, so ACCOUNT_LOCKED beats a 429 status. For a lock, 90 seconds
 * becomes ceil(1.5) = 2 minutes and 30 seconds becomes 1 minute.
 */
fun loginErrorMessage(status: Int, code: String?, waitSeconds: Int = 0): String = when {
    code == "ACCOUNT_LOCKED" ->
        if (waitSeconds > 0) {
            HostedAuthCopy.accountLockedFor(max(1, ceil(waitSeconds / 60.0).toInt()))
        } else {
            "Too many attempts. Wait a few minutes, or reset your password."
        }
    // Status and code are each enough on their own, so a 401 carrying RATE_LIMITED gets this copy,
    // not the password copy.
    status == 429 || code == "RATE_LIMITED" -> "Too many attempts. Wait a while before trying again."
    status == 401 || code == "UNAUTHENTICATED" -> "That password isn’t right. Try again, or reset your password."
    code == "WEAK_PASSWORD" -> "Choose a password of at least 8 characters."
    status == 404 || code == "NOT_FOUND" ->
        "New accounts can’t be created here. Ask your workspace owner for an invitation."
    status == 400 || code == "BAD_REQUEST" -> "Enter your email address and password."
    else -> "We couldn’t sign you in just now. Try again in a moment."
}

fun retryAfterSeconds(header: String?, now: Instant = Instant.now()): Int {
    val raw = header?.trim().orEmpty()
    // A numeric header is taken as seconds, and an empty one as 60. Any other text is read as an
    // RFC 1123 date minus now; a date 90.5 seconds ahead gives 90.5. An unparseable date also
    // gives 60.
    val seconds = raw.toDoubleOrNull() ?: if (raw.isEmpty()) 60.0 else runCatching {
        val retryAt = ZonedDateTime.parse(raw, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant()
        (retryAt.toEpochMilli() - now.toEpochMilli()) / 1000.0
    }.getOrDefault(60.0)
    if (!seconds.isFinite()) return 60
    // The value is rounded up and clamped to 1 second through one day, so "0" or a past date gives
    // 1 and 90.5 gives 91.
    return ceil(seconds).toInt().coerceIn(1, 24 * 60 * 60)
}
