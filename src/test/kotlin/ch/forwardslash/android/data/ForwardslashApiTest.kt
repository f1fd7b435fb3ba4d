/*
 * Exercises the API client's rules for sessions, keyed writes, paths and error text against the
 * local test server. setUp resets that server before each test and builds a fresh
 * SecureSessionStore on the Robolectric application, and the client reads and writes its session
 * cookie through that store. The tests cover a refused and then accepted sign-in, plus a logout on
 * the server that must clear the stored cookie. They also cover which Set-Cookie values the store
 * accepts, the replay ledger for keyed writes, path checks made before sending, and the mapping
 * from server error codes to shown text.
 */
package ch.forwardslash.android.data

import ch.forwardslash.android.BuildConfig
import ch.forwardslash.android.auth.SecureSessionStore
import ch.forwardslash.android.server.StandInServer
import ch.forwardslash.android.start.AndroidKeyStoreStandIn
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse.BodyHandlers
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The API client as the native build joins it: BuildConfig's origin, the secure store, the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ForwardslashApiTest {
    private lateinit var store: SecureSessionStore
    private lateinit var api: ForwardslashApi

    @Before fun setUp() {
        // This runs before the SecureSessionStore is created below, so the store is built with
        // AndroidKeyStoreStandIn already installed.
        AndroidKeyStoreStandIn.install()
        // reset() returns the shared server to its starting state, so sessions and records from
        // one test don't carry into the next.
        StandInServer.ensureStarted().reset()
        store = SecureSessionStore(RuntimeEnvironment.getApplication())
        api = ForwardslashApi(sessionStore = store)
    }

    @Test fun signInStoresTheCookieSessionAndA401ClearsIt() {
        val refused = api.login("plain@app.example", "wrong")
        assertEquals(401 to "UNAUTHENTICATED", refused.status to refused.errorCode)
        assertFalse(api.hasSession())

        assertTrue(api.login("plain@app.example", "plain-password-1").isSuccess)
        val me = api.currentUser()
        assertEquals("ws-plain", me.body!!.getJSONObject("data").getString("currentTenantId"))

        // The server forgets the session elsewhere; the next read answers 401 and the stored cookie goes.
        val cookie = store.readCookieHeader(BuildConfig.API_ORIGIN)!!
        // The session is ended on the server through a raw HttpClient that sends the stored Cookie
        // header. The API client is not used here, so its stored cookie stays in place until its
        // next call.
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI("${BuildConfig.API_ORIGIN}/api/auth/login"))
            .DELETE().header("Cookie", cookie).build(), BodyHandlers.ofString())
        // The client's next read gets 401, and after it both hasSession and the store's cookie are
        // expected to be cleared.
        assertEquals(401, api.currentUser().status)
        assertFalse(api.hasSession())
        assertNull(store.readCookieHeader(BuildConfig.API_ORIGIN))
    }

    @Test fun onlyAUsableSessionCookieIsStored() {
        val origin = BuildConfig.API_ORIGIN
        // Three cookies are refused: one with a name other than em_session, an em_session whose
        // value is the 5-character "short", and a valid 26-character em_session offered for
        // another origin.
        assertFalse(store.saveSessionCookie(listOf("other=abcdefghijklmnopqrstuvwxyz"), origin))
        assertFalse(store.saveSessionCookie(listOf("em_session=short; Path=/"), origin))
        assertFalse(store.saveSessionCookie(listOf("em_session=abcdefghijklmnopqrstuvwxyz"), "https://elsewhere.example"))
        // Only name=value is kept, so the Path, Secure and HttpOnly attributes are absent from the
        // header read back.
        assertTrue(store.saveSessionCookie(listOf("em_session=abcdefghijklmnopqrstuvwxyz; Path=/; Secure; HttpOnly"), origin))
        assertEquals("em_session=abcdefghijklmnopqrstuvwxyz", store.readCookieHeader(origin))
        // An empty value with Max-Age=0 still returns true, and it removes the stored cookie.
        assertTrue(store.saveSessionCookie(listOf("em_session=; Path=/; Max-Age=0"), origin))
        assertNull(store.readCookieHeader(origin))
    }

    @Test fun aFailedKeyedWriteIsReplayedWithItsKeyButTheKeyCannotCarryAnotherRequest() {
        val ledger = NativeKeyedReplayLedger()
        // Every request uses the same origin, method, path and key, and only the body differs
        // between them.
        fun keyed(body: String) = NativeKeyedRequest(BuildConfig.API_ORIGIN, "POST", "/api/tasks", "key-0123456789abcdef", body.toByteArray(), "application/json")
        var sent = 0
        // The second lambda is the send step and counts its runs in sent. The other lambdas return
        // a fixed true, a replayed entry's response, or a SESSION_CHANGED answer.
        fun send(body: String, status: Int) = dispatchNativeKeyedRequest(keyed(body), ledger, { true },
            { sent++; ApiResponse(status, null) }, { it.response() }, { ApiResponse(0, null, "SESSION_CHANGED") })

        // Trace: the 500 is not kept, so the same key and body are sent again and get 200, which
        // makes sent 2. A different body under that key is then answered 409
        // IDEMPOTENCY_KEY_REUSED without sending, so sent stays at 2.
        assertEquals(500, send("""{"text":"Call"}""", 500).status)
        assertEquals(200, send("""{"text":"Call"}""", 200).status)
        val reused = send("""{"text":"Other"}""", 200)
        assertEquals(409 to "IDEMPOTENCY_KEY_REUSED", reused.status to reused.errorCode)
        assertEquals(2, sent)
    }

    @Test fun pathsOutsideTheCanonicalApiAreRefusedBeforeSending() {
        // Each of these paths must fail the check: a versioned mobile route, a dot-dot segment, an
        // encoded slash and a backslash.
        listOf("/api/v1/mobile/emails", "/api/tasks/../auth/me", "/api/tasks/%2Fx", "/api\\tasks").forEach {
            assertTrue(it, runCatching { requireCanonicalApiPath(it) }.isFailure)
        }
        requireCanonicalApiPath("/api/tasks/t_1")
        // A record id that contains ../ is answered 400 INVALID_RECORD_ID.
        assertEquals(400 to "INVALID_RECORD_ID", api.getModuleRecord("Contacts", "../x").let { it.status to it.errorCode })
    }

    @Test fun errorTextComesFromTheEnvelopeOnlyWhenItIsSafe() {
        // For validation_error the server's own text is shown. A 503 maps to fixed text whatever
        // message came with it. RATE_LIMITED turns the last argument, 30, into "Try again in 30
        // seconds." even with status 200, and CHALLENGE_EXPIRED gets its own text despite status
        // 500.
        assertEquals("Enter a name.", safeApiErrorMessage("validation_error", 400, "Enter a name.", null))
        assertEquals("The service is temporarily unavailable. Try again shortly.", safeApiErrorMessage("boom", 503, "stack trace", null))
        assertEquals("Too many attempts. Wait, then try again. Try again in 30 seconds.", safeApiErrorMessage("RATE_LIMITED", 200, null, 30))
        assertEquals("The sign-in step expired. Start again.", safeApiErrorMessage("CHALLENGE_EXPIRED", 500, "x", null))
    }
}
