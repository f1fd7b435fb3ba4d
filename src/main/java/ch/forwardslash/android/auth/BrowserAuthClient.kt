/*
 * Runs a browser handoff sign-in against one allowed origin. start posts an email hint and returns
 * a pending request, poll checks that request with its poll token, and redeem trades the user's
 * code for a paired credential. Every call goes through request, which only reaches /api/auth/
 * paths over HTTPS, raises BrowserAuthFailure on non-2xx and unwraps an ok/data envelope. revoke
 * deletes a credential's session and is also the cleanup step when redeem's follow-up check fails.
 */
package ch.forwardslash.android.auth

import java.io.ByteArrayOutputStream
import java.net.URL
import java.util.UUID
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

internal class BrowserAuthClient(private val origin: String) {
    /**
     * Construction throws IllegalArgumentException unless origin is in BROWSER_ORIGINS, so every
     * URL built later is rooted there.
     */
    init { require(origin in BROWSER_ORIGINS) }

    fun start(email: String): BrowserRequest {
        require(email.length <= 320 && email.contains('@') && email.none { it.isWhitespace() })
        val body = JSONObject()
            .put("client", CLIENT)
            .put("device_label", DEVICE_LABEL)
            .put("email_hint", email.lowercase())
        return BrowserRequest.parse(request("POST", "/api/auth/handoff/requests", body).first)
    }

    fun poll(pending: BrowserRequest): JSONObject =
        request("GET", "/api/auth/handoff/requests/${pending.id}", poll = pending.poll).first

    fun redeem(code: String): PairedCredential {
        // Accepts 6 to 32 ASCII letters, digits or hyphens, so AB12-CD34 passes and non-ASCII
        // digits fail.
        require(code.length in 6..32 && code.all { (it.isLetterOrDigit() && it.code < 128) || it == '-' })
        val credential = PairedCredential.parse(
            request(
                "POST",
                "/api/auth/handoff/redeem",
                JSONObject().put("client", CLIENT).put("device_name", DEVICE_LABEL).put("code", code),
            ).first,
            origin,
        )
        // The /me call checks the new credential with admits. It may also return an
        // x-session-token header, which replaces the redeemed token once validToken accepts it.
        try {
            val (me, returnedToken) = request("GET", "/api/auth/me", bearer = credential.token)
            require(credential.admits(me))
            return if (returnedToken == null) credential
            else { require(validToken(returnedToken)); credential.copy(token = returnedToken) }
        } catch (error: Exception) {
            // Best-effort revoke of the session that was just paired; a revoke failure is
            // swallowed so the caller sees the original error.
            runCatching { revoke(credential) }
            throw error
        }
    }

    fun revoke(value: PairedCredential) {
        require(value.valid(origin))
        request("DELETE", "/api/auth/sessions/${value.sid}", bearer = value.token, key = UUID.randomUUID().toString())
    }

    fun request(
        method: String,
        path: String,
        body: JSONObject? = null,
        poll: String? = null,
        bearer: String? = null,
        key: String? = null,
    ): Pair<JSONObject, String?> {
        require(path.startsWith("/api/auth/") && ".." !in path && '?' !in path)
        val connection = (URL(origin + path).openConnection() as HttpsURLConnection)
        try {
            connection.requestMethod = method
            // Redirects are not followed, so a 3xx status falls into the non-2xx failure branch.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 15_000
            connection.readTimeout = 20_000
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("X-Client-App", "android/1.0")
            poll?.let { connection.setRequestProperty("X-Poll-Token", it) }
            bearer?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            key?.let { connection.setRequestProperty("Idempotency-Key", it) }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val status = connection.responseCode
            // A DELETE answered with 401 or 404 is treated as an already revoked session.
            if (method == "DELETE" && status in setOf(401, 404)) return JSONObject() to null
            if (status !in 200..299) {
                // Retry-After is read as whole seconds and clamped to 2..120: 300 gives 120, and a
                // missing or non-numeric header gives 2.
                throw BrowserAuthFailure(status, connection.getHeaderField("Retry-After")?.toLongOrNull()?.coerceIn(2, 120) ?: 2)
            }
            val envelope = JSONObject(connection.inputStream.use { it.readBounded(64 * 1024) }.decodeToString())
            // A 2xx body without ok set to true is rejected here, and a missing data object
            // becomes an empty one.
            require(envelope.opt("ok") == true)
            return (envelope.optJSONObject("data") ?: JSONObject()) to connection.getHeaderField("x-session-token")
        } finally {
            connection.disconnect()
        }
    }

    private fun java.io.InputStream.readBounded(limit: Int): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        while (true) {
            val read = read(buffer)
            if (read < 0) break
            // Each chunk must fit in the space left, so a body over 64 KiB fails with
            // IllegalArgumentException before it is fully buffered.
            require(read <= limit - output.size())
            output.write(buffer, 0, read)
        }
        return output.toByteArray()
    }

    companion object { private const val CLIENT = "android"; private const val DEVICE_LABEL = "Example App" }
}
