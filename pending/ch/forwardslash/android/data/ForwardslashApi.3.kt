/*
 * Runs the app's sign-in flows against one server origin: browser sign-in is polled and its
 * approval code redeemed into a paired credential, a workspace key is checked against whoami
 * before it is stored, and the current user is fetched and checked against the stored identity.
 * Every step that reads or writes the session store or the current attempt runs inside
 * sessionGate.applyIfCurrent with the attempt's scope, and a false result is treated as
 * cancellation. A new attempt cancels the previous one and takes a fresh scope from invalidate.
 * finishBrowserSignIn or cancelBrowserSignIn then ends the attempt.
 */
package ch.forwardslash.android.data

import ch.forwardslash.android.auth.BrowserAuthClient
import ch.forwardslash.android.auth.BrowserAuthFailure
import ch.forwardslash.android.auth.BrowserRequest
import ch.forwardslash.android.auth.PairedCredential
import ch.forwardslash.android.auth.SecureSessionStore
import ch.forwardslash.android.auth.SessionRequestGate
import ch.forwardslash.android.auth.WorkspaceKeyCredential
import ch.forwardslash.android.auth.retryableBrowserPoll
import ch.forwardslash.android.auth.validToken
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * browserUsed and browserCancelled are supplied from outside, so attempt ids stay consumed or
 * refused for as long as those sets live, not just for this instance.
 */
internal class ForwardslashApi(
    private val sessionStore: SecureSessionStore,
    private val sessionGate: SessionRequestGate,
    private val origin: String,
    private val browserUsed: ConcurrentHashMap.KeySetView<String, Boolean>,
    private val browserCancelled: ConcurrentHashMap.KeySetView<String, Boolean>,
) {
    @Volatile
    private var browserAttempt: BrowserAttempt? = null

    /** Polls the pending browser sign-in at most every two seconds and reports its state. */
    internal fun pollBrowserSignIn(id: String): String {
        val expectedAttempt = browserAttempt?.takeIf { it.id == id } ?: return "cancelled"
        var approvedCode: String? = null
        var approvedRequest: BrowserRequest? = null
        if (!sessionGate.applyIfCurrent(expectedAttempt.scope) {
            if (browserAttempt !== expectedAttempt || expectedAttempt.adoptedSid != null) return@applyIfCurrent
            val request = expectedAttempt.request ?: return@applyIfCurrent
            // A redeeming attempt is skipped so a second poll cannot redeem the same approval
            // twice.
            if (!request.deadline.isAfter(Instant.now()) || expectedAttempt.redeeming) return@applyIfCurrent
            if (expectedAttempt.nextPoll > Instant.now()) return@applyIfCurrent
            expectedAttempt.nextPoll = Instant.now().plusSeconds(2)
            approvedRequest = request
        }) return "cancelled"
        // A credential was already adopted, for example by an earlier poll, so approval is
        // reported without polling again.
        if (expectedAttempt.adoptedSid != null) return "approved"
        val request = approvedRequest ?: return if (
            expectedAttempt.request?.deadline?.isAfter(Instant.now()) == true
        ) "pending" else "expired"
        val data = try {
            BrowserAuthClient(origin).poll(request)
        } catch (error: Exception) {
            if (retryableBrowserPoll(error)) {
                if (!sessionGate.applyIfCurrent(expectedAttempt.scope) {
                    check(browserAttempt === expectedAttempt)
                    // Backoff comes from the server's retrySeconds for a BrowserAuthFailure and is
                    // 2 seconds for other retryable errors.
                    expectedAttempt.nextPoll = Instant.now().plusSeconds(
                        when (error) {
                            is BrowserAuthFailure -> error.retrySeconds
                            else -> 2L
                        },
                    )
                }) {
                    throw IllegalStateException("Browser sign-in was cancelled.")
                }
                // Rate limiting (429) is shown as still pending, and other retryable failures as
                // "retrying".
                return if (error is BrowserAuthFailure && error.status == 429) "pending" else "retrying"
            }
            // Errors that are not retryable reach the caller unchanged.
            throw error
        }
        if (!sessionGate.applyIfCurrent(expectedAttempt.scope) {
            check(browserAttempt === expectedAttempt)
        }) {
            throw IllegalStateException("Browser sign-in was cancelled.")
        }
        return when (data.getString("status")) {
            "pending" -> "pending"
            "denied" -> "denied"
            "expired" -> "expired"
            "approved" -> {
                if (!sessionGate.applyIfCurrent(expectedAttempt.scope) {
                    check(!expectedAttempt.redeeming)
                    expectedAttempt.redeeming = true
                }) check(false)
                // Only a string handoff_code is accepted. A missing or non-string value throws.
                approvedCode = when (val handoffCode = data.opt("handoff_code")) {
                    is String -> handoffCode
                    else -> null
                } ?: throw IllegalArgumentException("Invalid handoff response")
                adoptBrowserCode(expectedAttempt, approvedCode)
                "approved"
            }
            else -> throw IllegalArgumentException("Invalid browser sign-in response")
        }
    }

    internal fun redeemBrowserCode(code: String, attemptId: String): String {
        // attemptId must be a UUID in the exact form UUID.toString prints, so uppercase or braced
        // forms fail; malformed text throws from fromString. The set is capped at 65,536 ids, and
        // add returning false refuses reuse. Because add runs before the cancelled check, a
        // cancelled id is still marked used.
        require(
            UUID.fromString(attemptId).toString() == attemptId &&
                browserUsed.size < 65_536 &&
                browserUsed.add(attemptId) &&
                attemptId !in browserCancelled,
        )
        // The old attempt is cancelled first, so anything it adopted is cleared before the new
        // scope exists.
        browserAttempt?.id?.let(::cancelBrowserSignIn)
        val scope = sessionGate.invalidate()
        val expectedAttempt = BrowserAttempt(
            id = attemptId,
            scope = scope,
            redeeming = true,
        )
        if (!sessionGate.applyIfCurrent(scope) {
            check(expectedAttempt.id !in browserCancelled)
            browserAttempt = expectedAttempt
        }) check(false)
        adoptBrowserCode(expectedAttempt, code.trim())
        return expectedAttempt.id
    }

    private fun adoptBrowserCode(expectedAttempt: BrowserAttempt, code: String) {
        // The same client redeems the code and, if needed, revokes the result.
        val browserClient = BrowserAuthClient(origin)
        // Redemption runs outside the gate. The gated block after it decides whether the
        // credential is kept.
        val credential = browserClient.redeem(code)
        var adopted = false
        try {
            if (!sessionGate.applyIfCurrent(expectedAttempt.scope) {
                check(browserAttempt === expectedAttempt)
                check(sessionStore.savePaired(credential, origin)) {
                    "The secure session could not be saved."
                }
                expectedAttempt.adoptedSid = credential.sid
                adopted = true
            }) {
                throw IllegalStateException("Browser sign-in was cancelled.")
            }
        } finally {
            if (!adopted) {
                // If the attempt was replaced, the scope went stale, or saving failed, the
                // server-side credential is revoked. runCatching stops a revoke failure from
                // hiding the original exception.
                runCatching { browserClient.revoke(credential) }
            }
        }
    }

    /** Saves a workspace key only after its server-assigned identity is verified. */
    internal fun connectWorkspaceKey(token: String, attemptId: String): String {
        require(
            validToken(token) &&
                UUID.fromString(attemptId).toString() == attemptId &&
                browserUsed.size < 65_536 &&
                browserUsed.add(attemptId) &&
                attemptId !in browserCancelled,
        )
        browserAttempt?.id?.let(::cancelBrowserSignIn)
        val scope = sessionGate.invalidate()
        val expectedAttempt = BrowserAttempt(id = attemptId, scope = scope)
        if (!sessionGate.applyIfCurrent(scope) {
            check(attemptId !in browserCancelled)
            browserAttempt = expectedAttempt
            // The stored session is cleared before the key is verified, so the previous credential
            // does not survive a key connection.
            sessionStore.clear()
        }) check(false)
        val response = BrowserAuthClient(origin)
            .request("GET", "/api/auth/whoami", token = token).first
        // The stored identity comes from the server's whoami response for this token, not from the
        // token alone.
        val workspaceCredential = WorkspaceKeyCredential.parse(token, response, origin)
        if (!sessionGate.applyIfCurrent(scope) {
            check(browserAttempt === expectedAttempt)
            check(sessionStore.saveWorkspaceKey(workspaceCredential, origin))
            // adoptedKey lets finish and cancel recognise this key in the store later.
            expectedAttempt.adoptedKey = token
        }) throw IllegalStateException("Key connection was cancelled.")
        return expectedAttempt.id
    }

    /** Confirms the adopted credential is still stored before forgetting the attempt. */
    internal fun finishBrowserSignIn(id: String): Boolean {
        val expectedAttempt = browserAttempt ?: return false
        if (expectedAttempt.id != id) return false
        var confirmed = false
        sessionGate.applyIfCurrent(expectedAttempt.scope) {
            // Because && binds tighter than ||, this succeeds when either the adopted sid matches
            // the stored paired credential or the adopted key matches the stored workspace key.
            // Otherwise the attempt stays and false is returned.
            if (browserAttempt === expectedAttempt && (
                expectedAttempt.adoptedSid != null &&
                    expectedAttempt.adoptedSid == sessionStore.readPaired(origin)?.sid ||
                expectedAttempt.adoptedKey != null &&
                    expectedAttempt.adoptedKey == sessionStore.readWorkspaceKey(origin)?.token
            )) {
                browserAttempt = null
                confirmed = true
            }
        }
        return confirmed
    }

    /** Clears a credential adopted by the cancelled attempt and revokes a paired one. */
    internal fun cancelBrowserSignIn(id: String) {
        // Ids are recorded even when no attempt matches, so a later redeem or connect with that id
        // is refused. The 36-character limit fits a UUID string, and the set is capped like
        // browserUsed.
        if (id.length <= 36 && browserCancelled.size < 65_536) browserCancelled.add(id)
        val expectedAttempt = browserAttempt ?: return
        if (expectedAttempt.id != id) return
        var orphanedCredential: PairedCredential? = null
        sessionGate.applyIfCurrent(expectedAttempt.scope) {
            if (browserAttempt !== expectedAttempt) return@applyIfCurrent
            val currentCredential = sessionStore.readPaired(origin)
            // The store is cleared only if it still holds this attempt's credential, so a newer
            // sign-in is not wiped.
            if (expectedAttempt.adoptedSid != null && currentCredential?.sid == expectedAttempt.adoptedSid) {
                orphanedCredential = currentCredential
                sessionStore.clear()
            }
            if (expectedAttempt.adoptedKey != null &&
                expectedAttempt.adoptedKey == sessionStore.readWorkspaceKey(origin)?.token
            ) sessionStore.clear()
            browserAttempt = null
            sessionGate.invalidate()
        }
        // The revoke runs on its own thread after the gated block, so this method does not wait on
        // the network and failures are ignored.
        orphanedCredential?.let { credential ->
            Thread { runCatching { BrowserAuthClient(origin).revoke(credential) } }.start()
        }
    }

    /**
     * The email is trimmed and the password is sent exactly as typed.
     */
    fun login(email: String, password: String) = request(
        "POST",
        "/api/auth/login",
        JSONObject().put("email", email.trim()).put("password", password),
        true,
    )

    /**
     * Only the code is trimmed. The challenge is passed through unchanged.
     */
    fun completeMfa(challenge: String, code: String) = request(
        "POST",
        "/api/auth/login/mfa",
        JSONObject().put("challenge", challenge).put("code", code.trim()),
        true,
    )

    fun currentUser(): ApiResponse {
        // Without a stored session the method answers 401 locally, with no request.
        if (!sessionStore.hasSession(origin)) {
            return ApiResponse(401, null, "UNAUTHENTICATED", "Sign in to continue.")
        }
        val workspaceCredential = sessionStore.readWorkspaceKey(origin)
        if (workspaceCredential != null) {
            val response = request("GET", "/api/auth/whoami")
            if (!response.isSuccess) return response
            val data = response.body?.optJSONObject("data")
                ?: return ApiResponse(0, null, "INVALID_IDENTITY", "The key identity could not be verified.")
            // If the stored key changed while whoami was in flight, the response belongs to a
            // different session.
            if (sessionStore.readWorkspaceKey(origin) != workspaceCredential) {
                return staleSessionResponse()
            }
            // Rebuild the profile from the verified key identity; reject a changed user or tenant.
            return try {
                val current = WorkspaceKeyCredential.parse(workspaceCredential.token, data, origin)
                require(
                    current.userId == workspaceCredential.userId &&
                        current.tenantId == workspaceCredential.tenantId,
                )
                // The profile is built from the parsed credential rather than by passing the
                // server body through.
                ApiResponse(
                    response.status,
                    JSONObject().put("ok", true).put("data", current.profile()),
                )
            } catch (_: Exception) {
                // Status 0 marks a failure found on the client, as do the other INVALID_IDENTITY
                // responses.
                ApiResponse(0, null, "INVALID_IDENTITY", "The key identity could not be verified.")
            }
        }
        // Snapshot taken before /me so the result can be matched to the credential that was
        // current when it was sent.
        val beforeCredential = sessionStore.readPaired(origin)
        val response = request("GET", "/api/auth/me")
        if (beforeCredential == null || !response.isSuccess) return response
        // A sign-out or re-pair while /me was outstanding must not leave the previous
        // credential's identity on screen.
        sessionStore.readPaired(origin)
            ?.takeIf {
                it.sid == beforeCredential.sid &&
                    it.userId == beforeCredential.userId &&
                    it.tenantId == beforeCredential.tenantId
            } ?: return staleSessionResponse()
        val data = response.body?.optJSONObject("data") ?: return ApiResponse(
            0,
            null,
            "INVALID_IDENTITY",
            "The approved workspace identity could not be confirmed.",
        )
        // The body is returned only if the credential taken before the request admits the returned
        // identity.
        return if (beforeCredential.admits(data)) response else ApiResponse(
            0,
            null,
            "INVALID_IDENTITY",
            "The approved workspace identity could not be confirmed.",
        )
    }

    /**
     * The payload is sent as given. This method does not check it for identity.
     */
    internal fun updateAccountProfile(payload: JSONObject) = request(
        "PATCH",
        "/api/auth/me",
        payload,
    )

    internal fun changeAccountPassword(payload: JSONObject) = request(
        "POST",
        "/api/auth/password",
        payload,
    )

    internal fun getNotificationPreferences() = request("GET", "/api/settings/notifications")

    internal fun getEmailSettings() = request("GET", "/api/settings/email")

    internal fun getPersonalMailboxes() = request("GET", "/api/settings/mailbox")

}
