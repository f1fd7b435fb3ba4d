/*
 * Sends HTTPS requests to the configured origin and turns each reply into an ApiResponse, keeping
 * every session change tied to the request's session scope. dispatchSend chooses the path. Without
 * a body check it goes through sendConnection, which forwards with a null check. With one it calls
 * sendConnectionWithBodyAdmission directly. That method builds the connection and sends through
 * dispatchNativeBoardAttachmentHttp. It may vet a 200 body, then applies session headers directly
 * or through a late commit handed to responseEligibility, and finally parses the body. At several
 * points a failed gate or check yields staleSessionResponse instead, and every exit disconnects
 * the connection.
 */
package ch.forwardslash.android.data

import ch.forwardslash.android.auth.SecureSessionStore
import ch.forwardslash.android.auth.SessionRequestGate
import ch.forwardslash.android.auth.SessionRequestScope
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

/**
 * The origin has each path appended with no separator added, so callers pass paths that already
 * begin with the slash.
 */
class ForwardslashApi(
    private val sessionStore: SecureSessionStore,
    private val sessionGate: SessionRequestGate,
    private val origin: String = "https://service.example",
) {
    /**
     * Both branches end in sendConnectionWithBodyAdmission with identical arguments, so the only
     * difference is whether responseBodyEligibility reaches it.
     */
    private fun dispatchSend(
        responseBodyEligibility: ((ApiResponse) -> Boolean)?,
        method: String,
        path: String,
        payload: ByteArray?,
        contentType: String?,
        saveSession: Boolean,
        idempotencyKey: String?,
        sessionScope: SessionRequestScope,
        requestCookie: String?,
        ifUnmodifiedSince: String?,
        clientMutationId: String?,
        isCurrent: () -> Boolean,
        onWillSend: () -> Boolean,
        responseEligibility: NativeTeamChatResponseEligibility?,
    ): ApiResponse = if (responseBodyEligibility == null) {
        sendConnection(
            method,
            path,
            payload,
            contentType,
            saveSession,
            idempotencyKey,
            sessionScope,
            requestCookie,
            ifUnmodifiedSince,
            clientMutationId,
            isCurrent,
            onWillSend,
            responseEligibility,
        )
    } else {
        sendConnectionWithBodyAdmission(
            method,
            path,
            payload,
            contentType,
            saveSession,
            idempotencyKey,
            sessionScope,
            requestCookie,
            ifUnmodifiedSince,
            clientMutationId,
            isCurrent,
            onWillSend,
            responseEligibility,
            responseBodyEligibility,
        )
    }

    /**
     * Sends the request without checking the response body before the session headers are applied.
     */
    private fun sendConnection(
        method: String,
        path: String,
        payload: ByteArray?,
        contentType: String?,
        saveSession: Boolean,
        idempotencyKey: String?,
        sessionScope: SessionRequestScope,
        requestCookie: String?,
        ifUnmodifiedSince: String?,
        clientMutationId: String?,
        isCurrent: () -> Boolean = { true },
        onWillSend: () -> Boolean = { true },
        responseEligibility: NativeTeamChatResponseEligibility? = null,
    ): ApiResponse = sendConnectionWithBodyAdmission(
        method,
        path,
        payload,
        contentType,
        saveSession,
        idempotencyKey,
        sessionScope,
        requestCookie,
        ifUnmodifiedSince,
        clientMutationId,
        isCurrent,
        onWillSend,
        responseEligibility,
        responseBodyEligibility = null,
    )

    private fun sendConnectionWithBodyAdmission(
        method: String,
        path: String,
        payload: ByteArray?,
        contentType: String?,
        saveSession: Boolean,
        idempotencyKey: String?,
        sessionScope: SessionRequestScope,
        requestCookie: String?,
        ifUnmodifiedSince: String?,
        clientMutationId: String?,
        isCurrent: () -> Boolean,
        onWillSend: () -> Boolean,
        responseEligibility: NativeTeamChatResponseEligibility?,
        responseBodyEligibility: ((ApiResponse) -> Boolean)?,
    ): ApiResponse {
        // An origin that does not open an HttpsURLConnection makes this cast throw before the try
        // block, so there is no connection to disconnect on that failure.
        val conn = (URL("$origin$path").openConnection() as HttpsURLConnection).apply {
            requestMethod = method
            // Both timeouts are in milliseconds: 12 seconds to connect and 20 seconds per read.
            connectTimeout = 12_000
            readTimeout = 20_000
            // A 3xx reply comes back as its own status rather than being followed to another
            // location with these headers.
            instanceFollowRedirects = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Cache-Control", "no-store")
            setRequestProperty("X-Client-App", "android/0.2.5")
            if (requestCookie != null) {
                // Paired and key credentials are sent as a bearer token; anything else is a cookie.
                if (requestCookie.startsWith("paired:") || requestCookie.startsWith("key:")) {
                    // substringAfter takes everything after the first colon, so "key:ab:cd" is
                    // sent as "Bearer ab:cd".
                    setRequestProperty("Authorization", "Bearer ${requestCookie.substringAfter(':')}")
                } else {
                    setRequestProperty("Cookie", requestCookie)
                }
            }
            if (idempotencyKey != null) setRequestProperty("Idempotency-Key", idempotencyKey)
            if (clientMutationId != null) setRequestProperty("X-Mutation-ID", clientMutationId)
            if (ifUnmodifiedSince != null) setRequestProperty("If-Unmodified-Since", ifUnmodifiedSince)
            if (payload != null) {
                // doOutput must be set before connecting so the payload can be written to
                // outputStream inside the send lambda.
                doOutput = true
                setRequestProperty("Content-Type", contentType)
            }
        }
        try {
            // The first lambda rechecks isCurrent and the gate for sessionScope. The third writes
            // the payload and reads responseCode, which performs the exchange. A null result from
            // the dispatcher is turned into a stale-session response.
            val status = dispatchNativeBoardAttachmentHttp(
                { isCurrent() && sessionGate.applyIfCurrent(sessionScope) {} },
                onWillSend,
                {
                    if (payload != null) conn.outputStream.use { it.write(payload) }
                    conn.responseCode
                },
                { null },
            ) ?: return staleSessionResponse().also { conn.disconnect() }
            // Collects all Set-Cookie values regardless of header case. The status line's null key
            // simply fails the match.
            val responseCookies = conn.headerFields.entries
                .filter { it.key.equals("Set-Cookie", ignoreCase = true) }
                .flatMap { it.value.orEmpty() }
            var earlyBody: String? = null
            var earlyJson: JSONObject? = null
            // The body is read and checked before the session headers are applied.
            if (responseBodyEligibility != null && status == 200) {
                val stream = if (status in 200..299) conn.inputStream else conn.errorStream
                earlyBody = stream?.let { input ->
                    input.bufferedReader(Charsets.UTF_8).use { reader -> reader.readText() }
                }.orEmpty()
                // A blank or non-JSON body leaves earlyJson null while earlyBody keeps the raw
                // text, so the check still sees it.
                earlyJson = earlyBody.takeIf { it.isNotBlank() }
                    ?.let { raw -> runCatching { JSONObject(raw) }.getOrNull() }
                // A rejected body returns before any session header is applied, so a refused
                // response changes no session state.
                if (!responseBodyEligibility(ApiResponse(status, earlyJson, rawBody = earlyBody))) {
                    return staleSessionResponse().also { conn.disconnect() }
                }
            }
            // Without responseEligibility the headers are applied at once. A null result reaches
            // the elvis below and returns a stale-session response.
            val headerSession = if (responseEligibility == null) {
                applySessionHeaders(
                    method,
                    path,
                    status,
                    responseCookies,
                    sessionScope,
                    requestCookie,
                    conn.getHeaderField("x-session-token"),
                )
            } else {
                var applied = false
                var committedHeaderSession: SessionHeaders? = null
                // The applied flag makes lateCommit run applySessionHeaders at most once, and any
                // later call returns null. The result is kept in committedHeaderSession so this
                // method can use it after commit returns. The publication reports whether the
                // scope changed and carries a gate check for the new scope.
                val lateCommit: () -> NativeTeamChatResponsePublication? = lateCommit@{
                    if (applied) return@lateCommit null
                    applied = true
                    val result = applySessionHeaders(
                        method,
                        path,
                        status,
                        responseCookies,
                        sessionScope,
                        requestCookie,
                        conn.getHeaderField("x-session-token"),
                    )
                        ?: return@lateCommit null
                    committedHeaderSession = result
                    NativeTeamChatResponsePublication(
                        result.scope != sessionScope,
                        { sessionGate.applyIfCurrent(result.scope) {} },
                    )
                }
                // If commit returns true but lateCommit never ran or failed,
                // committedHeaderSession is still null and the elvis below returns a stale-session
                // response.
                if (responseEligibility.commit(status, lateCommit)) {
                    committedHeaderSession
                } else {
                    return staleSessionResponse().also { conn.disconnect() }
                }
            } ?: return staleSessionResponse().also { conn.disconnect() }
            val updated = headerSession.updated
            val appliedSessionScope = headerSession.scope
            // Reuses the body read during the early check, because the stream cannot be read
            // twice.
            val raw = earlyBody ?: run {
                val stream = if (status in 200..299) conn.inputStream else conn.errorStream
                stream?.let { input -> input.bufferedReader(Charsets.UTF_8).use { it.readText() } }.orEmpty()
            }
            val json = earlyJson ?: raw.takeIf { it.isNotBlank() }
                ?.let { runCatching { JSONObject(it) }.getOrNull() }
            val retryAfter = retryAfterSeconds(conn.getHeaderField("Retry-After"))
            // The gate is checked again for the scope left by header application, because reading
            // the body can take up to the read timeout. If the scope is no longer current, the
            // whole response is discarded.
            if (!sessionGate.applyIfCurrent(appliedSessionScope) {}) {
                return staleSessionResponse().also { conn.disconnect() }
            }

            // This branch handles a successful session-saving call only: 2xx status, saveSession
            // set and an "ok" flag of true.
            if (saveSession && status in 200..299 && json?.optBoolean("ok") == true) {
                val data = json.optJSONObject("data")
                // A reply that asks for MFA is returned as is, without the stored-credential check
                // below.
                if (data?.optBoolean("mfaRequired") == true) {
                    return ApiResponse(status, json, rawBody = raw).also { conn.disconnect() }
                }
                // If the headers brought no update or the store holds no credential, the server's
                // success is replaced by a local 500 with the SESSION_NOT_STORED code.
                if (!updated || !sessionStore.hasStoredCredential()) {
                    // Sign-in succeeded on the server, but the session could not be stored here.
                    return ApiResponse(
                        500,
                        null,
                        "SESSION_NOT_STORED",
                        "Sign-in succeeded, but this device could not save the secure session. Try again.",
                    ).also { conn.disconnect() }
                }
                return ApiResponse(status, json, rawBody = raw).also { conn.disconnect() }
            }

            val envelopeError = json?.optJSONObject("error")
            // A blank error code becomes null rather than an empty string.
            val code = envelopeError?.optString("code")?.takeIf { it.isNotBlank() }
            // A message is built for any non-2xx status or any error envelope. For example, a 200
            // carrying an error object still gets one, and a bare 404 gets one from the status
            // alone.
            val message = if (status !in 200..299 || envelopeError != null) {
                safeApiErrorMessage(
                    envelopeError?.optString("code"),
                    status,
                    envelopeError?.optString("message"),
                    retryAfter,
                )
            } else {
                null
            }
            return ApiResponse(status, json, code, message, retryAfter, raw).also { conn.disconnect() }
        } catch (failure: Throwable) {
            conn.disconnect()
            throw failure
        }
    }

}
