/*
 * Exercises StandInServer over TLS through java.net.http. It covers password and TOTP sign-in, an
 * expired challenge, workspace switching and logout, idempotency-key replay, and the browser
 * hand-off through BrowserAuthClient. The server field starts the shared server and resets it for
 * each test instance, so every test begins from the seeded users. call builds each request with
 * JSON Accept and client headers plus an optional cookie, bearer and key, and wraps the answer in
 * Reply. login and mfa are thin wrappers over call for the two sign-in endpoints.
 */
package ch.forwardslash.android.server

import ch.forwardslash.android.auth.BrowserAuthClient
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpRequest.BodyPublishers
import java.net.http.HttpResponse.BodyHandlers
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The stand-in over real TLS, reached by host name through stubs/hosts and stubs/server/truststore.p12. */
class StandInServerTest {
    /**
     * JUnit builds one instance per test, so reset runs before each test and no session or key
     * carries over from another.
     */
    private val server = StandInServer.ensureStarted().also { it.reset() }
    private val http = HttpClient.newHttpClient()

    /**
     * Reply keeps the status, the parsed body, the last Set-Cookie header and the x-session-token
     * header. data and code throw if the body lacks that object, so a test reads only the one its
     * reply should carry.
     */
    private class Reply(val status: Int, val json: JSONObject, val setCookie: String?, val token: String?) {
        val data: JSONObject get() = json.getJSONObject("data")
        val code: String get() = json.getJSONObject("error").getString("code")
        // Only the name=value part before the first ';' is kept, ready to send back as a Cookie
        // header: "em_session=abc; Path=/" becomes "em_session=abc".
        val cookie: String? get() = setCookie?.substringBefore(';')
    }

    private fun call(method: String, path: String, body: JSONObject? = null, cookie: String? = null,
        bearer: String? = null, key: String? = null, host: String = "app.example"): Reply {
        val request = HttpRequest.newBuilder(URI("https://$host$path"))
            .method(method, body?.let { BodyPublishers.ofString(it.toString()) } ?: BodyPublishers.noBody())
            .header("Accept", "application/json").header("X-Client-App", "android/0.2.5").apply {
                cookie?.let { header("Cookie", it) }
                bearer?.let { header("Authorization", "Bearer $it") }
                key?.let { header("Idempotency-Key", it) }
            }.build()
        val reply = http.send(request, BodyHandlers.ofString())
        // Every reply body is parsed as a JSON object. When several Set-Cookie headers arrive, the
        // last one is kept.
        return Reply(reply.statusCode(), JSONObject(reply.body()),
            reply.headers().allValues("set-cookie").lastOrNull(), reply.headers().firstValue("x-session-token").orElse(null))
    }

    /**
     * The host defaults to app.example; one test signs in through portal.example instead.
     */
    private fun login(email: String, password: String, host: String = "app.example") =
        call("POST", "/api/auth/login", JSONObject().put("email", email).put("password", password), host = host)

    private fun mfa(challenge: String, code: String) =
        call("POST", "/api/auth/login/mfa", JSONObject().put("challenge", challenge).put("code", code))

    @Test fun passwordLoginSetsTheSessionCookie() {
        assertEquals("UNAUTHENTICATED", login("plain@app.example", "wrong").code)
        val signedIn = login("plain@app.example", "plain-password-1", host = "portal.example")
        assertEquals(true, signedIn.json.get("ok"))
        // The session value must be at least 13 word or dash characters, and the cookie must carry
        // Path, Max-Age, Secure, HttpOnly and SameSite=Lax in that order.
        assertTrue(signedIn.setCookie!!.matches(Regex("em_session=[\\w-]{13,}; Path=/; Max-Age=\\d+; Secure; HttpOnly; SameSite=Lax")))
        val me = call("GET", "/api/auth/me", cookie = signedIn.cookie).data
        assertEquals("ws-plain", me.getString("currentTenantId"))
        assertEquals(true, me.getJSONArray("memberships").getJSONObject(0).get("active"))
    }

    @Test fun mfaRefusesAWrongCodeThenSignsInWithTheRightOne() {
        val step = login("mfa@app.example", "mfa-password-1")
        assertTrue(step.data.getBoolean("mfaRequired"))
        // For an MFA account the first step returns a challenge and sets no session cookie.
        assertNull(step.setCookie)
        val right = server.totp("mfa@app.example")
        // Adding one modulo 1 000 000 always gives a different six-digit code: 123456 becomes
        // 123457, and 999999 wraps to 000000.
        val wrong = mfa(step.data.getString("challenge"), "%06d".format((right.toInt() + 1) % 1_000_000))
        assertEquals(401 to "UNAUTHENTICATED", wrong.status to wrong.code)
        val done = mfa(step.data.getString("challenge"), right)
        assertEquals("loggedIn", done.data.getString("status"))
        assertEquals(200, call("GET", "/api/auth/me", cookie = done.cookie).status)
    }

    @Test fun anExpiredChallengeMustStartAgain() {
        val step = login("mfa@app.example", "mfa-password-1")
        // The server clock moves 301 seconds past the challenge, so even the correct current code
        // is refused as expired.
        server.advance(301)
        val late = mfa(step.data.getString("challenge"), server.totp("mfa@app.example"))
        assertEquals(401 to "CHALLENGE_EXPIRED", late.status to late.code)
    }

    @Test fun switchWorkspaceThenLogOut() {
        val cookie = login("two@app.example", "two-password-1").cookie
        // The switch to ws-plain is refused with 403, while the switch to ws-beta takes effect.
        assertEquals(403, call("POST", "/api/auth/switch_tenant", JSONObject().put("tenantId", "ws-plain"), cookie).status)
        call("POST", "/api/auth/switch_tenant", JSONObject().put("tenantId", "ws-beta"), cookie)
        assertEquals("ws-beta", call("GET", "/api/auth/me", cookie = cookie).data.getString("currentTenantId"))
        // Logout clears the cookie with an empty value and Max-Age=0, and the old cookie is
        // refused afterwards with 401.
        assertTrue(call("DELETE", "/api/auth/login", cookie = cookie).setCookie!!.startsWith("em_session=; Path=/; Max-Age=0"))
        assertEquals(401, call("GET", "/api/auth/me", cookie = cookie).status)
    }

    @Test fun anIdempotencyKeyReplaysItsFirstReplyAndRefusesAnotherBody() {
        val cookie = login("plain@app.example", "plain-password-1").cookie
        // A fixed key, so the third call can repeat it exactly.
        val key = "4f1c1f55-7c1e-4a55-9d7e-0c1b2a3d4e5f"
        val first = call("PATCH", "/api/auth/me", JSONObject().put("name", "Pat"), cookie, key = key)
        // This unkeyed write changes the name in between. The keyed repeat still returns the first
        // reply unchanged, and the same key with a different body gets 422.
        call("PATCH", "/api/auth/me", JSONObject().put("name", "Other"), cookie)
        assertEquals(first.json.toString(), call("PATCH", "/api/auth/me", JSONObject().put("name", "Pat"), cookie, key = key).json.toString())
        assertEquals(422, call("PATCH", "/api/auth/me", JSONObject().put("name", "Pal"), cookie, key = key).status)
    }

    @Test fun browserHandOffPairsThroughTheAppsClient() {
        val client = BrowserAuthClient("https://portal.example")
        val pending = client.start("two@app.example")
        assertEquals("pending", client.poll(pending).getString("status"))
        // The server approves the pending request by its match value for ws-beta, so the next poll
        // carries a handoff code.
        server.approve(pending.match, tenantId = "ws-beta")
        val paired = client.redeem(client.poll(pending).getString("handoff_code"))
        assertEquals("ws-beta", paired.tenantId)
        // After rotation, the second element of the pair that request returns serves as the new
        // bearer token, and that token is accepted.
        server.rotate(paired.sid)
        val rotated = client.request("GET", "/api/auth/me", bearer = paired.token).second!!
        assertEquals(200, call("GET", "/api/auth/me", bearer = rotated).status)
        // Revoking the pairing with the rotated token ends the session, so the token is refused
        // afterwards.
        client.revoke(paired.copy(token = rotated))
        assertEquals(401, call("GET", "/api/auth/me", bearer = rotated).status)
    }
}
