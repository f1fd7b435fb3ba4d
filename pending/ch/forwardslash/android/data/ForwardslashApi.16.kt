/*
 * What stays of this piece: stray code of another product's client (its constructor over an
 * outbox, caches, a connectivity monitor and an OkHttp transport from createGoogleTransport, a
 * Google/sheets host list, /api/admin and /api/spaces module paths, sync generations). Nothing in
 * this app calls it. The piece's session headers, stale-session reply and browser types now stand
 * in data/ForwardslashApi.kt.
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
