/*
 * Holds the collaborators for talking to the backend (session store, outbox, caches, attachment
 * upload broker, connectivity monitor and an HTTP client) and reconciles each response's
 * credential changes with the stored session. A SessionRequestGate hands out scopes.
 * applySessionHeaders changes stored credentials only while the request's scope is still current,
 * picking a branch by the session string captured when the request was sent. It returns the scope
 * to use next, or null when the response belongs to an older session. For that null case,
 * staleSessionResponse builds a status-0 SESSION_CHANGED response telling the user to reload.
 */
package ch.forwardslash.android.data

import ch.forwardslash.android.auth.BrowserRequest
import ch.forwardslash.android.auth.SecureSessionStore
import ch.forwardslash.android.auth.SessionRequestGate
import ch.forwardslash.android.auth.SessionRequestScope
import ch.forwardslash.android.auth.validToken
import java.time.Instant
import okhttp3.OkHttpClient

class ForwardslashApi(
    private val sessionStore: SecureSessionStore,
    private val outbox: OfflineOutboxStore,
    private val timeline: TimelineCacheStore,
    roomNotes: RoomNotesCacheStore,
    private val boardAttachmentCache: BoardAttachmentCacheStore,
    private val boardAttachmentUploads: NativeBoardAttachmentUploadBroker,
    private val app: BackgroundOutboxScheduler? = null,
    private val connectivity: ConnectivityMonitor,
    private val transportFactory: ((Boolean) -> OkHttpClient)? = null
) {
    /**
     * Every invalidate() call yields the scope that replaces the current one, so responses to
     * requests sent under an older scope fail applyIfCurrent.
     */
    private val sessionGate = SessionRequestGate()
    private val origin = ""
    /**
     * Built once from the connectivity monitor at construction; as an internal var it can be
     * reassigned within the module.
     */
    internal var client: OkHttpClient = createGoogleTransport(connectivity)
    internal var syncWorkspaceGeneration = 0
    internal var draftWriteGeneration: Long = 0

    /**
     * scope is the scope callers should continue under, and updated tells whether a stored
     * credential was replaced.
     */
    private data class SessionHeaders(val scope: SessionRequestScope, val updated: Boolean)

    // Applies the credential changes a response carries, but only while the request's
    // scope is still current. Returns null when the response belongs to a stale session.
    private fun applySessionHeaders(
        method: String,
        path: String,
        status: Int,
        setCookies: List<String>,
        requestScope: SessionRequestScope,
        sessionAtRequest: String?,
        refreshedSessionToken: String?
    ): SessionHeaders? {
        /**
         * These flags are written inside the gate's lambda and read only after it has run.
         */
        var updated = false
        var invalidated = false
        var scopeOwnsSession = true
        var currentScope = requestScope
        val applied = sessionGate.applyIfCurrent(requestScope) {
            // For a workspace key, the stored token is compared with the text after "key:". For
            // example, "key:abc" against a stored "xyz" clears scopeOwnsSession, so the method
            // returns null.
            if (sessionAtRequest?.startsWith("key:") == true) {
                val credential = sessionStore.readWorkspaceKey(origin)
                if (credential?.token != sessionAtRequest.removePrefix("key:")) {
                    scopeOwnsSession = false
                } else if (status == 401) {
                    invalidated = true
                    sessionStore.clear()
                    currentScope = sessionGate.invalidate()
                }
            } else if (sessionAtRequest?.startsWith("paired:") == true) {
                val credential = sessionStore.readPaired(origin)
                // The paired branch compares the whole string, prefix included, and treats a
                // missing credential as a mismatch.
                if (credential == null || sessionAtRequest != "paired:${credential.token}") {
                    scopeOwnsSession = false
                } else if (status == 401) {
                    invalidated = true
                    sessionStore.clear()
                    currentScope = sessionGate.invalidate()
                } else if (refreshedSessionToken != null) {
                    // A refreshed token is kept only if it passes validToken and the save
                    // succeeds. If either fails, the method returns null even for a successful
                    // status.
                    updated = validToken(refreshedSessionToken) &&
                        sessionStore.savePaired(
                            credential.copy(token = refreshedSessionToken),
                            origin
                        )
                    scopeOwnsSession = updated
                }
            } else if (method == "DELETE" && path == "/api/auth/login") {
                sessionStore.clear()
                currentScope = sessionGate.invalidate()
            } else {
                // Only a response that sets the session cookie replaces the stored session.
                if (setCookies.any { it.substringBefore(';').trim().startsWith("em_session=") }) {
                    updated = sessionStore.saveSessionCookie(setCookies, origin)
                }
                // If saving a cookie leaves no stored credential, it is handled like a 401.
                if (status == 401 || (updated && !sessionStore.hasStoredCredential())) {
                    invalidated = true
                    sessionStore.clear()
                    currentScope = sessionGate.invalidate()
                }
            }
        }
        /**
         * The gate refused a stale scope, or the stored credential no longer matches the one the
         * request was sent with.
         */
        if (!applied) return null
        if (!scopeOwnsSession) return null
        if (invalidated) {
            // The stored credentials were dropped, so pending attachment uploads go with them.
            boardAttachmentUploads.eraseAll()
        }
        return SessionHeaders(currentScope, updated)
    }

    fun staleSessionResponse() =
        ApiResponse(
            0,
            null,
            "SESSION_CHANGED",
            "Your account or workspace changed while this request was running. Reload this view before continuing."
        )

    data class BrowserStart(val attemptId: String, val matchNumber: Int, val browserUrl: String)

    /**
     * nextPoll starts at Instant.MIN, so any comparison against the current time finds the first
     * poll already due.
     */
    private data class BrowserAttempt(
        val id: String,
        val scope: SessionRequestScope,
        var request: BrowserRequest? = null,
        var adoptedSid: String? = null,
        var adoptedKey: String? = null,
        var redeeming: Boolean = false,
        var nextPoll: Instant = Instant.MIN
    )

    private companion object {
        val ALLOWED_HOSTS = setOf(GOOGLE_API_HOST, "sheets.googleapis.com")
        // Maps module names to endpoint paths. Most point under /api/admin, and a few point under
        // /api/spaces or /api/users.
        val MODULE_PATHS = mapOf(
            "withhold" to "/api/admin/withhold",
            "export-config" to "/api/admin/export-config",
            "guardrails" to "/api/admin/guardrails",
            "write-contract" to "/api/admin/write-contract",
            "validation-rules" to "/api/admin/validation-rules",
            "property-rules" to "/api/admin/property-rules",
            "consumer-mappings" to "/api/admin/consumer-mappings",
            "llm-prompt" to "/api/admin/llm-prompt",
            "enrichment-schema" to "/api/admin/enrichment-schema",
            "consumer-retention" to "/api/admin/consumer-retention",
            "rooms" to "/api/admin/rooms",
            "citation-coverage" to "/api/admin/citation-coverage",
            "citation-status" to "/api/spaces/citation-status",
            "room-citations" to "/api/spaces/room-citations",
            "user-citation-settings" to "/api/users/citation-settings",
            "pair-status" to "/api/spaces/pair-status",
            "save-to-slides-scope" to "/api/spaces/save-to-slides-scope",
            "destinations" to "/api/spaces/destinations",
            "workspace-keys" to "/api/admin/workspace-keys",
        )
    }
}
