/*
 * Builds one client around a checked https origin and a secure session store. It wires each lazily
 * created native workspace to `request` through lambdas that fix the HTTP method, the path and the
 * request options. Every workspace gets a session-guard factory backed by one shared
 * `SessionRequestGate`, so work started under one session can tell when that session is no longer
 * current. The page, form, form-creation and campaign-draft workspaces share a single
 * `NativePageWriteInterlock`, and the form workspaces reuse the page workspace instance. Before a
 * page write starts, `nativePageInitialSource` re-reads server state for recipient, domain and
 * submission commands and decides whether the command may proceed.
 */
package ch.forwardslash.android.data

import ch.forwardslash.android.BuildConfig
import ch.forwardslash.android.auth.BrowserAuthClient
import ch.forwardslash.android.auth.BrowserAuthFailure
import ch.forwardslash.android.auth.BrowserRequest
import ch.forwardslash.android.auth.PairedCredential
import ch.forwardslash.android.auth.SecureSessionStore
import ch.forwardslash.android.auth.SessionRequestGate
import ch.forwardslash.android.auth.SessionRequestScope
import ch.forwardslash.android.auth.WorkspaceKeyCredential
import ch.forwardslash.android.auth.browserAccountUrl
import ch.forwardslash.android.auth.isIdentitySessionRequest
import ch.forwardslash.android.auth.pairedLogoutCredential
import ch.forwardslash.android.auth.retryableBrowserPoll
import ch.forwardslash.android.auth.validToken
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.HttpsURLConnection
import kotlin.text.Charsets
import kotlin.text.Regex
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ForwardslashApi(
    origin: String = BuildConfig.API_ORIGIN,
    private val sessionStore: SecureSessionStore,
) {
    /**
     * Every guard built by the capture functions below checks against this one gate, so all guards
     * taken under the same scope turn false together once that scope stops being current.
     */
    private val sessionGate = SessionRequestGate()
    private val keyedReplayLedger = NativeKeyedReplayLedger()
    private val boardAttachmentUploads = NativeBoardAttachmentUploadBroker()
    /**
     * This is a separate instance from `keyedReplayLedger`, so keys recorded in one ledger are
     * never visible to the other.
     */
    private val mcpReplayLedger = NativeKeyedReplayLedger()
    private val mcpCredentialEpoch = NativeMcpCredentialEpoch()
    /**
     * Reads go out as GET, and patches go out as PATCH carrying the idempotency key, the
     * pre-serialized body and its body eligibility. `nativeCampaignDrafts` receives this same
     * instance as its builder, so touching the drafts also creates this workspace.
     */
    internal val nativeCampaignBuilder by lazy {
        CampaignBuilderWorkspace(
            environment = origin,
            get = { path, currentSession, eligibility ->
                request(
                    method = "GET",
                    path = path,
                    isCurrent = currentSession,
                    responseEligibility = eligibility,
                )
            },
            patch = { path, body, key, currentSession, responseOwner, eligibility, bodyEligibility ->
                request(
                    method = "PATCH",
                    path = path,
                    idempotencyKey = key,
                    isCurrent = currentSession,
                    onWillSend = responseOwner,
                    responseEligibility = eligibility,
                    rawJson = body,
                    responseBodyEligibility = bodyEligibility,
                )
            },
            captureLifetime = { captureNativeCampaignSessionGuard() },
        )
    }
    /**
     * Team chat only ever gets a GET reader, so nothing wired here sends a write to the server.
     */
    internal val nativeTeamChat by lazy {
        NativeTeamChatWorkspace(
            readJson = { path, currentSession, eligibility ->
                request(
                    method = "GET",
                    path = path,
                    isCurrent = currentSession,
                    responseEligibility = eligibility,
                )
            },
            captureSessionGuard = { captureNativeTeamChatSessionGuard() },
        )
    }
    /**
     * This is created eagerly, not lazily, because four workspaces are handed this exact instance
     * and must all share the same interlock.
     */
    internal val nativePageWrites = NativePageWriteInterlock()
    internal val nativeCampaignDrafts by lazy {
        CampaignDraftWorkspace(
            builder = nativeCampaignBuilder,
            pages = nativePageWrites,
            get = { path, currentSession, eligibility ->
                request(
                    method = "GET",
                    path = path,
                    isCurrent = currentSession,
                    responseEligibility = eligibility,
                )
            },
            post = { path, bodyJson, key, currentSession, responseOwner, eligibility, bodyEligibility ->
                when (key) {
                    // With no idempotency key, the body string is parsed into a `JSONObject` and
                    // sent as `payload`, and `bodyEligibility` is dropped. Invalid JSON makes the
                    // parse throw `JSONException`. With a key, the string goes through unchanged
                    // as `serializedBody` together with `bodyEligibility`.
                    null -> request(
                        method = "POST",
                        path = path,
                        body = JSONObject(bodyJson),
                        isCurrent = currentSession,
                        onWillSend = responseOwner,
                        responseEligibility = eligibility,
                    )
                    else -> request(
                        method = "POST",
                        path = path,
                        idempotencyKey = key,
                        isCurrent = currentSession,
                        onWillSend = responseOwner,
                        responseEligibility = eligibility,
                        rawJson = bodyJson,
                        responseBodyEligibility = bodyEligibility,
                    )
                }
            },
            captureLifetime = { captureNativeCampaignSessionGuard() },
        )
    }
    /**
     * Draft reads append /document to the page path. Validation wraps the document under a
     * "document" key. Mutations forward the attempt's method, path, payload, `ifUnmodifiedSince`,
     * multipart data and key. The session guard is built with a predicate that always returns
     * true.
     */
    internal val nativePageWorkspace by lazy {
        NativePageWorkspace(
            writes = nativePageWrites,
            profile = { currentSession ->
                request(
                    method = "GET",
                    path = "/api/auth/me",
                    isCurrent = currentSession,
                )
            },
            page = { pageId, currentSession ->
                request(
                    method = "GET",
                    path = pagePath(pageId),
                    isCurrent = currentSession,
                )
            },
            document = { pageId, currentSession ->
                request(
                    method = "GET",
                    path = "${pagePath(pageId)}/document",
                    isCurrent = currentSession,
                )
            },
            pages = { currentSession ->
                request(
                    method = "GET",
                    path = "/api/pages",
                    isCurrent = currentSession,
                )
            },
            validation = { documentJson, currentSession ->
                request(
                    method = "POST",
                    path = "/api/pages/documents/validate",
                    body = JSONObject().put("document", JSONObject(documentJson)),
                    isCurrent = currentSession,
                )
            },
            transport = { attemptCommand, currentSession, responseOwner ->
                request(
                    method = attemptCommand.request.method,
                    path = attemptCommand.request.path,
                    body = attemptCommand.request.payload,
                    idempotencyKey = attemptCommand.key,
                    ifUnmodifiedSince = attemptCommand.request.ifUnmodifiedSince,
                    multipart = attemptCommand.multipart,
                    isCurrent = currentSession,
                    onWillSend = responseOwner,
                )
            },
            initialSource = ::nativePageInitialSource,
            meetingChoices = { currentSession ->
                request(
                    method = "GET",
                    path = "/api/calendar/meeting_types",
                    isCurrent = currentSession,
                )
            },
            bookingLifetime = { captureNativePageSessionGuard { true } },
        )
    }
    /**
     * Reading this property first forces `nativePageWorkspace` to be created, because that
     * instance is passed in. Form ids always pass through `nativeFormId` before they are placed
     * into a path.
     */
    internal val nativeFormWorkspace by lazy {
        NativeFormWorkspace(
            writes = nativePageWrites,
            pages = nativePageWorkspace,
            profile = { currentSession ->
                request(
                    method = "GET",
                    path = "/api/auth/me",
                    isCurrent = currentSession,
                )
            },
            form = { formId, currentSession ->
                request(
                    method = "GET",
                    path = "/api/forms/${nativeFormId(formId)}",
                    isCurrent = currentSession,
                )
            },
            page = { pageId, currentSession ->
                request(
                    method = "GET",
                    path = pagePath(pageId),
                    isCurrent = currentSession,
                )
            },
            submissions = { formId, currentSession ->
                request(
                    method = "GET",
                    path = "/api/forms/${nativeFormId(formId)}/submissions",
                    isCurrent = currentSession,
                )
            },
            captureLifetime = { captureNativePageSessionGuard { true } },
        )
    }
    /**
     * This mirrors `nativeFormWorkspace`, but it reads the whole /api/forms list instead of one
     * form's submissions.
     */
    internal val nativeFormCreationWorkspace by lazy {
        NativeFormCreationWorkspace(
            writes = nativePageWrites,
            pages = nativePageWorkspace,
            profile = { currentSession ->
                request(
                    method = "GET",
                    path = "/api/auth/me",
                    isCurrent = currentSession,
                )
            },
            form = { formId, currentSession ->
                request(
                    method = "GET",
                    path = "/api/forms/${nativeFormId(formId)}",
                    isCurrent = currentSession,
                )
            },
            page = { pageId, currentSession ->
                request(
                    method = "GET",
                    path = pagePath(pageId),
                    isCurrent = currentSession,
                )
            },
            forms = { currentSession ->
                request(
                    method = "GET",
                    path = "/api/forms",
                    isCurrent = currentSession,
                )
            },
            captureLifetime = { captureNativePageSessionGuard { true } },
        )
    }
    @Volatile
    private var browserAttempt: BrowserAttempt? = null

    // Only an https origin on an allowed host, without path, query or user info, is accepted.
    private val origin: String = URI(origin).let { uri ->
        require(uri.scheme == "https" && uri.path.isNullOrEmpty() && uri.query == null && uri.userInfo == null)
        require(uri.host in ALLOWED_HOSTS)
        uri.toString().trimEnd('/')
    }
    /**
     * The default lambda reports board writes as never blocked. Because this is a `var`, the check
     * can be replaced later.
     */
    internal var nativeBoardWritesBlocked: () -> Boolean = { false }
    /**
     * Concurrent key sets allow `add` and `contains` from several threads without external
     * locking. A duplicate `add` just returns false.
     */
    private val browserUsed: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()
    private val browserCancelled: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()

    /**
     * Returns whether a leased page command may start, plus any 401/403 status from the read that
     * decided it. Callers receive `canStart` false whenever the session changes or the command
     * cannot be parsed.
     */
    private fun nativePageInitialSource(
        lease: NativePageWriteLease,
        source: ApiResponse?,
        isCurrentSession: () -> Boolean,
    ): NativePageInitialCheck {
        // Only an authorization failure status is carried along with the check.
        fun result(response: ApiResponse, canStart: Boolean): NativePageInitialCheck =
            NativePageInitialCheck(canStart, response.status.takeIf { it in setOf(401, 403) })

        // If the session has already changed, the method returns before any network read and
        // carries no status.
        if (!isCurrentSession()) return NativePageInitialCheck(false)
        // The lease family picks the server state to re-read. Any family not listed here starts at
        // once with `canStart` true.
        return when (lease.family) {
            "recipient" -> {
                // A command that does not parse yields `canStart` false without a read, rather
                // than an exception.
                val command = parsePageRecipientCommand(lease.command)
                    ?: return NativePageInitialCheck(false)
                val read = request(
                    method = "GET",
                    path = "${pagePath(command.pageId)}/recipients",
                    isCurrent = isCurrentSession,
                )
                // The snapshot is parsed from the read whether or not it succeeded, and
                // `fresh` is passed as true. If the read returned 403, that status
                // rides along with the check.
                result(
                    read,
                    canStartPageRecipientCommand(
                        command = command,
                        page = parseNativePageRecipients(read, command.pageId),
                        fresh = true,
                        hasPending = false,
                    ),
                )
            }
            "domain" -> {
                val command = parsePageDomainCommand(lease.command)
                    ?: return NativePageInitialCheck(false)
                val read = request(
                    method = "GET",
                    path = "${pagePath(command.pageId)}/domain",
                    isCurrent = isCurrentSession,
                )
                // This stops if the session changed during the read or the read failed. For
                // example, a 404 gives `canStart` false with a null status, because only 401 and
                // 403 are kept.
                if (!(isCurrentSession() && read.isSuccess)) return result(read, false)
                // The account's domain list is fetched only for "attach", because only attaching
                // chooses among available domains. Other actions leave `domains` null.
                val domains = if (command.action == "attach") request(
                    method = "GET",
                    path = "/api/settings/domains",
                    isCurrent = isCurrentSession,
                ) else null
                // An auth failure on the domain list ends the check with that status. When no list
                // was read, `domains?.status` is null, and null is not in the set.
                if (!isCurrentSession() || domains?.status in setOf(401, 403)) {
                    return NativePageInitialCheck(false, domains?.status)
                }
                val snapshot = parseNativePageDomainSnapshot(read, command.pageId)
                val choices = domains?.let { parsePageDomainChoices(it) }
                // Actions other than attach never need choices, so this is true for them. For
                // attach it is true only when the domain list read succeeded.
                val choicesAvailable = command.action != "attach" ||
                    domains?.isSuccess == true
                // The page status comes from `data.page.status` in the source response. It falls
                // back to an empty string when `source` or its body is null.
                val pageStatus = source?.body
                    ?.getJSONObject("data")
                    ?.getJSONObject("page")
                    ?.getString("status")
                    ?: ""
                // The role is fixed to "owner" and `hasPending` to false for this initial
                // check.
                result(
                    read,
                    canStartPageDomainCommand(
                        command = command,
                        snapshot = snapshot,
                        choices = choices,
                        fresh = true,
                        choicesFresh = choicesAvailable,
                        role = "owner",
                        pageStatus = pageStatus,
                        hasPending = false,
                    ),
                )
            }
            "submission" -> {
                // This follows the recipient branch: parse the command, read the page's
                // submissions, then let `canStartPageSubmissionCommand` decide, with
                // `hasPending` set to false.
                val command = parsePageSubmissionCommand(lease.command)
                    ?: return NativePageInitialCheck(false)
                val read = request(
                    method = "GET",
                    path = pageSubmissionsPath(
                        pageId = command.pageId,
                    ),
                    isCurrent = isCurrentSession,
                )
                result(
                    read,
                    canStartPageSubmissionCommand(
                        command = command,
                        page = parseNativePageSubmissions(read, command.pageId),
                        fresh = true,
                        hasPending = false,
                    ),
                )
            }
            else -> NativePageInitialCheck(true)
        }
    }

    // The returned guard stays true only while the captured session scope is still current.
    internal fun captureNativeTeamChatSessionGuard(): () -> Boolean {
        // The scope is opened and finished immediately, only to capture its identity for later
        // comparison. If `begin` returns null, the guard returns false forever.
        val scope = sessionGate.begin(false)
            ?: return { false }
        sessionGate.finish(scope)
        // The empty block means the guard only asks whether the scope is still current and
        // performs no work.
        return { sessionGate.applyIfCurrent(scope) {} }
    }

    /**
     * This builds the same kind of guard as the team-chat version, from a fresh scope on the same
     * gate, so both kinds of guard go stale together.
     */
    internal fun captureNativeCampaignSessionGuard(): () -> Boolean {
        val scope = sessionGate.begin(false)
            ?: return { false }
        sessionGate.finish(scope)
        return { sessionGate.applyIfCurrent(scope) {} }
    }

    private companion object {
        /**
         * Both timeouts are in milliseconds: 12 seconds to connect and 20 seconds to read.
         */
        private const val CONNECT_TIMEOUT_MS = 12_000
        private const val READ_TIMEOUT_MS = 20_000
        private const val SAFE_SESSION_MESSAGE =
            "Sign-in succeeded, but this device could not save the secure session. Try again."
        val ALLOWED_HOSTS: Set<String> = setOf("app.example", "dev.app.example")
        /**
         * Maps each module label to the endpoint it reads. Pipeline and Deals share
         * /api/opportunities. Inbox and Calls carry fixed query strings that cap results at 50.
         */
        val MODULE_PATHS: Map<String, String> = mapOf(
            "Overview" to "/api/counters/today",
            "Inbox" to "/api/inbox?view=inbox&sort=newest&limit=50",
            "Lists" to "/api/lists",
            "Targets" to "/api/targets",
            "Pages" to "/api/pages",
            "Agents" to "/api/agents",
            "Pipeline" to "/api/opportunities",
            "Deals" to "/api/opportunities",
            "Projects" to "/api/task_projects",
            "Reports" to "/api/reports",
            "Campaigns" to "/api/campaigns",
            "Calendar" to "/api/calendar",
            "Calls" to "/api/activities/calls?limit=50",
            "Forms" to "/api/forms",
            "Automations" to "/api/automations",
            "Integrations" to "/api/settings/integrations",
        )
    }

    /*
     * Manages one app's remote connection against a single configured origin: browser sign-in
     * attempts, a saved MCP key and its verification, MCP tool calls, and guarded page and board
     * requests. Most operations open a scope on the shared session gate and check it again after slow
     * work. An invalidate from sign-out or a new browser attempt therefore makes in-flight results
     * fail instead of being stored. MCP work also captures a credential epoch, which each verification
     * and clearMcpToken bump. Closures run through a current() check that combines caller visibility,
     * epoch, scope and saved key. Browser attempt ids are single-use and tracked in concurrent sets.
     */

    /**
     * Opens and at once finishes a scope, keeping only its token. applyIfCurrent with an empty
     * block serves as a test that no invalidate has happened since. If begin returns null, the
     * guard is always false.
     */
    internal fun captureNativePageSessionGuard(current: () -> Boolean): () -> Boolean {
        val scope = sessionGate.begin(false) ?: return { false }
        sessionGate.finish(scope)
        return {
            current() && sessionGate.applyIfCurrent(scope) {}
        }
    }

    internal fun captureNativePageWriteGuard(
        presentation: NativePagePresentation,
    ): () -> Boolean {
        // The surface is snapshotted now. The guard fails if there was none, if it later differs,
        // or if the presentation stops being current.
        val surface = nativePageWrites.surface(presentation)
        return captureNativePageSessionGuard {
            surface != null &&
                nativePageWrites.current(presentation) &&
                nativePageWrites.surface(presentation) == surface
        }
    }

    private fun pageLegacy(
        presentation: NativePagePresentation?,
        family: String,
        pageId: String?,
        serialized: String,
        request: PageRequest,
        key: String?,
        multipart: PageAssetMultipart? = null,
        initial: (ApiResponse?) -> Boolean = { true },
        ownerOnly: Boolean = false,
        isCurrent: () -> Boolean = { true },
        recovering: Boolean = false,
        receipt: (ApiResponse) -> String?,
    ): ApiResponse {
        // A missing presentation gets an immediate 409 without reaching the workspace.
        val active = presentation ?: return ApiResponse(
            409,
            null,
            "PAGE_PRESENTATION_CHANGED",
            "Open and read the current Pages workspace before this change.",
        )
        // The caller's isCurrent, the presentation's currency and the session scope must all still
        // hold for the guard to pass.
        val guard = captureNativePageSessionGuard {
            isCurrent() && nativePageWrites.current(active)
        }
        return nativePageWorkspace.legacy(
            active,
            family,
            pageId,
            serialized,
            request,
            key,
            multipart,
            guard,
            initial,
            ownerOnly,
            recovering,
            receipt,
        )
    }

    fun hasSession(): Boolean = sessionStore.hasSession(origin)

    /**
     * Any pending browser attempt is cancelled first, then every open scope and guard is
     * invalidated. The clear runs under the new epoch, so a later invalidate (such as a new
     * sign-in) skips it.
     */
    internal fun forgetSavedConnection() {
        browserAttempt?.id?.let(::cancelBrowserSignIn)
        val epoch = sessionGate.invalidate()
        sessionGate.applyIfCurrent(epoch) {
            browserAttempt = null;
            sessionStore.clear()
        }
    }

    /**
     * Hands the block hook, the real request and a 409 held response to dispatchNativeBoardLegacy,
     * which picks between them.
     */
    private fun legacyBoardRequest(
        method: String,
        path: String,
        body: JSONObject? = null,
        key: String,
    ): ApiResponse = dispatchNativeBoardLegacy(
        nativeBoardWritesBlocked,
        { request(method, path, body, idempotencyKey = key) },
        {
            ApiResponse(
                409,
                null,
                "ORIGINAL_BOARD_REQUEST_HELD",
                "Review the original task-board field request and read its affected source before another board/task write.",
            )
        },
    )

    internal fun hasMcpToken(): Boolean = sessionStore.readMcpToken(origin) != null

    internal fun verifyMcpToken(token: String, expectedWorkspaceId: String): McpVerification =
        verifyMcpTokenIfCurrent(token, expectedWorkspaceId) { true }

    internal fun verifyMcpTokenIfCurrent(
        token: String,
        expectedWorkspaceId: String,
        visible: () -> Boolean,
    ): McpVerification {
        // A null scope means an identity change is under way, so verification is refused.
        val requestScope = sessionGate.begin(false)
            ?: throw NativeMcpFailure("MCP_SCOPE_CHANGED", "Wait for the active identity change.")
        // Bumping the epoch makes MCP work captured under the old epoch fail its checks; this
        // verification owns the new one.
        val epoch = mcpCredentialEpoch.invalidate()

        // The verification counts only while the caller, the credential epoch and the session scope stay current.
        fun current(): Boolean =
            visible() && mcpCredentialEpoch.current(epoch) && sessionGate.applyIfCurrent(requestScope) {}

        try {
            // The client gets ::current so it can stop honouring the call if the scope changes
            // mid-flight.
            val verification = McpClient(origin, epoch, mcpReplayLedger, ::current).verify(token)
            require(verification.workspaceId == expectedWorkspaceId) {
                "This MCP key belongs to a different workspace."
            }
            // Re-checked after the network call, because the scope may have moved while waiting.
            if (!current()) {
                throw NativeMcpFailure("MCP_SCOPE_CHANGED", "The key verification became inactive; it was not saved.")
            }
            var saved = false
            // The key is saved only while both the session scope and the epoch are still current
            // and the caller is visible; otherwise saved stays false.
            sessionGate.applyIfCurrent(requestScope) {
                mcpCredentialEpoch.applyIfCurrent(epoch) {
                    if (visible()) saved = sessionStore.saveMcpToken(origin, token)
                }
            }
            // require throws IllegalArgumentException, so a failed save surfaces as an error, not
            // a silent success.
            require(saved) { "The key verification became inactive or the MCP key could not be saved securely." }
            return verification
        } finally {
            // The scope is finished even when verification or saving throws.
            sessionGate.finish(requestScope)
        }
    }

    private fun <T> withNativeMcpCredential(
        expectedEpoch: Long? = null,
        visible: () -> Boolean = { true },
        action: (McpClient, String) -> T,
    ): T =
        withNativeMcpSessionScope({ sessionGate.begin(false) }, sessionGate::finish) { requestScope ->
            val epoch = mcpCredentialEpoch.capture()
            val token = sessionStore.readMcpToken(origin)
                ?: throw NativeMcpFailure("MCP_NO_KEY", "Connect an MCP key for this environment.")
            // A command recorded under an earlier epoch is refused before any request when the
            // credential has since changed.
            if (expectedEpoch != null && expectedEpoch != epoch) {
                throw NativeMcpFailure(
                    "MCP_CREDENTIAL_CHANGED",
                    "The MCP credential context changed after this original request. No recovery mutation was sent; refresh the same identity and review actual state before local release.",
                )
            }

            // The credential stays usable only while the caller, epoch, session scope and saved key are unchanged.
            fun current(): Boolean =
                visible() &&
                    mcpCredentialEpoch.current(epoch) &&
                    sessionGate.applyIfCurrent(requestScope) {} &&
                    sessionStore.readMcpToken(origin) == token

            // Checked before the action so nothing is sent under a stale key.
            if (!current()) {
                throw NativeMcpFailure("MCP_SCOPE_CHANGED", "The MCP credential or session changed.")
            }
            val result = action(
                McpClient(
                    origin,
                    epoch,
                    mcpReplayLedger,
                    ::current,
                ),
                token,
            )
            // Checked again after the action; a result from a credential or session that went
            // inactive meanwhile is discarded by throwing.
            if (!current()) {
                throw NativeMcpFailure(
                    "MCP_SCOPE_CHANGED",
                    "The MCP result belongs to an inactive credential or session.",
                )
            }
            result
        }

    /**
     * Reuses the stored key rather than a supplied one, and does not bump the epoch.
     */
    internal fun verifySavedMcpToken(
        expectedWorkspaceId: String,
        visible: () -> Boolean = { true },
    ): McpVerification =
        withNativeMcpCredential(visible = visible) { client, token ->
            val verification = client.verify(token)
            require(verification.workspaceId == expectedWorkspaceId) {
                "The saved MCP key belongs to a different workspace."
            }
            verification
        }

    internal fun clearMcpToken() {
        // The epoch is bumped before the key is removed, so in-flight work fails its check even
        // before it sees the key change.
        mcpCredentialEpoch.invalidate()
        sessionStore.clearMcpToken(origin)
    }

    internal fun callMcpTool(
        expectedWorkspaceId: String,
        name: String,
        arguments: JSONObject,
        confirmed: Boolean,
    ): JSONObject {
        // Confirmed, workspace-changing calls must go through executeNativeMcpChannel instead.
        require(!confirmed) { "Use the retained native Contact workflow for a workspace-changing MCP tool." }
        return withNativeMcpCredential { client, token ->
            client.callTool(token, expectedWorkspaceId, name, arguments, false)
        }
    }

    /**
     * The identity's recorded epoch pins the call; a changed credential throws
     * MCP_CREDENTIAL_CHANGED.
     */
    internal fun readNativeMcpTool(
        identity: NativeMcpIdentity,
        name: String,
        arguments: String,
        visible: () -> Boolean,
    ): JSONObject =
        withNativeMcpCredential(identity.credentialEpoch, visible) { client, token ->
            client.callTool(
                token,
                identity.workspaceId,
                name,
                JSONObject(arguments),
                confirmed = false,
                identity.actorId,
            )
        }

    internal fun readNativeMcpContact(
        identity: NativeMcpIdentity,
        contactId: String,
        visible: () -> Boolean,
    ): NativeContactChannelSnapshot {
        teamItemSegment(contactId)
        return try {
            val structured = nativeMcpStructured(readNativeMcpTool(
                identity,
                "get_contact",
                JSONObject().put("contact_id", contactId).toString(),
                visible,
            ))
            parseNativeMcpContactProjection(
                structured,
                identity.workspaceId,
                identity.actorId,
                contactId,
            ) ?: throw IllegalArgumentException(
                "The complete scoped MCP contact and channel sets could not be read.",
            )
        } catch (failure: NativeMcpFailure) {
            // Only not_found becomes an empty snapshot with no channels; every other failure is
            // rethrown.
            if (failure.code != "not_found") throw failure
            NativeContactChannelSnapshot(
                identity.workspaceId,
                identity.actorId,
                contactId,
                null,
                false,
                emptyList(),
                emptyList(),
            )
        }
    }

    internal fun executeNativeMcpChannel(
        command: NativeMcpChannelCommand,
        visible: () -> Boolean,
    ): JSONObject {
        // The command is rebuilt from its own parts and compared with attempt fields aligned. Any
        // other mismatch, such as changed arguments, fails require before the confirmed call.
        val rebuilt = captureNativeMcpChannel(
            command.identity,
            command.tool,
            command.arguments,
            command.source,
        )
        require(
            rebuilt.copy(
                channel = rebuilt.channel.copy(attempt = command.channel.attempt),
                attempt = command.attempt,
            ) == command,
        )
        return withNativeMcpCredential(command.identity.credentialEpoch, visible) { client, token ->
            client.callTool(
                token,
                command.identity.workspaceId,
                command.tool,
                JSONObject(command.arguments),
                confirmed = true,
                command.identity.actorId,
            )
        }
    }

    internal fun browserEntry(create: Boolean = false): String = browserAccountUrl(origin, create = create)

    internal fun hasBrowserSession(): Boolean = sessionStore.readPaired(origin) != null

    /**
     * Every step after the network start re-checks that this attempt is still the current one.
     */
    internal fun startBrowserSignIn(
        email: String,
        provider: String? = null,
        attemptId: String,
    ): BrowserStart {
        val entry = browserAccountUrl(origin, provider)
        // The id must be a canonical UUID string; an uppercase form fails because toString yields
        // lowercase. add runs before the cancelled test, so a cancelled id is still used up.
        require(
            UUID.fromString(attemptId).toString() == attemptId &&
                browserUsed.size < 65536 &&
                browserUsed.add(attemptId) &&
                !browserCancelled.contains(attemptId),
        )
        // A previous attempt is cancelled before the epoch moves.
        browserAttempt?.id?.let(::cancelBrowserSignIn)
        // The new epoch invalidates all older scopes and guards, including those of the prior
        // attempt.
        val epoch = sessionGate.invalidate()
        val attempt = BrowserAttempt(attemptId, epoch)
        // The attempt is published only if no other invalidate has intervened and it was not
        // cancelled meanwhile; check throws otherwise.
        check(sessionGate.applyIfCurrent(epoch) {
            check(!browserCancelled.contains(attempt.id))
            browserAttempt = attempt
        })
        // The network start runs outside the gate, so the gate is not held during I/O.
        val request = BrowserAuthClient(origin).start(email.trim())
        // After the network call the same attempt object must still be current; otherwise the
        // request is dropped with the cancellation message.
        check(sessionGate.applyIfCurrent(epoch) {
            check(browserAttempt === attempt)
            attempt.request = request
        }) { "Browser sign-in was cancelled." }
        return BrowserStart(attempt.id, request.match, entry)
    }


    /*
     * Runs the app's sign-in flows against one server origin: browser sign-in is polled and its
     * approval code redeemed into a paired credential, a workspace key is checked against whoami
     * before it is stored, and the current user is fetched and checked against the stored identity.
     * Every step that reads or writes the session store or the current attempt runs inside
     * sessionGate.applyIfCurrent with the attempt's scope, and a false result is treated as
     * cancellation. A new attempt cancels the previous one and takes a fresh scope from invalidate.
     * finishBrowserSignIn or cancelBrowserSignIn then ends the attempt.
     */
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
            .request("GET", "/api/auth/whoami", bearer = token).first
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


    /*
     * Builds the HTTP requests for mailbox connections, the suppression and do-not-call registers,
     * settings exports, safety caps, retention and legal holds, email, notification and organization
     * settings, team data, native templates and sending domains. Each method passes request a method,
     * a path, an optional JSON body and an optional idempotency key. Command methods switch on an
     * action string and check the body against the command before sending. Bad input surfaces in two
     * ways: most methods throw IllegalArgumentException, while the guest-access, template and warmup
     * methods return an ApiResponse with status 400 and send nothing, so callers must handle both.
     */

    /**
     * Builds the connection path once from command.id. Only disconnect carries a body and an
     * idempotency key, test and sync post with neither, and any other action throws before a
     * request is sent.
     */
    internal fun executeMailboxCommand(command: MailboxCommand): ApiResponse {
        val path = "/api/settings/mailbox/connections/" + mailboxItemSegment(command.id)
        return when (command.action) {
            "disconnect" -> {
                validateIdempotencyKey(command.key)
                // A null payload fails here with the same message as a malformed one. For example,
                // {"retainLocalCopies": true} passes the check below, while {"retainLocalCopies":
                // "true"} fails because the value is a string, and any second key makes length()
                // 2.
                val payload = requireNotNull(command.payload) { "Review whether to retain imported messages." }
                // The disconnect body carries exactly one flag: whether imported messages are kept.
                require(payload.opt("retainLocalCopies") is Boolean && payload.length() == 1) {
                    "Review whether to retain imported messages."
                }
                request("POST", "$path/disconnect", payload, idempotencyKey = command.key)
            }
            "test" -> request("POST", "$path/send_test")
            "sync" -> request("POST", "$path/sync")
            else -> throw IllegalArgumentException("Choose a supported mailbox action.")
        }
    }

    /**
     * Both ids go through mailboxItemSegment, and the job id lands in the jobId query parameter
     * rather than in the path.
     */
    internal fun getMailboxSyncJob(connectionId: String, jobId: String): ApiResponse = request(
        "GET",
        "/api/settings/mailbox/connections/" + mailboxItemSegment(connectionId) +
            "/sync?jobId=" + mailboxItemSegment(jobId),
    )

    internal fun discoverPasswordMailbox(address: String): ApiResponse = request(
        "POST",
        "/api/settings/mailbox/other/discover",
        JSONObject().put("email", normalizeSafetyEmail(address)),
    )

    internal fun connectPasswordMailbox(payload: JSONObject): ApiResponse = request(
        "POST",
        "/api/settings/mailbox/other/connect",
        payload,
    )

    internal fun getSafetySettings(): ApiResponse = request("GET", "/api/settings/safety")

    internal fun getSuppressionRegister(query: String): ApiResponse {
        // The query is appended to the path as given, so it must already start with ?state=, as in
        // ?state=active&limit=50. A query such as state=active, or one containing #, throws before
        // any request.
        require(query.startsWith("?state=") && !query.contains('#')) { "Choose supported suppression filters." }
        return request("GET", "/api/suppression$query")
    }

    internal fun getDncRegister(): ApiResponse = request("GET", "/api/dnc?limit=1000")

    /**
     * Branches that send a body first compare it with the command, and unknown actions throw
     * IllegalArgumentException.
     */
    internal fun executeSafetyRegisterCommand(command: SafetyRegisterCommand): ApiResponse =
        when (command.action) {
            "remove_suppression" -> {
                // The body's idempotency_key must equal command.key. When payload is null, the
                // safe call yields null, which matches only a null key.
                require(command.payload?.opt("idempotency_key") == command.key) {
                    "Retry the reviewed removal request."
                }
                request(
                    "DELETE",
                    "/api/suppression/" + safetyRegisterSegment(normalizeSafetyEmail(command.address)),
                    command.payload,
                )
            }
            "suppress", "process", "restore" -> {
                // Three actions share one POST and differ only in the body. Its email must equal
                // normalizeSafetyEmail(command.address), so the body must already hold the
                // normalized form.
                require(command.payload?.opt("email") == normalizeSafetyEmail(command.address)) {
                    "Confirm the suppression address."
                }
                request("POST", "/api/suppression", command.payload)
            }
            "add_dnc" -> {
                // Unlike remove_suppression, the key is validated and passed to request as
                // idempotencyKey, not compared inside the body.
                validateIdempotencyKey(command.key)
                require(command.payload?.opt("phone") == dncPhone(command.address)) {
                    "Confirm the do-not-call number."
                }
                request("POST", "/api/dnc", command.payload, idempotencyKey = command.key)
            }
            "remove_dnc" -> request("DELETE", "/api/dnc/" + safetyRegisterSegment(dncPhone(command.address)))
            else -> throw IllegalArgumentException("Choose a supported register action.")
        }

    internal fun getSettingsExportStatus(scope: String): ApiResponse {
        // Only workspace and suppression pass. Because scope is interpolated into the query string
        // as is, this check is what keeps other text out of the URL.
        require(setOf("workspace", "suppression").contains(scope)) { "Choose an export scope." }
        return request("GET", "/api/settings/export/status?scope=$scope")
    }

    internal fun requestSettingsExport(scope: String): ApiResponse {
        require(setOf("workspace", "suppression").contains(scope)) { "Choose an export scope." }
        return request("POST", "/api/settings/export?scope=$scope")
    }

    internal fun saveSafetyCap(payload: JSONObject): ApiResponse {
        // The body must hold exactly one key, and that key must be in SAFETY_CAPS. An empty body
        // fails on length 0, and two caps fail even if both are known.
        require(payload.length() == 1 && payload.keys().asSequence().all { SAFETY_CAPS.containsKey(it) }) {
            "Save one safety cap at a time."
        }
        return request("PATCH", "/api/settings/safety", payload)
    }

    internal fun getRetentionSettings(): ApiResponse = request("GET", "/api/settings/retention")

    internal fun getRetentionRuns(): ApiResponse = request("GET", "/api/settings/retention/runs")

    /**
     * rules sends the whole payload with PUT, place_hold posts a new hold, and release_hold
     * deletes one by id. Any other action throws.
     */
    internal fun executeRetentionCommand(command: RetentionCommand): ApiResponse = when (command.action) {
        "rules" -> request("PUT", "/api/settings/retention", command.payload)
        "place_hold" -> request("POST", "/api/legal_holds", command.payload)
        "release_hold" -> {
            // A null id throws IllegalArgumentException here, before the path is built.
            val id = requireNotNull(command.id)
            request("DELETE", "/api/legal_holds/" + teamItemSegment(id), command.payload)
        }
        else -> throw IllegalArgumentException("Choose a supported retention action.")
    }

    internal fun executeEmailSettingsCommand(command: EmailSettingsCommand): ApiResponse {
        // set_sender_default returns early to a different endpoint, so it skips the action match
        // and the idempotency key check below.
        if (command.action == "set_sender_default") {
            return request("POST", "/api/settings/mailbox/senders", command.payload)
        }
        // The body must name the same action as the command, for example action rotate_bcc with
        // payload {"action": "rotate_bcc"}. A mismatch, or any other action, throws.
        require(
            setOf("set_signature", "set_blackout", "rotate_bcc").contains(command.action) &&
                command.payload.opt("action") == command.action,
        ) { "Choose a supported email setting action." }
        validateIdempotencyKey(command.idempotencyKey)
        return request("PATCH", "/api/settings/email", command.payload, idempotencyKey = command.idempotencyKey)
    }

    internal fun saveNotificationPreferences(payload: JSONObject): ApiResponse = request(
        "PATCH",
        "/api/settings/notifications",
        payload,
    )

    internal fun getOrganizationSettingsRegistry(workspaceId: String): ApiResponse = request(
        "GET",
        organizationSettingsPath(workspaceId) + "/registry",
    )

    internal fun getOrganizationSettings(workspaceId: String): ApiResponse = request(
        "GET",
        organizationSettingsPath(workspaceId),
    )

    internal fun saveOrganizationSetting(workspaceId: String, payload: JSONObject, idempotencyKey: String): ApiResponse {
        validateIdempotencyKey(idempotencyKey)
        // Only one key is allowed per PATCH. Unlike saveSafetyCap, the key's name is not checked
        // here.
        require(payload.length() == 1) { "Save one organization setting at a time." }
        return request("PATCH", organizationSettingsPath(workspaceId), payload, idempotencyKey = idempotencyKey)
    }

    internal fun getAccountTwoFactor(): ApiResponse = request("GET", "/api/settings/2fa")

    internal fun getTeamRoster(workspaceId: String): ApiResponse = request(
        "GET",
        tenantSettingsPath(workspaceId) + "/invitations",
    )

    internal fun getTeamRoles(workspaceId: String): ApiResponse = request(
        "GET",
        tenantSettingsPath(workspaceId) + "/roles",
    )

    internal fun getTeamDetails(workspaceId: String): ApiResponse = request("GET", tenantSettingsPath(workspaceId))
    /**
     * Any exception thrown while building the path becomes a 400 response with INVALID_WORKSPACE,
     * and no request is sent. The team getters above let the same failure propagate instead.
     */
    internal fun getGuestDialerAccess(workspaceId: String): ApiResponse {
        val path = runCatching { tenantSettingsPath(workspaceId) + "/dialer_guests" }.getOrElse {
            return ApiResponse(400, null, "INVALID_WORKSPACE", "This workspace's guest access could not be opened.")
        }
        return request("GET", path)
    }

    internal fun getNativePages(): ApiResponse = request("GET", "/api/pages")
    internal fun getNativeWebhooks(): ApiResponse = request("GET", "/api/webhooks")

    /**
     * An unknown source returns a 400 response instead of throwing, and no request is made.
     */
    internal fun getNativeTemplateLibrary(source: String): ApiResponse = when (source) {
        "template" -> request("GET", "/api/templates")
        "snippet" -> request("GET", "/api/snippets")
        else -> ApiResponse(400, null, "INVALID_INPUT", "Choose templates or snippets.")
    }

    internal fun getNativeTemplate(id: String): ApiResponse {
        val path = runCatching {
            // An id of 101 characters fails this require. runCatching turns that, and any failure
            // in teamItemSegment, into the 400 response below.
            require(id.length <= 100)
            "/api/templates/${teamItemSegment(id)}"
        }.getOrElse {
            return ApiResponse(400, null, "INVALID_INPUT", "Choose a saved template.")
        }
        return request("GET", path)
    }

    internal fun previewNativeTemplate(id: String): ApiResponse {
        val path = runCatching {
            require(id.length <= 100)
            "/api/templates/${teamItemSegment(id)}/render"
        }.getOrElse {
            return ApiResponse(400, null, "INVALID_INPUT", "Choose a saved template.")
        }
        return request("POST", path, nativeTemplatePreviewBody())
    }

    internal fun executeNativeTemplateCommand(command: NativeTemplateCommand): ApiResponse {
        // nativeTemplateRequest supplies the method, path and payload. If it throws, a 400
        // response returns before anything is sent; otherwise command.key goes along as the
        // idempotency key.
        val request = runCatching { nativeTemplateRequest(command) }.getOrElse {
            return ApiResponse(400, null, "INVALID_INPUT", "Review this library change.")
        }
        return request(request.method, request.path, request.payload, idempotencyKey = command.key)
    }

    internal fun getWorkspaceDomains(): ApiResponse = request("GET", "/api/settings/domains")
    internal fun getWorkspaceDomainHealth(): ApiResponse = request("GET", "/api/settings/domains/health")

    internal fun getWorkspaceWarmup(domain: String): ApiResponse {
        val path = runCatching { workspaceWarmupPath(domain) }.getOrElse {
            return ApiResponse(400, null, "INVALID_INPUT", "Choose a current sending domain.")
        }
        return request("GET", path)
    }

    internal fun executeWorkspaceWarmup(command: WorkspaceWarmupCommand): ApiResponse {
        // This follows the same pattern as the template command, but no idempotency key is passed.
        val request = runCatching { workspaceWarmupRequest(command) }.getOrElse {
            return ApiResponse(400, null, "INVALID_INPUT", "Review this warmup request.")
        }
        return request(request.method, request.path, request.payload)
    }

    /**
     * Always asks the billing disclosure for a single domain_hosting unit.
     */
    internal fun getWorkspaceDomainRate(): ApiResponse = request(
        "GET",
        "/api/billing/disclosure?service=domain_hosting&quantity=1",
    )

    /*
     * Builds the app's settings, webhook and page requests and sends them, turning each caller's input
     * into an HTTP method, a path and an optional JSON body before handing it to request or
     * pageLegacy. Each entry point builds its path or request inside runCatching, so any exception
     * from a builder becomes a local 400 ApiResponse with code INVALID_INPUT and a user-facing
     * message, and no call is made. Plain reads go straight to request as GET. Page-changing commands
     * go through pageLegacy with a JSON snapshot of the command, an optional presentation, an
     * isCurrent check and a receipt callback that yields the page id only when the response's
     * receipt matches the command.
     */
    /**
     * Keeps no state between calls, so methods can be called in any order; rejected input comes back
     * as an ApiResponse rather than as an exception.
     */


    /**
     * Only building the path is guarded by runCatching; an exception thrown inside request itself
     * is not turned into the 400 fallback.
     */
    internal fun getWorkspaceDomainPages(id: String): ApiResponse =
        runCatching {
            // Ids longer than 100 characters fail here, so a 101-character id returns 400 "Choose
            // a current domain." without calling teamItemSegment.
            require(id.length <= 100)
            "/api/settings/domains/" + teamItemSegment(id) + "/pages"
        }.fold(
            onSuccess = { path -> request("GET", path) },
            onFailure = { ApiResponse(400, null, "INVALID_INPUT", "Choose a current domain.") },
        )

    /**
     * The command's key is forwarded to request together with the built method, path and payload.
     */
    internal fun executeWorkspaceDomainCommand(command: WorkspaceDomainCommand): ApiResponse =
        runCatching { workspaceDomainRequest(command) }.fold(
            onSuccess = { request ->
                request(request.method, request.path, request.payload, idempotencyKey = command.key)
            },
            onFailure = { ApiResponse(400, null, "INVALID_INPUT", "Review this domain request.") },
        )

    /**
     * Works like executeWorkspaceDomainCommand: webhookCommandRequest supplies method, path and
     * payload, and command.key goes along with them.
     */
    internal fun executeWebhookCommand(command: WebhookCommand): ApiResponse =
        runCatching { webhookCommandRequest(command) }.fold(
            onSuccess = { request ->
                request(request.method, request.path, request.payload, idempotencyKey = command.key)
            },
            onFailure = { ApiResponse(400, null, "INVALID_INPUT", "Review this webhook request.") },
        )

    /**
     * Passes null as the key. The initial check returns false for a null response, and
     * otherwise returns true only if canStartPageDelete accepts the page parsed from that response
     * for this command's pageId.
     */
    internal fun deleteNativePage(
        command: PageDeleteCommand,
        presentation: NativePagePresentation? = null,
        isCurrent: () -> Boolean = { true },
        recovering: Boolean = false,
    ): ApiResponse =
        runCatching { pageDeleteRequest(command) }.fold(
            onSuccess = { request ->
                pageLegacy(
                    presentation,
                    "delete",
                    command.pageId,
                    command.toJson(),
                    request,
                    null,
                    // The page may still be deleted only while its current detail allows it.
                    initial = { response ->
                        response != null &&
                            canStartPageDelete(
                                command,
                                parseNativePageDetail(response, command.pageId)?.page,
                                true,
                                false,
                            )
                    },
                    isCurrent = isCurrent,
                    recovering = recovering,
                    receipt = { if (pageDeleteReceiptConfirmed(it, command)) command.pageId else null },
                )
            },
            onFailure = { ApiResponse(400, null, "INVALID_INPUT", "Review this page before deleting it.") },
        )

    /**
     * The field name is checked only by pageReferencePath; if it throws, the result is the 400
     * "Choose a supported page reference." response.
     */
    internal fun getPageReferenceChoices(field: String): ApiResponse =
        runCatching { pageReferencePath(field) }.fold(
            onSuccess = { path -> request("GET", path) },
            onFailure = { ApiResponse(400, null, "INVALID_INPUT", "Choose a supported page reference.") },
        )

    internal fun getPageImageLibrary(): ApiResponse = request("GET", "/api/settings/brand/assets")

    /**
     * Analytics, domain, document and recipients reads all add a fixed suffix to pagePath(pageId),
     * so a page id that pagePath rejects gets the same "Choose an available page." 400 in each of
     * them.
     */
    internal fun getPageAnalytics(pageId: String): ApiResponse =
        runCatching { pagePath(pageId) + "/analytics" }.fold(
            onSuccess = { path -> request("GET", path) },
            onFailure = { ApiResponse(400, null, "INVALID_INPUT", "Choose an available page.") },
        )

    internal fun getPageDomain(pageId: String): ApiResponse =
        runCatching { pagePath(pageId) + "/domain" }.fold(
            onSuccess = { path -> request("GET", path) },
            onFailure = { ApiResponse(400, null, "INVALID_INPUT", "Choose an available page.") },
        )

    internal fun getPageDomainChoices(): ApiResponse = request("GET", "/api/settings/domains")

    internal fun getPageDocument(pageId: String): ApiResponse =
        runCatching { pagePath(pageId) + "/document" }.fold(
            onSuccess = { path -> request("GET", path) },
            onFailure = { ApiResponse(400, null, "INVALID_INPUT", "Choose an available page.") },
        )

    /**
     * Unlike the other methods this one uses no runCatching: a null result from
     * parsePageDocumentCandidate is the only case that returns 400 before sending.
     */
    internal fun validatePageDocument(document: String): ApiResponse {
        val candidate = parsePageDocumentCandidate(document)
            ?: return ApiResponse(
                400,
                null,
                "INVALID_INPUT",
                "Choose a supported page document no larger than 128 KB.",
            )
        // The candidate JSON text is parsed again into a JSONObject and sent nested under
        // "document", so the server receives an object, not a string.
        return request(
            "POST",
            "/api/pages/documents/validate",
            JSONObject().put("document", JSONObject(candidate.json)),
        )
    }

    /**
     * Passes command.key and sets ownerOnly to true, which none of the other page commands
     * here do; the initial check compares data.role in the response with "owner".
     */
    internal fun executePageDomainCommand(
        command: PageDomainCommand,
        presentation: NativePagePresentation? = null,
        isCurrent: () -> Boolean = { true },
        recovering: Boolean = false,
    ): ApiResponse =
        runCatching { pageDomainRequest(command) }.fold(
            onSuccess = { request ->
                pageLegacy(
                    presentation,
                    "domain",
                    command.pageId,
                    command.toJson(),
                    request,
                    command.key,
                    // Only the page owner may recover a domain change.
                    initial = { response ->
                        response?.body?.getJSONObject("data")?.opt("role") == "owner"
                    },
                    ownerOnly = true,
                    isCurrent = isCurrent,
                    recovering = recovering,
                    receipt = { if (pageDomainReceiptConfirmed(it, command)) command.pageId else null },
                )
            },
            onFailure = { ApiResponse(400, null, "INVALID_INPUT", "Review this custom domain change.") },
        )

    /**
     * If no attemptId is given, each call draws a new random UUID, so two uploads of the same file
     * produce different holds.
     */
    internal fun uploadPageAsset(
        pageId: String,
        file: PageAssetFile,
        presentation: NativePagePresentation? = null,
        attemptId: String = UUID.randomUUID().toString(),
        isCurrent: () -> Boolean = { true },
    ): ApiResponse =
        runCatching { pageAssetMultipart(pageId, file) }.fold(
            onSuccess = { multipart ->
                val hold = PageAssetHold(pageId, file.mime, file.bytes.size, attemptId)
                pageLegacy(
                    presentation,
                    "asset",
                    pageId,
                    hold.toJson(),
                    PageRequest("POST", "/api/pages/assets", null),
                    null,
                    multipart,
                    isCurrent = isCurrent,
                    receipt = { if (parsePageAssetReceipt(it, hold) != null) pageId else null },
                )
            },
            onFailure = {
                ApiResponse(400, null, "INVALID_INPUT", "Choose a supported image no larger than 512 KB.")
            },
        )

    internal fun getPageRecipients(pageId: String): ApiResponse =
        runCatching { pagePath(pageId) + "/recipients" }.fold(
            onSuccess = { path -> request("GET", path) },
            onFailure = { ApiResponse(400, null, "INVALID_INPUT", "Choose an available page.") },
        )

    internal fun getPageRecipientCampaigns(): ApiResponse = request("GET", "/api/campaigns")

    /**
     * Unlike delete and domain, no initial check is given here; command.key is passed as the
     * key.
     */
    internal fun executePageRecipientCommand(
        command: PageRecipientCommand,
        presentation: NativePagePresentation? = null,
        isCurrent: () -> Boolean = { true },
        recovering: Boolean = false,
    ): ApiResponse =
        runCatching { pageRecipientRequest(command) }.fold(
            onSuccess = { request ->
                pageLegacy(
                    presentation,
                    "recipient",
                    command.pageId,
                    command.toJson(),
                    request,
                    command.key,
                    isCurrent = isCurrent,
                    recovering = recovering,
                    receipt = { if (pageRecipientReceiptConfirmed(it, command)) command.pageId else null },
                )
            },
            onFailure = { ApiResponse(400, null, "INVALID_INPUT", "Review this recipient change.") },
        )

    /**
     * The optional before value is passed to pageSubmissionsPath along with the page id; a builder
     * failure returns "Refresh this page's submissions." instead of the page-choice message.
     */
    internal fun getPageSubmissions(pageId: String, before: String? = null): ApiResponse =
        runCatching { pageSubmissionsPath(pageId, before) }.fold(
            onSuccess = { path -> request("GET", path) },
            onFailure = { ApiResponse(400, null, "INVALID_INPUT", "Refresh this page's submissions.") },
        )

    /**
     * Submission commands pass a null key and no initial check, and a response counts as
     * confirmed only when pageSubmissionReceiptConfirmed accepts it for this command.
     */
    internal fun executePageSubmissionCommand(
        command: PageSubmissionCommand,
        presentation: NativePagePresentation? = null,
        isCurrent: () -> Boolean = { true },
        recovering: Boolean = false,
    ): ApiResponse =
        runCatching { pageSubmissionCommandRequest(command) }.fold(
            onSuccess = { request ->
                pageLegacy(
                    presentation,
                    "submission",
                    command.pageId,
                    command.toJson(),
                    request,
                    null,
                    isCurrent = isCurrent,
                    recovering = recovering,
                    receipt = { if (pageSubmissionReceiptConfirmed(it, command)) command.pageId else null },
                )
            },
            onFailure = { ApiResponse(400, null, "INVALID_INPUT", "Review this submission action.") },
        )

    /**
     * Reads the page at pagePath(id) with no suffix, using the same 400 fallback as the other
     * per-page reads.
     */
    internal fun getNativePage(id: String): ApiResponse =
        runCatching { pagePath(id) }.fold(
            onSuccess = { path -> request("GET", path) },
            onFailure = { ApiResponse(400, null, "INVALID_INPUT", "Choose an available page.") },
        )

    /*
     * Turns workspace actions into HTTP calls: page commands, guest dialer commands, team settings,
     * two-factor setup, tenant switching, task, company and contact lists, company edits, statuses and
     * custom fields. Most mutations follow one path: validate the idempotency key, build a method,
     * path and JSON payload, then hand them to request with that key as mutationKey. When building a
     * path or payload throws, most methods return a 400 ApiResponse with a code and a user-facing
     * message, so nothing is sent. Page commands instead go through pageLegacy, which receives
     * callbacks deciding whether the change may start and which page id a create produced.
     */

    internal fun executePageCommand(
        command: PageCommand,
        presentation: NativePagePresentation?,
        isCurrent: () -> Boolean,
        recovering: Boolean
    ): ApiResponse {
        // Any exception from pageCommandRequest becomes a 400 INVALID_INPUT response before
        // anything is sent.
        val request = runCatching { pageCommandRequest(command) }.getOrElse {
            return ApiResponse(
                400,
                null,
                "INVALID_INPUT",
                "Review this page change before retrying."
            )
        }
        // initial lets a create start without a response; other actions need a non-null response
        // whose parsed page detail passes pageCommandCanStart, and requireNotNull throws if such a
        // command has no pageId. ownerOnly is true only for a settings action whose payload
        // string parses to JSON holding headCode or bodyCode; an unparsable payload throws here,
        // outside the runCatching above. recovering is passed on.
        return pageLegacy(
            presentation = presentation,
            family = "core",
            pageId = command.pageId,
            serialized = command.toJson(),
            request = request,
            key = command.key,
            initial = { response ->
                command.action == "create" || response != null && pageCommandCanStart(
                    command,
                    parseNativePageDetail(response, requireNotNull(command.pageId)),
                    true
                )
            },
            ownerOnly = command.action == "settings" &&
                command.payload?.let { payload ->
                    JSONObject(payload).has("headCode") || JSONObject(payload).has("bodyCode")
                } == true,
            isCurrent = isCurrent,
            recovering = recovering,
            receipt = { response ->
                parsePageReceipt(response, command)?.pageId
            }
        )
    }

    internal fun executeGuestDialerCommand(
        workspaceId: String,
        command: GuestDialerCommand
    ): ApiResponse {
        // A build failure returns 400 INVALID_GUEST_COMMAND instead of throwing.
        val request = runCatching { guestDialerCommandRequest(workspaceId, command) }.getOrElse {
            return ApiResponse(
                400,
                null,
                "INVALID_GUEST_COMMAND",
                "This guest access change could not be submitted."
            )
        }
        // The triple is read positionally as method, path and payload, and command.key is the
        // idempotency key.
        return request(
            request.first,
            request.second,
            request.third,
            idempotencyKey = command.key
        )
    }

    /**
     * Receipt parsing also gets this instance's origin, along with the response and the command.
     */
    internal fun parseGuestDialerCommandReceipt(
        response: ApiResponse,
        command: GuestDialerCommand
    ): GuestDialerReceipt? = parseGuestDialerReceipt(response, command, origin)

    internal fun executeTeamSettingsCommand(workspaceId: String, command: TeamSettingsCommand): ApiResponse {
        // The key is checked before anything else, so a bad key fails before any path is built.
        validateIdempotencyKey(command.idempotencyKey)
        val base = tenantSettingsPath(workspaceId)
        // The id is encoded through teamItemSegment only when present. Every kind except invite
        // and rename needs it, and requireNotNull throws IllegalArgumentException when it is null.
        val identifier = command.id?.let(::teamItemSegment)
        // Example: kind renew_copy with an id maps to POST on
        // base/invitations/<segment>/resend?delivery=copy. An unknown kind throws. None of these
        // exceptions are caught here, so they reach the caller.
        val (method, path) = when (command.kind) {
            "invite" -> "POST" to "$base/invitations"
            "rename" -> "PATCH" to base
            "role" -> "PATCH" to "$base/members/${requireNotNull(identifier)}"
            "remove" -> "DELETE" to "$base/members/${requireNotNull(identifier)}"
            "revoke" -> "DELETE" to "$base/invitations/${requireNotNull(identifier)}"
            "renew_email" -> {
                "POST" to "$base/invitations/${requireNotNull(identifier)}/resend?delivery=email"
            }
            "renew_copy" -> {
                "POST" to "$base/invitations/${requireNotNull(identifier)}/resend?delivery=copy"
            }
            else -> throw IllegalArgumentException("Choose a supported team action.")
        }
        return request(
            method,
            path,
            command.payload,
            idempotencyKey = command.idempotencyKey
        )
    }

    /**
     * Starting setup sends a POST with no payload, while confirm and disable send the caller's
     * payload. Each of the three validates its key first.
     */
    internal fun beginAccountTwoFactor(idempotencyKey: String): ApiResponse {
        validateIdempotencyKey(idempotencyKey)
        return request(
            "POST",
            "/api/settings/2fa/setup",
            idempotencyKey = idempotencyKey
        )
    }

    internal fun confirmAccountTwoFactor(
        payload: JSONObject,
        idempotencyKey: String
    ): ApiResponse {
        validateIdempotencyKey(idempotencyKey)
        return request(
            "POST",
            "/api/settings/2fa/confirm",
            payload,
            idempotencyKey = idempotencyKey
        )
    }

    internal fun disableAccountTwoFactor(
        payload: JSONObject,
        idempotencyKey: String
    ): ApiResponse {
        validateIdempotencyKey(idempotencyKey)
        return request(
            "DELETE",
            "/api/settings/2fa",
            payload,
            idempotencyKey = idempotencyKey
        )
    }

    fun switchTenant(tenantId: String): ApiResponse {
        // Input is trimmed before checking, so "  " becomes empty and returns 400
        // INVALID_WORKSPACE. Anything over 200 characters is rejected the same way. Neither case
        // makes a network call.
        val selectedId = tenantId.trim()
        if (selectedId.isEmpty() || selectedId.length > 200) {
            return ApiResponse(
                400,
                null,
                "INVALID_WORKSPACE",
                "Choose an available workspace."
            )
        }
        // No idempotency key is passed, so this POST carries none.
        return request(
            "POST",
            "/api/auth/switch_tenant",
            JSONObject().put("tenantId", selectedId)
        )
    }

    /**
     * Defaults are 50 items and incomplete tasks only. taskListPath turns these into the query.
     */
    fun listTasks(
        limit: Int = 50,
        cursor: String? = null,
        due: String? = null,
        completed: Boolean = false
    ): ApiResponse = request(
        "GET",
        taskListPath(limit, cursor, due, completed)
    )

    fun listCompanies(
        limit: Int = 50,
        cursor: String? = null,
        search: String? = null
    ): ApiResponse = request(
        "GET",
        companyListPath(limit, cursor, search)
    )

    /**
     * companyCreatePayload builds the body, and domain and url may be null.
     */
    fun createCompany(
        name: String,
        domain: String?,
        idempotencyKey: String,
        url: String? = null
    ): ApiResponse {
        validateIdempotencyKey(idempotencyKey)
        return request(
            "POST",
            "/api/companies",
            companyCreatePayload(name, domain, url),
            idempotencyKey = idempotencyKey
        )
    }

    fun updateCompany(
        id: String,
        name: String?,
        domain: String?,
        idempotencyKey: String,
        url: String? = null,
        description: String? = null
    ): ApiResponse {
        // The key is validated before the id. The getOrElse inside the argument list returns from
        // updateCompany itself, so request is never called for a bad id.
        validateIdempotencyKey(idempotencyKey)
        return request(
            "PATCH",
            runCatching { companyItemPath(id) }.getOrElse { return ApiResponse(
                400,
                null,
                "INVALID_COMPANY_ID",
                "The company could not be updated."
            ) },
            companyUpdatePayload(name, domain, url, description),
            idempotencyKey = idempotencyKey
        )
    }

    /**
     * Works like updateCompany but sends no payload, and uses its own failure message.
     */
    fun deleteCompany(id: String, idempotencyKey: String): ApiResponse {
        validateIdempotencyKey(idempotencyKey)
        return request(
            "DELETE",
            runCatching { companyItemPath(id) }.getOrElse { return ApiResponse(
                400,
                null,
                "INVALID_COMPANY_ID",
                "The company could not be deleted."
            ) },
            idempotencyKey = idempotencyKey
        )
    }

    fun createContact(
        name: String,
        title: String?,
        status: String,
        idempotencyKey: String,
        email: String? = null,
        phone: String? = null,
        companyId: String? = null
    ): ApiResponse {
        // Unlike the company and contact update methods, nothing here catches an exception from
        // contactCreatePayload.
        validateIdempotencyKey(idempotencyKey)
        return request("POST", "/api/contacts", contactCreatePayload(name, title, status, email, phone, companyId), idempotencyKey = idempotencyKey)
    }

    fun updateContact(
        id: String,
        name: String?,
        title: String?,
        idempotencyKey: String,
        status: String? = null,
        firstName: String? = null,
        lastName: String? = null,
        companyId: String? = null
    ): ApiResponse {
        validateIdempotencyKey(idempotencyKey)
        // A bad id returns 400 INVALID_CONTACT_ID, using the same non-local return as the company
        // updates.
        return request(
            "PATCH",
            runCatching { contactItemPath(id) }.getOrElse { return ApiResponse(400, null, "INVALID_CONTACT_ID", "The contact could not be updated.") },
            contactUpdatePayload(name, title, status, firstName, lastName, companyId),
            idempotencyKey = idempotencyKey
        )
    }

    /**
     * All filters are passed to contactListPath. The defaults list the first 50 contacts with no
     * search, company or status filter.
     */
    fun listContacts(
        limit: Int = 50,
        cursor: String? = null,
        search: String? = null,
        leadsOnly: Boolean = false,
        companyId: String? = null,
        status: String? = null
    ): ApiResponse = request("GET", contactListPath(limit, cursor, search, leadsOnly, companyId, status))

    fun companyStatuses(): ApiResponse = request("GET", "/api/statuses")

    fun updateCompanyStatus(
        id: String,
        statusId: String,
        idempotencyKey: String
    ): ApiResponse {
        // The checks run in a fixed order: key, then path, then status payload. The first failure
        // decides the response, so a bad id and a bad status together yield INVALID_COMPANY_ID.
        validateIdempotencyKey(idempotencyKey)
        val path = runCatching { companyItemPath(id) }.getOrElse {
            return ApiResponse(
                400,
                null,
                "INVALID_COMPANY_ID",
                "The company status could not be changed."
            )
        }
        val payload = runCatching { companyStatusUpdatePayload(statusId) }.getOrElse {
            return ApiResponse(
                400,
                null,
                "INVALID_STATUS",
                "Choose a valid company status."
            )
        }
        return request("PATCH", path, payload, idempotencyKey = idempotencyKey)
    }

    fun updateCompanyCustomFields(
        id: String,
        values: List<Pair<String, Any?>>
    ): ApiResponse {
        // Between 1 and 100 values are accepted, each with a non-blank field id of at most 300
        // characters. A violation throws IllegalArgumentException instead of returning a 400.
        require(values.isNotEmpty() && values.size <= 100)
        require(values.all { (fieldId, _) ->
            fieldId.isNotBlank() && fieldId.length <= 300
        })
        val bundles = JSONArray()
        // wrap stores a null value as JSONObject.NULL because org.json's put drops the key for a
        // plain null. So ("f1", null) becomes {"fieldId":"f1","value":null} and clears that field.
        // A multi-choice List becomes a JSON array (put would write its toString).
        values.forEach { (fieldId, value) ->
            bundles.put(
                JSONObject()
                    .put("fieldId", fieldId)
                    .put("value", JSONObject.wrap(value))
            )
        }
        // No idempotency key is sent, and an exception from companyCustomFieldsPath is not caught
        // here.
        return request(
            "PATCH",
            companyCustomFieldsPath(id),
            JSONObject().put("values", bundles)
        )
    }


    /*
     * Builds requests for contact, campaign, sign-in session and privacy endpoints and passes each one
     * to the shared request helper, returning the ApiResponse it gives back. Most methods first build
     * a path with a path helper inside runCatching. If that helper throws, the method returns a local
     * 400 response with an error code and a user message, and no request is sent. Writes that take an
     * idempotency key check the key before anything else and forward it to request. Bad input is
     * handled in two ways: require throws IllegalArgumentException to the caller, while the campaign
     * metadata checks return 400 responses.
     */



    fun updateContactCustomFields(
        id: String,
        values: List<Pair<String, Any?>>
    ): ApiResponse {
        // Precondition: there must be 1 to 100 entries, and each field id must be non-blank and at
        // most 300 characters. Breaking it throws IllegalArgumentException instead of returning an
        // ApiResponse. Duplicate field ids are not rejected and go out as separate entries.
        require(values.isNotEmpty() && values.size <= 100 && values.all { it.first.isNotBlank() && it.first.length <= 300 })
        val array = JSONArray()
        // wrap makes a null value JSONObject.NULL so the entry still carries an explicit JSON null
        // (JSONObject.put with a plain null would drop the "value" key instead) and a multi-choice
        // List a JSON array (put would write its toString).
        values.forEach { (fieldID, value) ->
            array.put(JSONObject().put("fieldId", fieldID).put("value", JSONObject.wrap(value)))
        }

        return request(
            "PATCH",
            contactCustomFieldsPath(id),
            JSONObject().put("values", array)
        )
    }

    fun ownAuthSessions(): ApiResponse = request("GET", authSessionListPath())

    fun revokeOwnAuthSession(id: String, idempotencyKey: String): ApiResponse {
        validateIdempotencyKey(idempotencyKey)
        // An id that makes the path helper throw is reported as INVALID_SESSION_ID with status
        // 400, and nothing is sent.
        val path = runCatching { authSessionItemPath(id) }.getOrElse {
            return ApiResponse(400, null, "INVALID_SESSION_ID", "The sign-in session could not be revoked.")
        }
        return request("DELETE", path, idempotencyKey = idempotencyKey)
    }

    fun deleteContact(id: String, idempotencyKey: String): ApiResponse {
        validateIdempotencyKey(idempotencyKey)
        val path = runCatching { contactItemPath(id) }.getOrElse {
            return ApiResponse(400, null, "INVALID_CONTACT_ID", "The contact could not be removed.")
        }
        return request("DELETE", path, idempotencyKey = idempotencyKey)
    }

    fun createCampaign(name: String, idempotencyKey: String): ApiResponse {
        validateIdempotencyKey(idempotencyKey)
        return request(
            "POST",
            "/api/campaigns",
            campaignCreatePayload(name),
            idempotencyKey = idempotencyKey
        )
    }

    fun updateCampaignMetadata(
        id: String,
        name: String?,
        category: String?,
        score: Int?,
        senderDefault: String?,
        idempotencyKey: String
    ): ApiResponse {
        // The key is checked before the id and the fields, so its check comes before any of the
        // 400 responses below.
        validateIdempotencyKey(idempotencyKey)
        val path = runCatching { moduleRecordPath("Campaigns", id) }.getOrElse {
            return ApiResponse(400, null, "INVALID_CAMPAIGN_ID", "The campaign could not be updated.")
        }
        // Only non-null arguments become fields, which makes this a partial update, and the first
        // invalid field returns early. Example: name "  Q3  " is trimmed to "Q3" and sent, while a
        // null category is left out.
        val fields = JSONObject()
        name?.trim()?.let {
            if (it.isEmpty() || it.length > 300) {
                return ApiResponse(400, null, "INVALID_CAMPAIGN", "Enter a campaign name up to 300 characters.")
            }
            fields.put("name", it)
        }
        // An empty trimmed category passes and is sent as "", unlike name, which must be
        // non-empty.
        category?.trim()?.let {
            if (it.length > 200) {
                return ApiResponse(400, null, "INVALID_CAMPAIGN", "Campaign category must be 200 characters or fewer.")
            }
            fields.put("category", it)
        }
        // The score is sent as given, with no range check.
        score?.let {
            fields.put("score", it)
        }
        senderDefault?.let {
            // senderDefault is compared untrimmed against the two allowed values.
            if (it !in setOf("multi_sender_rotation", "own_sender")) {
                return ApiResponse(400, null, "INVALID_CAMPAIGN", "Choose a valid default sender.")
            }
            fields.put("senderDefault", it)
        }
        // If every optional argument is null, this returns 400 instead of sending an empty PATCH.
        if (fields.length() == 0) {
            return ApiResponse(400, null, "INVALID_CAMPAIGN", "There are no campaign changes to save.")
        }
        return request("PATCH", path, fields, idempotencyKey = idempotencyKey)
    }

    fun contactDetail(id: String): ApiResponse {
        val path = runCatching { contactItemPath(id) }.getOrElse {
            return ApiResponse(400, null, "INVALID_CONTACT_ID", "The contact could not be loaded.")
        }
        return request("GET", path)
    }

    fun contactConsentHistory(id: String): ApiResponse {
        // The page size is fixed at 25, and a failure in the path helper becomes the same
        // INVALID_CONTACT_ID response as elsewhere.
        val path = runCatching { "${contactItemPath(id)}/consent?limit=25" }.getOrElse {
            return ApiResponse(400, null, "INVALID_CONTACT_ID", "Consent history could not be loaded.")
        }
        return request("GET", path)
    }

    fun updateContactLawfulBasis(id: String, basis: String, idempotencyKey: String): ApiResponse {
        // basis must be one of the four listed values or IllegalArgumentException is thrown, and
        // basisSource is always sent as "manual".
        require(basis in setOf("consent", "legitimate_interest", "contract", "none"))
        validateIdempotencyKey(idempotencyKey)
        val path = runCatching { contactItemPath(id) }.getOrElse {
            return ApiResponse(400, null, "INVALID_CONTACT_ID", "The contact could not be updated.")
        }
        return request(
            "PATCH",
            path,
            JSONObject().put("lawfulBasis", basis).put("basisSource", "manual"),
            idempotencyKey = idempotencyKey
        )
    }

    fun addContactChannel(
        id: String,
        kind: String,
        value: String,
        type: String? = null
    ): ApiResponse {
        val cleanValue = value.trim()
        // The length limit depends on kind and is measured after trimming: 320 for emails, 80 for
        // phones. Example: kind "phones" with value " +41 79 " trims to 6 characters and passes. A
        // kind outside the two values fails here, before any path is built.
        require(kind in setOf("emails", "phones") && cleanValue.isNotEmpty() && cleanValue.length <= if (kind == "emails") 320 else 80)
        if (kind == "emails") {
            require(cleanValue.matches(Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$"))) {
                "Enter a valid email address."
            }
        }
        // Emails go under "email", and phones go under "raw" as typed after trimming.
        val payload = JSONObject().put(if (kind == "emails") "email" else "raw", cleanValue)
        // A blank type is dropped, and a longer one is cut to 80 characters rather than rejected.
        type?.trim()?.takeIf { it.isNotEmpty() }?.let { payload.put("type", it.take(80)) }
        val path = runCatching { contactChannelPath(id, kind) }.getOrElse {
            return ApiResponse(400, null, "INVALID_CONTACT_ID", "The contact channel could not be added.")
        }
        return request("POST", path, payload)
    }

    fun makeContactChannelPrimary(id: String, kind: String, channelID: String): ApiResponse {
        val path = runCatching { contactChannelPath(id, kind, channelID) }.getOrElse {
            return ApiResponse(400, null, "INVALID_CONTACT_ID", "The primary channel could not be changed.")
        }
        return request("PATCH", path, JSONObject().put("isPrimary", true))
    }

    fun removeContactChannel(
        id: String,
        kind: String,
        channelID: String,
        replacementID: String? = null
    ): ApiResponse {
        val path = runCatching { contactChannelPath(id, kind, channelID) }.getOrElse {
            return ApiResponse(400, null, "INVALID_CONTACT_ID", "The contact channel could not be removed.")
        }
        // The replacement id is URL-encoded as UTF-8 and added as a query value after the checked
        // path. Without a replacement id nothing is appended.
        val suffix = replacementID?.let { "?replacement_id=${URLEncoder.encode(it, Charsets.UTF_8.name())}" } ?: ""
        return request("DELETE", "$path$suffix")
    }

    fun verifyContactChannel(id: String, kind: String, channelID: String): ApiResponse {
        val path = runCatching {
            contactChannelPath(id, kind, channelID, true)
        }.getOrElse {
            return ApiResponse(400, null, "INVALID_CONTACT_ID", "Channel verification could not be completed.")
        }
        return request("POST", path)
    }

    fun contactPrivacyHistory(id: String): ApiResponse {
        val path = runCatching { "${contactItemPath(id)}/dsar" }.getOrElse {
            return ApiResponse(400, null, "INVALID_CONTACT_ID", "Privacy history could not be loaded.")
        }
        return request("GET", path)
    }

    fun requestContactDataExport(id: String): ApiResponse {
        val path = runCatching { "${contactItemPath(id)}/dsar/export" }.getOrElse {
            return ApiResponse(400, null, "INVALID_CONTACT_ID", "The data export could not be requested.")
        }
        return request("POST", path)
    }

    fun requestContactErasure(id: String, reason: String, confirmEmail: String): ApiResponse {
        val cleanReason = reason.trim()
        val cleanConfirmEmail = confirmEmail.trim()
        // Both values are trimmed before the range check, so surrounding spaces don't count toward
        // the 3 to 1000 and 3 to 320 limits. The email is not format-checked here, unlike in
        // addContactChannel.
        require(cleanReason.length in 3..1000 && cleanConfirmEmail.length in 3..320) {
            "Provide a reason and confirmation email."
        }
        val path = runCatching { "${contactItemPath(id)}/dsar/erasure" }.getOrElse {
            return ApiResponse(400, null, "INVALID_CONTACT_ID", "The erasure request could not be submitted.")
        }
        return request(
            "POST",
            path,
            JSONObject()
                .put("reason", cleanReason)
                .put("confirmEmail", cleanConfirmEmail)
        )
    }

    fun contactDuplicates(contactId: String, cursor: String? = null): ApiResponse {
        // The contact id is validated through the CRM item path and sent as a query value.
        val path = runCatching { crmItemPath("contacts", contactId).substringAfterLast('/') }
            .getOrElse {
                return ApiResponse(400, null, "INVALID_CONTACT_ID", "Possible matches could not be loaded.")
            }
        // Query values are encoded with URLEncoder, and the page size is fixed at 50.
        val queryParts = mutableListOf(
            "contactId=${URLEncoder.encode(contactId, Charsets.UTF_8.name())}",
            "limit=50"
        )
        // A blank cursor is treated the same as no cursor, so the first page is requested.
        // Example: cursor "p 2" is encoded as "cursor=p+2" and appended after the limit.
        cursor?.takeIf { it.isNotBlank() }?.let {
            queryParts.add("cursor=${URLEncoder.encode(it, Charsets.UTF_8.name())}")
        }
        return request("GET", "/api/contacts/duplicates?${queryParts.joinToString("&")}")
    }


    /*
     * Builds and sends HTTP requests for contact merges and imports, overview counts, task
     * notifications, search, email, the inbox queue, potential senders and module listings, and each
     * returns an ApiResponse. Most methods first turn caller input into a path through a path helper
     * inside runCatching. If that fails, they return a local 400 ApiResponse with a code and a
     * user-facing message, and nothing is sent. Writes check their idempotency key first and pass it
     * to request. Some methods wrap their whole body in try and throw whatever rethrow returns for the
     * caught throwable.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T : Throwable> rethrow(thrown: Throwable): T = thrown as T


    /**
     * crmItemPath serves only to check each id; the id as given is then URL-encoded into the
     * query. A failure with either id gives the same
     * INVALID_CONTACT_ID response, and these early returns leave the function without reaching the
     * catch.
     */
    fun contactMergePlan(winnerId: String, loserId: String): ApiResponse = try {
        val winner = runCatching { crmItemPath("contacts", winnerId).substringAfterLast('/') }.getOrElse {
            return ApiResponse(400, null, "INVALID_CONTACT_ID", "The merge plan could not be loaded.")
        }
        val loser = runCatching { crmItemPath("contacts", loserId).substringAfterLast('/') }.getOrElse {
            return ApiResponse(400, null, "INVALID_CONTACT_ID", "The merge plan could not be loaded.")
        }
        request("GET", "/api/contacts/duplicates/merge_plan?winner_id=${URLEncoder.encode(winnerId, Charsets.UTF_8.name())}&loser_id=${URLEncoder.encode(loserId, Charsets.UTF_8.name())}")
    } catch (error: Throwable) { throw rethrow<Throwable>(error) }

    /**
     * The key is checked before anything is sent, and the body is posted as given together with
     * that key.
     */
    fun mergeContacts(body: JSONObject, idempotencyKey: String): ApiResponse {
        validateIdempotencyKey(idempotencyKey)
        return request("POST", "/api/contacts/duplicates", body, idempotencyKey = idempotencyKey)
    }

    fun contactImport(body: JSONObject, idempotencyKey: String): ApiResponse {
        validateIdempotencyKey(idempotencyKey)
        return request("POST", "/api/contact_imports", body, idempotencyKey = idempotencyKey)
    }

    /**
     * A limit outside 1 to 100, such as 0 or 101, makes require throw IllegalArgumentException
     * instead of returning a 400 response as the other methods do.
     */
    fun contactImportHistory(limit: Int = 25): ApiResponse {
        require(limit in 1..100)
        return request("GET", "/api/contact_imports?limit=$limit")
    }

    /**
     * The four GET requests run one after another in the listed order, and linkedMapOf keeps that
     * order for display. countFrom gets each response with a list of candidate keys and may give
     * null, so a missing count shows as a null value rather than dropping the entry.
     */
    fun overviewCounts(): Map<String, Int?> = linkedMapOf(
        "Companies" to countFrom(request("GET", "/api/companies?count=true"), listOf("total", "count", "companies")),
        "People" to countFrom(request("GET", "/api/contacts/counts"), listOf("total", "count", "contacts", "people")),
        "Tasks due" to countFrom(request("GET", "/api/tasks/summary"), listOf("dueToday", "todayDue", "today", "overdue", "total")),
        "Unread inbox" to countFrom(request("GET", "/api/inbox/counts"), listOf("unread", "unreadCount", "unreadItems", "total")),
    )

    /**
     * A null or blank since gives an empty query, so the bare notifications path is requested.
     * Otherwise since is URL-encoded, so "a b" becomes ?since=a+b.
     */
    fun taskNotifications(since: String? = null): ApiResponse = try {
        val query = since?.takeIf(String::isNotBlank)
            ?.let { "?since=${URLEncoder.encode(it, Charsets.UTF_8.name())}" }
            .orEmpty()
        request("GET", "/api/tasks/notifications$query")
    } catch (error: Throwable) { throw rethrow<Throwable>(error) }

    /**
     * globalSearchPath is called outside runCatching, so a failure there propagates instead of
     * becoming a 400 response.
     */
    fun search(query: String, limit: Int = 25): ApiResponse = request("GET", globalSearchPath(query, limit))

    fun emailDetail(id: String): ApiResponse {
        val path = runCatching { crmItemPath("emails", id) }.getOrElse {
            return ApiResponse(400, null, "INVALID_EMAIL_ID", "This email could not be loaded.")
        }
        return request("GET", path)
    }

    /**
     * Every filter goes through inboxQueuePath in one call, so a rejected value gives a single
     * INVALID_FILTER response that does not say which filter failed.
     */
    fun listInbox(
        view: String = "inbox",
        type: String? = null,
        status: String? = null,
        query: String = "",
        sort: String = "newest",
        cursor: String? = null,
        campaignId: String? = null,
        from: String? = null,
        to: String? = null,
    ): ApiResponse {
        val path = runCatching {
            inboxQueuePath(view, type, status, query, sort, cursor, campaignId, from, to)
        }.getOrElse {
            return ApiResponse(400, null, "INVALID_FILTER", "Check the inbox filters and try again.")
        }
        return request("GET", path)
    }

    fun updateInboxItem(
        type: String,
        itemId: String,
        status: String,
        deferUntilTomorrow: Boolean,
        idempotencyKey: String,
    ): ApiResponse { return try {
        // The checks run in order: key, then status, then path. With status "future" and
        // deferUntilTomorrow false, the comparison is true != false, so it returns INVALID_STATUS.
        validateIdempotencyKey(idempotencyKey)
        // Only "future" may defer, and it must always defer.
        if (status !in setOf("read", "done", "inbox", "future") || (status == "future") != deferUntilTomorrow) {
            return ApiResponse(400, null, "INVALID_STATUS", "Choose a valid inbox action.")
        }
        val path = runCatching { inboxItemPath(type, itemId) }.getOrElse {
            return ApiResponse(400, null, "INVALID_ITEM_ID", "This inbox item could not be updated.")
        }
        // defer_until_tomorrow is added only when it is true, so every other status sends just the
        // status field.
        val body = JSONObject().put("status", status).apply {
            if (deferUntilTomorrow) put("defer_until_tomorrow", true)
        }
        request("PATCH", path, body, idempotencyKey = idempotencyKey)
    } catch (error: Throwable) { throw rethrow<Throwable>(error) } }

    fun getInboxThread(threadId: String): ApiResponse {
        val path = runCatching { inboxThreadPath(threadId) }.getOrElse {
            return ApiResponse(400, null, "INVALID_THREAD_ID", "This conversation could not be opened.")
        }
        return request("GET", path)
    }

    internal fun getInboxItemDetail(type: String, itemId: String): ApiResponse {
        val path = runCatching { inboxItemPath(type, itemId) }.getOrElse {
            return ApiResponse(400, null, "INVALID_ITEM_ID", "This queue item could not be opened.")
        }
        return request("GET", path)
    }

    internal fun getInboxAssignees(): ApiResponse = request("GET", "/api/tasks/assignees")

    internal fun getInboxFormDetail(submissionId: String): ApiResponse {
        val path = runCatching { crmItemPath("inbox/forms", submissionId) }.getOrElse {
            return ApiResponse(400, null, "INVALID_SUBMISSION_ID", "This submission could not be opened.")
        }
        return request("GET", path)
    }

    /**
     * state must be one of four fixed words before it goes unencoded into the query, and the
     * result is capped at 200 rows.
     */
    internal fun listInboxPotentialSenders(state: String): ApiResponse {
        if (state !in setOf("open", "created", "attached", "ignored")) {
            return ApiResponse(400, null, "INVALID_POTENTIAL_STATE", "Choose a valid sender state.")
        }
        return request("GET", "/api/inbox/potential?state=$state&limit=200")
    }

    internal fun listProviderPotentialContacts(): ApiResponse = request("GET", "/api/potential_contacts?limit=200")

    /**
     * Provider commands need a non-null key; requireNotNull throws on null. runCatching turns
     * that, a bad id or a throwing payload() into one 400 response. The path root depends on
     * provider, and only provider commands send the key.
     */
    internal fun executeInboxPotentialCommand(command: InboxPotentialCommand): ApiResponse {
        val target = runCatching {
            if (command.provider) validateIdempotencyKey(requireNotNull(command.key))
            crmItemPath(if (command.provider) "potential_contacts" else "inbox/potential", command.id) to command.payload()
        }.getOrElse {
            return ApiResponse(400, null, "INVALID_POTENTIAL_COMMAND", "This sender action could not be submitted.")
        }
        return request("POST", target.first, target.second, idempotencyKey = if (command.provider) command.key else null)
    }

    /**
     * The key check, path building and conversion of command.payload into a JSONObject share one
     * runCatching, so a payload that cannot be converted returns INVALID_THREAD_COMMAND instead of
     * throwing.
     */
    internal fun updateInboxThread(command: InboxThreadCommand): ApiResponse {
        val target = runCatching {
            validateIdempotencyKey(command.key)
            inboxThreadPath(command.threadId) to JSONObject(command.payload)
        }.getOrElse {
            return ApiResponse(400, null, "INVALID_THREAD_COMMAND", "This conversation change could not be submitted.")
        }
        return request("PATCH", target.first, target.second, idempotencyKey = command.key)
    }

    /**
     * /attachments is appended to the email path, which is built and checked the same way
     * emailDetail's path is.
     */
    internal fun getInboxEmailAttachments(emailId: String): ApiResponse {
        val path = runCatching { "${crmItemPath("emails", emailId)}/attachments" }.getOrElse {
            return ApiResponse(400, null, "INVALID_EMAIL_ID", "These attachments could not be loaded.")
        }
        return request("GET", path)
    }

    /**
     * The body is trimmed before its length is measured. Whitespace-only text is rejected, and
     * surrounding whitespace neither counts toward the 100,000 limit nor is sent.
     */
    fun replyToEmail(emailId: String, body: String, idempotencyKey: String): ApiResponse { return try {
        validateIdempotencyKey(idempotencyKey)
        val trimmed = body.trim()
        if (trimmed.isEmpty() || trimmed.length > 100_000) {
            return ApiResponse(400, null, "INVALID_REPLY", "Enter a reply of up to 100,000 characters.")
        }
        val path = runCatching { emailReplyPath(emailId) }.getOrElse {
            return ApiResponse(400, null, "INVALID_EMAIL_ID", "This reply could not be sent.")
        }
        request("POST", path, JSONObject().put("body", trimmed), idempotencyKey = idempotencyKey)
    } catch (error: Throwable) { throw rethrow<Throwable>(error) } }

    /**
     * A module name missing from MODULE_PATHS, or a null page path, falls through to
     * UNSUPPORTED_MODULE; otherwise the built path is fetched with GET.
     */
    fun listModule(module: String, cursor: String? = null): ApiResponse = MODULE_PATHS[module]
        ?.let { moduleListPagePath(it, cursor) }
        ?.let { path -> request("GET", path) }
        ?: ApiResponse(400, null, "UNSUPPORTED_MODULE", "This CRM area is not available.")

    /*
     * Maps report, target, saved-list, agent and automation actions onto HTTP calls, with each method
     * building an HTTP method, path and optional JSON body and handing them to the shared request
     * helper. Path and body construction runs inside runCatching, so any exception thrown there comes
     * back as a local ApiResponse with status 400, an error code such as INVALID_LIST and a
     * user-facing message, and nothing is sent. Where a caller passes an idempotency key directly,
     * validateIdempotencyKey runs first and outside runCatching, so its failures propagate instead of
     * becoming a 400.
     */



    internal fun saveAutomationRule(rule: AutomationRule, idempotencyKey: String): ApiResponse {
        // The key is checked before the payload is built, so a bad key fails even for a valid
        // rule.
        validateIdempotencyKey(idempotencyKey)
        val payload = runCatching { automationRulePayload(rule) }.getOrElse {
            // Unlike the other builders, this one surfaces the exception's own message and falls
            // back to a generic text only when that message is null.
            return ApiResponse(400, null, "INVALID_AUTOMATION", it.message ?: "This automation rule is invalid.")
        }
        return request("POST", "/api/automations", payload, idempotencyKey = idempotencyKey)
    }

    fun getReportSchema(entity: String): ApiResponse {
        // The entity is placed into the query string unencoded, so it is accepted only when it
        // equals the first element of some REPORT_ENTITIES pair; any other value returns 400
        // INVALID_REPORT without a network call.
        if (REPORT_ENTITIES.none { it.first == entity }) {
            return ApiResponse(400, null, "INVALID_REPORT", "Choose a supported record type.")
        }
        return request("GET", "/api/filters/schema?entity=$entity")
    }

    fun runReport(payload: JSONObject, idempotencyKey: String): ApiResponse {
        validateIdempotencyKey(idempotencyKey)
        return request("POST", "/api/reports/explorer", payload, idempotencyKey = idempotencyKey)
    }

    internal fun readNativeReportQuery(
        query: NativeReportQuery,
        cursor: String? = null
    ): ApiResponse {
        // This read sends no idempotency key. An exception from the payload builder or from
        // teamItemSegment on the cursor yields the same 400 INVALID_REPORT, so a bad cursor
        // discards the whole query.
        val payload = runCatching {
            nativeReportQueryPayload(query).also { body ->
                // The cursor is validated as a path segment but sent unchanged.
                cursor?.let {
                    teamItemSegment(it)
                    body.put("cursor", it)
                }
            }
        }.getOrElse {
            return ApiResponse(400, null, "INVALID_REPORT", "Review this captured report query.")
        }
        return request("POST", "/api/reports/explorer", payload)
    }

    internal fun executeReportWrite(command: ReportWriteCommand): ApiResponse {
        // The local value shares its name with the request function called below and only supplies
        // the method, path and payload chosen by the builder; the command's own key is forwarded
        // as the idempotency key.
        val request = runCatching { reportWriteRequest(command) }.getOrElse {
            return ApiResponse(400, null, "INVALID_REPORT", "Review this captured report request.")
        }
        return request(
            request.method,
            request.path,
            request.payload,
            idempotencyKey = command.key
        )
    }

    fun saveReportAsList(payload: JSONObject, idempotencyKey: String): ApiResponse {
        validateIdempotencyKey(idempotencyKey)
        return request("POST", "/api/lists/saved", payload, idempotencyKey = idempotencyKey)
    }

    fun listTargets(): ApiResponse =
        request("GET", "/api/targets")

    internal fun executeTargetWrite(command: TargetWriteCommand): ApiResponse {
        // Same pattern as report writes: the builder picks method, path and payload, and any
        // exception it throws becomes 400 INVALID_TARGET.
        val request = runCatching { targetWriteRequest(command) }.getOrElse {
            return ApiResponse(400, null, "INVALID_TARGET", "Review this Target request.")
        }
        return request(
            request.method,
            request.path,
            request.payload,
            idempotencyKey = command.key
        )
    }

    internal fun saveTarget(id: String?, payload: JSONObject, idempotencyKey: String): ApiResponse {
        validateIdempotencyKey(idempotencyKey)
        val path = runCatching {
            // A null id means create, so the POST goes to the collection; otherwise the item path
            // from crmItemPath receives a PATCH.
            if (id == null) "/api/targets" else crmItemPath("targets", id)
        }.getOrElse { return ApiResponse(400, null, "INVALID_TARGET", "This Target could not be saved.") }
        return request(if (id == null) "POST" else "PATCH", path, payload, idempotencyKey = idempotencyKey)
    }

    internal fun archiveTarget(id: String, version: Int, idempotencyKey: String): ApiResponse {
        validateIdempotencyKey(idempotencyKey)
        val path = runCatching {
            // For example, version 3 gives the item path followed by ?version=3, while 0 or a
            // negative version makes require throw, which is caught as 400 INVALID_TARGET.
            require(version > 0)
            "${crmItemPath("targets", id)}?version=$version"
        }.getOrElse {
            return ApiResponse(400, null, "INVALID_TARGET", "This Target could not be archived.")
        }
        return request("DELETE", path, idempotencyKey = idempotencyKey)
    }

    /**
     * Counts are always requested through the fixed query flag, and no paging parameters are sent.
     */
    fun listReportSavedLists(): ApiResponse =
        request(
            "GET",
            "/api/lists/saved?withCounts=true"
        )

    internal fun executeSavedListOrder(command: SavedListOrderCommand): ApiResponse {
        // A failure while building the order request becomes 400 INVALID_LIST_ORDER; otherwise the
        // command's key is forwarded.
        val request = runCatching { savedListOrderRequest(command) }.getOrElse {
            return ApiResponse(400, null, "INVALID_LIST_ORDER", "Review this captured list order.")
        }
        return request(request.method, request.path, request.payload, idempotencyKey = command.key)
    }

    internal fun executeSavedViewWrite(command: SavedViewWriteCommand): ApiResponse {
        val request = runCatching { savedViewWriteRequest(command) }.getOrElse {
            return ApiResponse(400, null, "INVALID_LIST", "Review this saved-list request.")
        }
        return request(request.method, request.path, request.payload, idempotencyKey = command.key)
    }

    internal fun getSavedListMembers(id: String): ApiResponse {
        // The id passes through teamItemSegment before it is placed between the collection path
        // and /members, so any exception from it returns 400 before a request is made.
        val path = runCatching { "/api/lists/saved/${teamItemSegment(id)}/members" }.getOrElse {
            return ApiResponse(400, null, "INVALID_LIST", "Choose an available saved list.")
        }
        return request("GET", path)
    }

    internal fun executeSavedListMemberWrite(command: SavedListMemberCommand): ApiResponse {
        val request = runCatching { savedListMemberWriteRequest(command) }.getOrElse {
            return ApiResponse(400, null, "INVALID_LIST", "Review this captured membership request.")
        }
        return request(request.method, request.path, request.payload, idempotencyKey = command.key)
    }

    internal fun previewSavedListEnrollment(agentId: String, listId: String): ApiResponse {
        val path = runCatching {
            // listId must be non-blank and at most 300 characters, then it is URL-encoded as UTF-8
            // so characters such as & cannot split the query; for example "a b" becomes a+b.
            require(listId.isNotBlank() && listId.length <= 300)
            "${crmItemPath("agents", agentId)}/enroll?listId=${URLEncoder.encode(listId, Charsets.UTF_8.name())}"
        }.getOrElse { return ApiResponse(400, null, "INVALID_LIST", "Choose an available agent and list.") }
        return request("GET", path)
    }

    internal fun executeSavedListOutgoing(command: SavedListOutgoingCommand): ApiResponse {
        val request = runCatching { savedListOutgoingRequest(command) }.getOrElse {
            return ApiResponse(400, null, "INVALID_LIST", "Review this captured list request.")
        }
        return request(request.method, request.path, request.payload, idempotencyKey = command.key)
    }

    internal fun enrollSavedList(agentId: String, payload: JSONObject, idempotencyKey: String): ApiResponse {
        validateIdempotencyKey(idempotencyKey)
        // Enrollment POSTs to the same agent path as the preview, but the list travels in the
        // payload rather than the query.
        val path = runCatching { "${crmItemPath("agents", agentId)}/enroll" }.getOrElse {
            return ApiResponse(400, null, "INVALID_AGENT", "Choose an available agent.")
        }
        return request("POST", path, payload, idempotencyKey = idempotencyKey)
    }

    internal fun changeSavedListMembers(
        id: String,
        payload: JSONObject,
        undo: Boolean,
        idempotencyKey: String
    ): ApiResponse {
        validateIdempotencyKey(idempotencyKey)
        val path = runCatching { "${crmItemPath("lists/saved", id)}/members" }.getOrElse {
            return ApiResponse(400, null, "INVALID_LIST", "This list's membership could not be changed.")
        }
        return request(
            if (undo) "DELETE" else "POST",
            path,
            payload,
            idempotencyKey = idempotencyKey
        )
    }

    fun getReportSavedList(id: String): ApiResponse {
        val path = runCatching { crmItemPath("lists/saved", id) }.getOrElse {
            return ApiResponse(400, null, "INVALID_LIST", "This saved list could not be opened.")
        }
        return request("GET", path)
    }

    fun getReportSavedListResults(id: String, cursor: String? = null): ApiResponse {
        val path = runCatching {
            // A cursor must be null, or non-blank and at most 300 characters. Pages are fixed at
            // 25 with a total count, and an encoded cursor is appended with &, so "x/y" gives
            // ...results?limit=25&count=true&cursor=x%2Fy.
            require(cursor == null || (cursor.isNotBlank() && cursor.length <= 300))
            val encodedCursor =
                cursor?.let { "&cursor=${URLEncoder.encode(it, Charsets.UTF_8.name())}" }.orEmpty()
            "${crmItemPath("lists/saved", id)}/results?limit=25&count=true$encodedCursor"
        }.getOrElse { return ApiResponse(400, null, "INVALID_LIST", "This saved list page could not be loaded.") }
        return request("GET", path)
    }

    internal fun updateReportSavedList(
        id: String,
        payload: JSONObject,
        idempotencyKey: String
    ): ApiResponse {
        // The key is validated before the path is built, so an invalid key fails even for a valid
        // id.
        validateIdempotencyKey(idempotencyKey)
        val path = runCatching { crmItemPath("lists/saved", id) }.getOrElse {
            return ApiResponse(400, null, "INVALID_LIST", "This saved list could not be changed.")
        }
        return request("PATCH", path, payload, idempotencyKey = idempotencyKey)
    }


    /*
     * Wraps the app's HTTP calls for saved lists, exports, module records, company notes and activity,
     * projects and boards, turning arguments into a method, path and optional JSON body for `request`
     * or `legacyBoardRequest`. Most methods run in the same order: check the idempotency key, check
     * the fields, build the path inside `runCatching`, then send. If path building throws, the method
     * returns a local 400 `ApiResponse` with an error code and a message for the user, and no request
     * is sent. A few checks use `require` instead, so they throw to the caller rather than returning a
     * 400.
     */



    internal fun deleteReportSavedList(
        view: CrmSavedView,
        idempotencyKey: String,
    ): ApiResponse {
        validateIdempotencyKey(idempotencyKey)
        // The `require` runs inside `runCatching`, so an unmanageable view or a version of 0 or
        // below gives the same INVALID_LIST 400 as a bad id. The version is sent as a query
        // parameter.
        val path = runCatching { require(view.canManage && view.version > 0); crmItemPath("lists/saved", view.id) + "?version=${view.version}" }
            .getOrElse { return ApiResponse(400, null, "INVALID_LIST", "This saved list could not be deleted.") }
        return request("DELETE", path, idempotencyKey = idempotencyKey)
    }

    fun getExportStatus(id: String): ApiResponse {
        val path = runCatching { crmItemPath("exports", id) }
            .getOrElse { return ApiResponse(400, null, "INVALID_EXPORT_ID", "This export could not be checked.") }
        return request("GET", path)
    }

    fun getModuleRecord(module: String, id: String): ApiResponse {
        val path = runCatching { moduleRecordPath(module, id) }
            .getOrElse { return ApiResponse(400, null, "INVALID_RECORD_ID", "This record could not be opened.") }
        return request("GET", path)
    }

    fun getCompanyActivities(
        id: String,
        cursor: String? = null,
        types: List<String>? = null,
        query: String? = null,
    ): ApiResponse {
        val path = runCatching { companyActivitiesPath(id, cursor = cursor, types = types, query = query) }
            .getOrElse { return ApiResponse(400, null, "INVALID_COMPANY_ID", "Company activity could not be loaded.") }
        return request("GET", path)
    }

    fun createCompanyNote(
        companyId: String,
        body: String,
        pinned: Boolean,
        idempotencyKey: String,
    ): ApiResponse {
        validateIdempotencyKey(idempotencyKey)
        // Blankness is tested on the trimmed body, but the length limit applies to the raw body,
        // and the raw body is what gets sent. A note of 9,990 characters plus 20 trailing spaces
        // is rejected.
        if (body.trim().isEmpty() || body.length > 10_000) {
            return ApiResponse(400, null, "INVALID_NOTE", "Write a note before saving.")
        }
        // The company path is built only to validate the id; notes are posted to the shared collection.
        val path = runCatching { crmItemPath("companies", companyId); "/api/notes" }
            .getOrElse { return ApiResponse(400, null, "INVALID_COMPANY_ID", "The note could not be saved.") }
        return request(
            "POST",
            path,
            JSONObject().put("companyId", companyId).put("bodyMd", body).put("pinned", pinned),
            idempotencyKey = idempotencyKey,
        )
    }

    fun updateCompanyNote(
        id: String,
        body: String? = null,
        pinned: Boolean? = null,
        idempotencyKey: String,
    ): ApiResponse {
        validateIdempotencyKey(idempotencyKey)
        // At least one change is required. Body null with pinned false passes, while both null is
        // rejected as an empty update.
        if ((body != null && (body.trim().isEmpty() || body.length > 10_000)) || (body == null && pinned == null)) {
            return ApiResponse(400, null, "INVALID_NOTE", "The note changes are invalid.")
        }
        val path = runCatching { crmItemPath("notes", id) }
            .getOrElse { return ApiResponse(400, null, "INVALID_NOTE_ID", "The note could not be updated.") }
        return request(
            "PATCH",
            path,
            JSONObject().apply {
                if (body != null) put("bodyMd", body)
                if (pinned != null) put("pinned", pinned)
            },
            idempotencyKey = idempotencyKey,
        )
    }

    /**
     * Unlike the other note writes, this delete takes no idempotency key and passes none to
     * `request`.
     */
    fun deleteCompanyNote(id: String): ApiResponse {
        val path = runCatching { crmItemPath("notes", id) }
            .getOrElse { return ApiResponse(400, null, "INVALID_NOTE_ID", "The note could not be deleted.") }
        return request("DELETE", path)
    }

    fun getFormSubmissions(formId: String): ApiResponse {
        val path = runCatching { "${moduleRecordPath("Forms", formId)}/submissions" }
            .getOrElse { return ApiResponse(400, null, "INVALID_FORM_ID", "This form could not be opened.") }
        return request("GET", path)
    }

    fun archiveProject(id: String, version: Int, idempotencyKey: String): ApiResponse {
        validateIdempotencyKey(idempotencyKey)
        // This throws IllegalArgumentException with the message rather than returning a 400
        // `ApiResponse`, so callers must catch it.
        require(version > 0) { "The project version is invalid. Refresh and try again." }
        val path = runCatching { moduleRecordPath("Projects", id) }
            .getOrElse { return ApiResponse(400, null, "INVALID_PROJECT_ID", "This project could not be archived.") }
        return request(
            method = "PATCH",
            path = path,
            body = JSONObject().put("version", version).put("archived", true),
            idempotencyKey = idempotencyKey,
        )
    }

    fun createProject(name: String, idempotencyKey: String): ApiResponse {
        validateIdempotencyKey(idempotencyKey)
        val cleanName = name.trim()
        // The length is measured after trimming, so "   " counts as 0 and throws. The trimmed name
        // is the one sent.
        require(cleanName.length in 1..300) { "Enter a project name of 1 to 300 characters." }
        return request(
            method = "POST",
            path = "/api/task_projects",
            body = JSONObject().put("name", cleanName),
            idempotencyKey = idempotencyKey,
        )
    }

    /**
     * The method, path and body all come from `nativeBoardCreateRequest`. The call carries no
     * idempotency key.
     */
    internal fun executeNativeBoardCreate(command: NativeBoardCreateCommand): ApiResponse {
        val request = nativeBoardCreateRequest(command)
        return request(
            method = request.method,
            path = request.path,
            body = request.payload,
        )
    }

    @Throws(JSONException::class)
    fun createListItem(listId: String, title: String, description: String, priority: String, status: String?, due: String?, idempotencyKey: String): ApiResponse {
        // Title length counts trimmed text, but description length counts the raw text. `due` must
        // parse with `Instant.parse`, meaning an ISO-8601 instant with a zone designator such as
        // Z. These `require` calls throw with no message instead of returning a 400.
        validateIdempotencyKey(idempotencyKey); require(title.trim().length in 1..2000 && description.length <= 10000 && priority in setOf("high", "normal", "low")); if (due != null) require(runCatching { Instant.parse(due) }.isSuccess)
        // An empty trimmed description is sent as JSON null, not as "". A null or blank status
        // leaves the key out, and a null due leaves it out too.
        val payload = JSONObject().put("text", title.trim()).put("description", description.trim().ifEmpty { JSONObject.NULL }).put("priority", priority).also { item ->
            status?.takeIf(String::isNotBlank)?.let { item.put("status", it) }
            due?.let { item.put("due", it) }
        }
        // The list id is checked only after the fields, so bad fields throw even when the id is
        // also invalid.
        val path = runCatching { listItemPath(listId) }.getOrElse { return ApiResponse(400, null, "INVALID_LIST_ID", "This board could not be updated.") }
        return legacyBoardRequest("POST", path, payload, idempotencyKey)
    }

    fun updateListItem(listId: String, seq: Int, changes: JSONObject, idempotencyKey: String): ApiResponse {
        // `changes` is forwarded unchanged. Only the path, built from the list id and item `seq`,
        // is validated here.
        validateIdempotencyKey(idempotencyKey); val path = runCatching { listItemPath(listId, seq) }.getOrElse { return ApiResponse(400, null, "INVALID_LIST_ITEM", "This board item could not be updated.") }
        return legacyBoardRequest("PATCH", path, changes, idempotencyKey)
    }

    fun deleteListItem(listId: String, seq: Int, idempotencyKey: String): ApiResponse {
        validateIdempotencyKey(idempotencyKey); val path = runCatching { listItemPath(listId, seq) }.getOrElse { return ApiResponse(400, null, "INVALID_LIST_ITEM", "This board item could not be deleted.") }
        return legacyBoardRequest("DELETE", path, key = idempotencyKey)
    }

    fun updateList(listId: String, changes: JSONObject, idempotencyKey: String): ApiResponse {
        // Exactly one key is allowed, and it must be one of the four named settings. For example,
        // {"title":"A","archived":true} has length 2 and gets a 400.
        validateIdempotencyKey(idempotencyKey); if (changes.length() != 1 || !changes.keys().asSequence().all { it in setOf("title","privacy","permission","archived") }) return ApiResponse(400, null, "INVALID_LIST_UPDATE", "Choose one supported board setting.")
        val path = runCatching { moduleRecordPath("Lists", listId) }.getOrElse { return ApiResponse(400, null, "INVALID_LIST_ID", "This board could not be updated.") }
        return legacyBoardRequest("PATCH", path, changes, idempotencyKey)
    }

    fun getListAggregate(listId: String): ApiResponse {
        // This read goes through plain `request`, while the list writes in this file use
        // `legacyBoardRequest`.
        val path = runCatching { "${moduleRecordPath("Lists", listId)}/aggregate" }.getOrElse { return ApiResponse(400, null, "INVALID_LIST_ID", "This board summary could not be loaded.") }
        return request("GET", path)
    }

    fun deleteList(listId: String, idempotencyKey: String): ApiResponse {
        // The board record path is the same one `updateList` uses, here sent as DELETE with the
        // idempotency key.
        validateIdempotencyKey(idempotencyKey); val path = runCatching { moduleRecordPath("Lists", listId) }.getOrElse { return ApiResponse(400, null, "INVALID_LIST_ID", "This board could not be deleted.") }
        return legacyBoardRequest("DELETE", path, key = idempotencyKey)
    }


    /*
     * Wraps the workspace HTTP API. Each public method turns ids or a command into a method, path and
     * payload through path and request builders, then passes them to the shared request helper. Form
     * writes check their key and id but always end in a fixed 409 refusal, so only the form read goes
     * through request. The CSV export is the one call that opens its own HTTPS connection. It runs
     * between sessionGate.begin and finish, and rechecks the scope before reading cookies, before
     * sending and after the response, so an account or workspace switch mid-download yields
     * SESSION_CHANGED instead of data.
     */
    /**
     * origin is joined directly in front of the export path to build its URL, and also keys the cookie
     * lookup in sessionStore.
     */


    /**
     * The key check runs before any path building. Only a failed path build maps to the 400. A
     * valid pair still gets the 409 form refusal.
     */
    fun retryFormNotification(formId: String, submissionId: String, idempotencyKey: String): ApiResponse {
        validateIdempotencyKey(idempotencyKey)
        val path = runCatching {
            // Only the text after the last '/' of the built path is kept. A built path ending in
            // "/s1" gives "s1", and one with no '/' is kept whole.
            val id = moduleRecordPath("Forms", submissionId).substringAfterLast('/')
            "${moduleRecordPath("Forms", formId)}/submissions/$id/retry"
        }.getOrElse {
            return ApiResponse(400, null, "INVALID_SUBMISSION_ID", "This notification could not be retried.")
        }
        return formLegacyRefusal()
    }

    /** Like the other legacy form writes, a valid pair gets the 409 form refusal. */
    fun deleteSubmission(formId: String, submissionId: String): ApiResponse {
        runCatching { "${moduleRecordPath("Forms", formId)}/submissions/${moduleRecordPath("Forms", submissionId).substringAfterLast('/')}" }
            .getOrElse { return ApiResponse(400, null, "INVALID_SUBMISSION_ID", "Submission could not be deleted.") }
        return formLegacyRefusal()
    }

    fun setFormPublished(formId: String, published: Boolean, idempotencyKey: String): ApiResponse {
        validateIdempotencyKey(idempotencyKey)
        // Only the path build sits inside runCatching. Anything thrown by validateIdempotencyKey
        // is not turned into a 400 and leaves the method.
        val path = runCatching { "${moduleRecordPath("Forms", formId)}/publish" }.getOrElse {
            return ApiResponse(400, null, "INVALID_FORM_ID", "This form could not be updated.")
        }
        return formLegacyRefusal()
    }

    fun getCampaignBuilder(id: String): ApiResponse {
        // Any failure building the campaign path becomes a 400 without a request. Otherwise the
        // builder is read with a plain GET.
        val path = runCatching { "${moduleRecordPath("Campaigns", id)}/builder" }.getOrElse {
            return ApiResponse(400, null, "INVALID_CAMPAIGN_ID", "This campaign could not be opened.")
        }
        return request("GET", path)
    }

    fun getFormDefinition(id: String): ApiResponse {
        // Form reads use the lowercase crmItemPath route, not the module record path used by the
        // publish and retry calls.
        val path = runCatching { crmItemPath("forms", id) }.getOrElse {
            return ApiResponse(400, null, "INVALID_FORM_ID", "The form could not be loaded.")
        }
        return request("GET", path)
    }

    /**
     * Unlike the other form writes, this one skips the key check and refuses at once.
     */
    fun createForm(title: String, idempotencyKey: String): ApiResponse =
        formLegacyRefusal()

    // Form writes are refused while an original Page/Form request is still held.
    private fun formLegacyRefusal(): ApiResponse =
        ApiResponse(
            409,
            null,
            "ORIGINAL_FORM_REQUEST_HELD",
            "Use the retained existing Form controls. Read or release any original Page/Form request before another change."
        )

    fun updateForm(form: CrmFormDefinition, idempotencyKey: String): ApiResponse {
        validateIdempotencyKey(idempotencyKey)
        // An id that cannot become a path gives 400 INVALID_FORM_ID, and every other id gets the
        // 409 refusal.
        val path = runCatching { crmItemPath("forms", form.id) }.getOrElse {
            return ApiResponse(400, null, "INVALID_FORM_ID", "The form could not be updated.")
        }
        return formLegacyRefusal()
    }

    fun deleteForm(formId: String, idempotencyKey: String): ApiResponse {
        validateIdempotencyKey(idempotencyKey)
        val path = runCatching { crmItemPath("forms", formId) }.getOrElse {
            return ApiResponse(400, null, "INVALID_FORM_ID", "This form could not be deleted.")
        }
        return formLegacyRefusal()
    }

    fun listCalendarEvents(from: Instant, to: Instant): ApiResponse {
        // Equal instants are rejected too, so the window always has a positive length.
        if (from >= to) throw IllegalArgumentException("Calendar start must be before its end.")
        // Instant.toString gives ISO-8601 text whose colons URLEncoder turns into %3A, so the
        // query survives.
        val encodedFrom = URLEncoder.encode(from.toString(), Charsets.UTF_8.name())
        val encodedTo = URLEncoder.encode(to.toString(), Charsets.UTF_8.name())
        // %2C is an encoded comma, so the types sent are task, call, meeting and campaign.
        return request("GET", "/api/calendar?from=$encodedFrom&to=$encodedTo&types=task%2Ccall%2Cmeeting%2Ccampaign")
    }

    internal fun getNativeCalendarEvent(id: String): ApiResponse =
        request("GET", nativeCalendarPath(id))

    internal fun getNativeNotesMeeting(id: String): ApiResponse =
        request("GET", nativeMeetingPath(id))

    internal fun getNativeMeetingNotes(id: String): ApiResponse =
        request("GET", nativeMeetingNotesPath(id))

    /**
     * The id goes through teamItemSegment, as for the task board read, instead of being placed in
     * the path as given.
     */
    internal fun getNativeMeetingNotesTask(id: String): ApiResponse =
        request("GET", "/api/tasks/${teamItemSegment(id)}")

    internal fun getNativeMeetingTaskCandidates(command: NativeMeetingNotesCommand): ApiResponse =
        request("GET", nativeMeetingTaskCandidatesPath(command))

    internal fun executeNativeMeetingNotes(command: NativeMeetingNotesCommand): ApiResponse {
        val request = nativeMeetingNotesRequest(command)
        // command.key is sent as the idempotency key, tying repeated sends of one meeting-notes
        // command together.
        return request(request.method, request.path, request.payload, idempotencyKey = command.key)
    }


    /**
     * Contact channel and privacy commands go out with neither an idempotency key nor the interactive-session
     * flag.
     */
    internal fun executeNativeContactChannel(
        command: NativeContactChannelCommand
    ): ApiResponse {
        val request = nativeContactChannelRequest(command)
        return request(
            request.method,
            request.path,
            request.payload
        )
    }


    internal fun executeNativePrivacy(command: NativePrivacyCommand): ApiResponse {
        val request = nativePrivacyRequest(command)
        return request(request.method, request.path, request.payload)
    }


    internal fun getNativeTaskBoard(id: String): ApiResponse =
        request("GET", "/api/lists/${teamItemSegment(id)}")

    /**
     * Board comment and activity reads require the interactive session, unlike the share and
     * board reads.
     */
    internal fun getNativeBoardComments(publicId: String, seq: Int): ApiResponse =
        request("GET", nativeBoardCommentPath(publicId, seq), requireInteractiveSession = true)

    internal fun getNativeBoardActivity(publicId: String): ApiResponse =
        request("GET", nativeBoardActivityPath(publicId), requireInteractiveSession = true)

    /**
     * The command's mutationId travels with the request alongside the interactive-session flag, instead of an
     * idempotency key.
     */
    internal fun executeNativeBoardComment(command: NativeBoardCommentCommand): ApiResponse {
        val request = nativeBoardCommentRequest(command)
        return request(
            request.method,
            request.path,
            request.payload,
            requireInteractiveSession = true,
            clientMutationId = command.mutationId
        )
    }

    internal fun getNativeBoardShares(id: String): ApiResponse =
        request("GET", nativeBoardSharesPath(id))

    internal fun executeNativeBoardShare(command: NativeBoardShareCommand): ApiResponse {
        val request = nativeBoardShareRequest(command)
        return request(request.method, request.path, request.payload, idempotencyKey = command.key)
    }

    /**
     * CSV import requires the interactive session but carries no idempotency key.
     */
    internal fun importNativeBoardCsv(command: NativeBoardCsvCommand): ApiResponse {
        val request = nativeBoardCsvRequest(command)
        return request(request.method, request.path, request.payload, requireInteractiveSession = true)
    }

    internal fun exportNativeBoardCsv(
        publicId: String,
        completed: Boolean,
        todo: Boolean
    ): NativeBoardCsvResponse {
        val path = nativeBoardCsvExportPath(publicId, completed, todo)
        // begin returns null when no scope can be opened, and then nothing is read or sent.
        val scope = sessionGate.begin(false) ?: return NativeBoardCsvResponse(
            0,
            errorCode = "SESSION_CHANGED",
            message = "Reload after the account or workspace change."
        )
        try {
            var cookies: String? = null
            // The cookie header is read only while the scope is still current. A switch between
            // begin and here returns SESSION_CHANGED, and finish still runs.
            if (!sessionGate.applyIfCurrent(scope) {
                    cookies = sessionStore.readCookieHeader(origin)
                }
            ) {
                return NativeBoardCsvResponse(
                    0,
                    errorCode = "SESSION_CHANGED"
                )
            }
            // current rechecks the scope, send performs the download, and refused builds the
            // INTERACTIVE_SESSION_REQUIRED reply.
            return dispatchNativeBoardCsvCookie(
                cookie = cookies,
                current = {
                    sessionGate.applyIfCurrent(scope) {}
                },
                send = { cookieHeader ->
                    val connection = (URL(origin + path)
                        .openConnection() as HttpsURLConnection)
                    connection.requestMethod = "GET"
                    connection.connectTimeout = 12_000
                    connection.readTimeout = 20_000
                    connection.instanceFollowRedirects = false
                    connection.setRequestProperty("Accept", "text/csv")
                    connection.setRequestProperty("Cache-Control", "no-store")
                    connection.setRequestProperty("X-Client-App", "android/0.2.5")
                    connection.setRequestProperty("Cookie", cookieHeader)
                    try {
                        // Rechecked just before responseCode, which is where HttpsURLConnection
                        // actually connects and sends.
                        if (!sessionGate.applyIfCurrent(scope) {}
                        ) return@dispatchNativeBoardCsvCookie NativeBoardCsvResponse(
                            0,
                            errorCode = "SESSION_CHANGED"
                        )
                        // Redirects are disabled above, so a 3xx status ends here as a non-200
                        // reply, not a followed download.
                        val status = connection.responseCode
                        // Set-Cookie is matched case-insensitively because header names can arrive
                        // in any case. Null value lists become empty.
                        val setCookies = connection.headerFields
                            .filterKeys { it.equals("Set-Cookie", ignoreCase = true) }
                            .values.flatMap { it.orEmpty() }
                        // A null from applySessionHeaders ends the download as SESSION_CHANGED
                        // before the body is read.
                        val headers = applySessionHeaders(
                            "GET",
                            path,
                            status,
                            setCookies,
                            scope,
                            cookieHeader,
                            null
                        ) ?: return@dispatchNativeBoardCsvCookie NativeBoardCsvResponse(
                            0,
                            errorCode = "SESSION_CHANGED"
                        )
                        // 401 maps to UNAUTHENTICATED and every other non-200 to
                        // CSV_EXPORT_UNAVAILABLE. The message can reflect a Retry-After delay.
                        if (status != 200) {
                            NativeBoardCsvResponse(
                                status,
                                errorCode = if (status == 401) "UNAUTHENTICATED" else "CSV_EXPORT_UNAVAILABLE",
                                message = safeApiErrorMessage(
                                    null,
                                    status,
                                    null,
                                    retryAfterSeconds(connection.getHeaderField("Retry-After"))
                                )
                            )
                        } else {
                            val contentType = connection.getHeaderField("Content-Type")
                            // The download is capped at 25 MiB.
                            val bytes = connection.inputStream.use {
                                // 26_214_400 is 25 × 1,048,576 bytes. The reader receives this cap
                                // together with the stream, which use closes.
                                readNativeBoardCsvBytes(it, 26_214_400)
                            }
                            parseNativeBoardCsvDownload(status, contentType, bytes)
                        }.let { response ->
                            if (sessionGate.applyIfCurrent(headers.scope) {}
                            ) {
                                // The parsed or error reply is returned only while headers.scope
                                // is still current. Otherwise SESSION_CHANGED replaces it.
                                response
                            } else {
                                NativeBoardCsvResponse(
                                    0,
                                    errorCode = "SESSION_CHANGED"
                                )
                            }
                        }
                    } finally {
                        // Disconnect runs on every exit from the connection block, including the
                        // labeled early returns.
                        connection.disconnect()
                    }
                },
                refused = {
                    NativeBoardCsvResponse(
                        0,
                        errorCode = "INTERACTIVE_SESSION_REQUIRED",
                        message = "Sign in with your workspace session before using board CSV files."
                    )
                }
            )
        } catch (_: Exception) {
            // Any exception, including one from URL building or reading past the cap, collapses
            // into this reply, and no file is saved.
            return NativeBoardCsvResponse(
                0,
                errorCode = "CSV_EXPORT_UNAVAILABLE",
                message = "The CSV download could not be verified within the native file limit. No file was saved."
            )
        } finally {
            // finish pairs with the successful begin and runs on every path after it, including
            // early returns and exceptions.
            sessionGate.finish(scope)
        }
    }

    internal fun executeNativeBoardTaskLifecycle(command: NativeBoardTaskLifecycleCommand): ApiResponse {
        val request = nativeBoardTaskLifecycleRequest(command)
        // Task lifecycle changes carry command.key as the idempotency key, like board shares and
        // meeting notes.
        return request(request.method, request.path, request.payload, idempotencyKey = command.key)
    }

    /**
     * cursor defaults to null, and is passed with includeArchived into nativeBoardsPath to build
     * the path.
     */
    internal fun getNativeBoards(includeArchived: Boolean, cursor: String? = null): ApiResponse =
        request("GET", nativeBoardsPath(includeArchived, cursor))


    /*
     * Turns app actions on calendar events, campaigns, opportunities and native board, meeting and
     * calendar commands into HTTP calls, each sent through the shared request method with a method,
     * path, optional JSON payload and optional idempotency key. Native commands are first mapped to a
     * method, path and payload by helper functions and then sent unchanged. The direct methods check
     * their idempotency key first, then build the item path inside runCatching. If that path or the
     * payload cannot be built, they return a local ApiResponse with status 400 and an error code and
     * make no request. Argument-range checks use require and throw instead of returning a response.
     */


    /**
     * The command is mapped to a method, path and payload first, and the command's own key goes
     * with the call so a repeated command can reuse it.
     */
    internal fun executeNativeBoardLifecycle(command: NativeBoardLifecycleCommand): ApiResponse {
        val request = nativeBoardLifecycleRequest(command)
        return request(request.method, request.path, request.payload, idempotencyKey = command.key)
    }

    internal fun executeNativeBoardTask(command: NativeBoardTaskCommand): ApiResponse {
        val request = nativeBoardTaskRequest(command)
        return request(request.method, request.path, request.payload, idempotencyKey = command.key)
    }

    internal fun executeNativeMeeting(command: NativeMeetingCommand): ApiResponse {
        val request = nativeMeetingRequest(command)
        return request(request.method, request.path, request.payload, idempotencyKey = command.key)
    }

    internal fun getNativeMeetingFollowUpCandidates(command: NativeMeetingCommand): ApiResponse =
        request("GET", nativeMeetingFollowUpCandidatesPath(command))

    /**
     * Unlike the other native commands, the key is not command.key but is produced by
     * nativeCalendarReplayKey from the whole command.
     */
    internal fun executeNativeCalendar(command: NativeCalendarCommand): ApiResponse {
        val request = nativeCalendarRequest(command)
        return request(
            request.method,
            request.path,
            request.payload,
            idempotencyKey = nativeCalendarReplayKey(command)
        )
    }

    fun createCalendarEvent(
        title: String,
        startsAt: String,
        endsAt: String,
        timezone: String,
        idempotencyKey: String
    ): ApiResponse {
        // The key is checked before anything else, so a bad key is handled before any path or
        // payload is built.
        validateIdempotencyKey(idempotencyKey)
        return request(
            "POST",
            "/api/calendar/events",
            calendarEventCreatePayload(title, startsAt, endsAt, timezone),
            idempotencyKey = idempotencyKey
        )
    }

    fun updateCalendarEvent(
        event: CalendarEvent,
        title: String,
        startsAt: String,
        endsAt: String,
        idempotencyKey: String
    ): ApiResponse {
        validateIdempotencyKey(idempotencyKey)
        // Any exception from crmItemPath on the event's apiId becomes null. The method then
        // returns a 400 INVALID_CALENDAR_EVENT response and sends no PATCH.
        val path = runCatching { crmItemPath("calendar/events", event.apiId) }
            .getOrNull()
            ?: return ApiResponse(
                400,
                null,
                "INVALID_CALENDAR_EVENT",
                "The meeting could not be updated."
            )
        return request(
            "PATCH",
            path,
            calendarEventUpdatePayload(event, title, startsAt, endsAt),
            idempotencyKey = idempotencyKey
        )
    }

    fun deleteCalendarEvent(event: CalendarEvent, idempotencyKey: String): ApiResponse {
        validateIdempotencyKey(idempotencyKey)
        val path = runCatching { crmItemPath("calendar/events", event.apiId) }
            .getOrNull()
            ?: return ApiResponse(
                400,
                null,
                "INVALID_CALENDAR_EVENT",
                "The meeting could not be deleted."
            )
        return request(
            "DELETE",
            path,
            calendarEventDeletePayload(event),
            idempotencyKey = idempotencyKey
        )
    }

    fun respondToCalendarEvent(
        event: CalendarEvent,
        response: String,
        idempotencyKey: String
    ): ApiResponse {
        validateIdempotencyKey(idempotencyKey)
        // The "/respond" suffix is added inside runCatching, so it is only used when crmItemPath
        // succeeds for this event.
        val path = runCatching { crmItemPath("calendar/events", event.apiId) + "/respond" }
            .getOrNull()
            ?: return ApiResponse(
                400,
                null,
                "INVALID_CALENDAR_EVENT",
                "Your response could not be saved."
            )
        return request(
            "POST",
            path,
            calendarEventResponsePayload(event, response),
            idempotencyKey = idempotencyKey
        )
    }

    fun getCampaignPreflight(id: String, offset: Int, limit: Int = 500): ApiResponse {
        // Only a page size of exactly 500 is accepted, and the offset must not be negative. Other
        // values throw IllegalArgumentException and are not turned into a 400 response. For
        // example, offset 500 asks for the second page.
        require(offset >= 0 && limit == 500) { "Unsupported recipient review page." }
        val path = runCatching {
            "${moduleRecordPath("Campaigns", id)}/preflight?offset=$offset&limit=$limit"
        }.getOrNull() ?: return ApiResponse(
            400,
            null,
            "INVALID_CAMPAIGN_ID",
            "The campaign could not be reviewed."
        )
        return request("GET", path)
    }

    fun getCampaignRecipients(id: String, cursor: String?, limit: Int = 50): ApiResponse {
        // A limit outside 1..1000 throws IllegalArgumentException before the path is built.
        require(limit in 1..1000)
        val path = runCatching {
            val options = buildList {
                add("limit=$limit")
                // A null or blank cursor is left out, so the first page is requested. A cursor
                // such as "a b" is URL-encoded, which gives "limit=50&cursor=a+b".
                cursor?.takeIf(String::isNotBlank)?.let {
                    add("cursor=${URLEncoder.encode(it, Charsets.UTF_8.name())}")
                }
            }.joinToString("&")
            "${moduleRecordPath("Campaigns", id)}/recipients?$options"
        }.getOrNull()
            ?: return ApiResponse(
                400,
                null,
                "INVALID_CAMPAIGN_ID",
                "Campaign recipients could not be loaded."
            )
        return request("GET", path)
    }

    fun approveCampaign(
        id: String,
        reviewedSuspiciousEmailIds: List<String>,
        idempotencyKey: String
    ): ApiResponse {
        validateIdempotencyKey(idempotencyKey)
        // At most 1000 reviewed ids are allowed, and no id may appear twice. For example,
        // ["x","x"] has one distinct entry against a size of 2, so it throws.
        require(reviewedSuspiciousEmailIds.size <= 1000)
        require(reviewedSuspiciousEmailIds.distinct().size == reviewedSuspiciousEmailIds.size)
        val path = runCatching { moduleRecordPath("Campaigns", id) + "/approve" }.getOrNull()
            ?: return ApiResponse(
                400,
                null,
                "INVALID_CAMPAIGN_ID",
                "The campaign could not be queued."
            )
        return request(
            "POST",
            path,
            JSONObject()
                .put("reviewedSuspiciousEmailIds", JSONArray(reviewedSuspiciousEmailIds)),
            idempotencyKey = idempotencyKey
        )
    }

    // Saving from the native builder is not offered; the caller is always asked to review first.
    internal fun saveCampaignBuilder(
        draft: CampaignBuilderDraft,
        name: String,
        sender: String,
        step: Int,
        recipientMode: String,
        recipientInput: String,
        subject: String,
        messageBody: String,
        idempotencyKey: String
    ): ApiResponse = ApiResponse(
        409,
        null,
        "CAMPAIGN_REVIEW_REQUIRED",
        "Read and review the scoped native Campaign builder before saving."
    )

    fun listOpportunities(pipelineId: String, statusId: String? = null): ApiResponse {
        // The whole value must be 1 to 200 unreserved URL characters. That is why both ids can go
        // into the query below without encoding. An empty id, or one with a space such as "pipe
        // 1", gets the 400 response.
        val safePattern = Regex("[A-Za-z0-9._~-]{1,200}")
        if (
            !safePattern.matches(pipelineId) ||
            (statusId != null && !safePattern.matches(statusId))
        ) {
            return ApiResponse(400, null, "INVALID_FILTER", "The selected pipeline filter is invalid.")
        }
        val query = buildList {
            add("pipelineId=$pipelineId")
            // statusId is only added when it is present. With pipelineId "p1" and no status, the
            // query is just "pipelineId=p1".
            if (statusId != null) add("statusId=$statusId")
        }.joinToString("&")
        return request("GET", "/api/opportunities?$query")
    }

    fun listPipelines(): ApiResponse = request("GET", "/api/pipelines")

    internal fun getNativeOpportunity(id: String): ApiResponse =
        request("GET", opportunityItemPath(id))

    internal fun readNativeOpportunityCandidates(command: NativeOpportunityCommand): ApiResponse {
        // The create request is built only to read its payload. It must not be null, and getString
        // throws if companyId or pipelineId is missing. The action check runs after the build, so
        // any error from building the request shows first.
        val payload = requireNotNull(nativeOpportunityRequest(command).payload)
        require(command.action == "create")
        // This reads existing opportunities for the same company and pipeline, at most 200, before
        // anything is created.
        return request(
            "GET",
            "/api/opportunities?companyId=${URLEncoder.encode(payload.getString("companyId"), "UTF-8")}" +
                "&pipelineId=${URLEncoder.encode(payload.getString("pipelineId"), "UTF-8")}&limit=200"
        )
    }

    internal fun executeNativeOpportunity(command: NativeOpportunityCommand): ApiResponse {
        val request = nativeOpportunityRequest(command)
        return request(request.method, request.path, request.payload, idempotencyKey = command.key)
    }

    fun moveOpportunity(
        id: String,
        toStatusId: String,
        expectedFromStatusId: String?
    ): ApiResponse {
        // Unlike update and delete, a move takes no idempotency key, and the PATCH below is sent
        // without one.
        val path = runCatching { opportunityItemPath(id) }.getOrNull()
            ?: return ApiResponse(
                400,
                null,
                "INVALID_OPPORTUNITY_ID",
                "This opportunity could not be moved."
            )
        // Any failure to build the move payload is reported as an invalid stage, whatever the
        // cause.
        val payload = runCatching {
            opportunityMovePayload(toStatusId, expectedFromStatusId)
        }.getOrNull() ?: return ApiResponse(
            400,
            null,
            "INVALID_STAGE_ID",
            "Choose a valid opportunity stage."
        )
        return request("PATCH", path, payload)
    }

    fun updateOpportunity(
        id: String,
        name: String,
        valueDollars: String,
        valuePeriod: String,
        confidence: String,
        expectedCloseAt: String,
        idempotencyKey: String,
        ownerId: String? = null
    ): ApiResponse {
        validateIdempotencyKey(idempotencyKey)
        val path = runCatching { opportunityItemPath(id) }.getOrNull()
            ?: return ApiResponse(
                400,
                null,
                "INVALID_OPPORTUNITY_ID",
                "This opportunity could not be updated."
            )
        // The other methods send fixed text. Here the exception's own message is returned to the
        // caller, and the generic text is used only when that message is null.
        val payload = runCatching {
            opportunityUpdatePayload(
                name,
                valueDollars,
                valuePeriod,
                confidence,
                expectedCloseAt,
                ownerId
            )
        }.getOrElse {
            // This return leaves updateOpportunity itself, because getOrElse is inline, so no
            // PATCH is sent.
            return ApiResponse(
                400,
                null,
                "INVALID_OPPORTUNITY",
                it.message ?: "Check the opportunity details."
            )
        }
        return request("PATCH", path, payload, idempotencyKey = idempotencyKey)
    }

    fun deleteOpportunity(id: String, idempotencyKey: String): ApiResponse {
        validateIdempotencyKey(idempotencyKey)
        val path = runCatching { opportunityItemPath(id) }.getOrNull()
            ?: return ApiResponse(
                400,
                null,
                "INVALID_OPPORTUNITY_ID",
                "This opportunity could not be removed."
            )
        // The delete sends no payload. Only the item path and the key reach request.
        return request("DELETE", path, idempotencyKey = idempotencyKey)
    }


    /*
     * Wraps the server's HTTP endpoints for opportunities, tasks, call logs, native calls and board
     * attachments, plus sign-out, and returns every outcome as an ApiResponse. Each mutating method
     * first checks its idempotency key and then builds its path and payload with helper functions. If
     * a builder throws, the method returns a local 400 response and never reaches request. Logout and
     * the attachment download take a scope from sessionGate and touch sessionStore only inside
     * applyIfCurrent, so a newer session change made by another caller is not overwritten.
     * browserAttempt is shared state that logout resets.
     */

    fun createOpportunity(
        companyId: String,
        pipelineId: String,
        statusId: String,
        name: String,
        valueDollars: String,
        valuePeriod: String,
        confidence: String,
        expectedCloseAt: String,
        idempotencyKey: String,
        ownerId: String? = null,
    ): ApiResponse {
        // The key check runs before any payload work, in this method and in every other task and
        // call-log mutation.
        validateIdempotencyKey(idempotencyKey)
        // If the builder throws, the result is a 400 with code INVALID_OPPORTUNITY and the
        // exception message as the preview, and nothing is sent.
        val payload = runCatching {
            opportunityCreatePayload(
                companyId,
                pipelineId,
                statusId,
                name,
                valueDollars,
                valuePeriod,
                confidence,
                expectedCloseAt,
                ownerId,
            )
        }.getOrElse {
            return ApiResponse(
                status = 400,
                body = null,
                errorCode = "INVALID_OPPORTUNITY",
                message = it.message ?: "Check the opportunity details.",
            )
        }
        return request(
            method = "POST",
            path = "/api/opportunities",
            body = payload,
            idempotencyKey = idempotencyKey,
        )
    }

    fun createTask(
        text: String,
        kind: String,
        idempotencyKey: String,
        dueAt: String? = null,
        companyId: String? = null,
        contactId: String? = null,
        assigneeId: String? = null,
    ): ApiResponse {
        validateIdempotencyKey(idempotencyKey)
        return request(
            method = "POST",
            path = "/api/tasks",
            body = taskCreatePayload(text, kind, dueAt, companyId, contactId, assigneeId),
            idempotencyKey = idempotencyKey,
        )
    }

    fun updateTask(
        id: String,
        text: String,
        kind: String,
        dueAt: String?,
        idempotencyKey: String,
        assigneeId: String? = null,
        companyId: String? = null,
        contactId: String? = null,
    ): ApiResponse {
        validateIdempotencyKey(idempotencyKey)
        // A rejected id produces a fixed preview text rather than the exception message, so the id
        // is never echoed back.
        val path = runCatching { taskItemPath(id) }.getOrElse {
            return ApiResponse(
                status = 400,
                body = null,
                errorCode = "INVALID_TASK_ID",
                message = "The task could not be updated.",
            )
        }
        return request(
            method = "PATCH",
            path = path,
            body = taskUpdatePayload(text, kind, dueAt, assigneeId, companyId, contactId),
            idempotencyKey = idempotencyKey,
        )
    }

    fun createCallLog(
        direction: String?,
        toNumber: String?,
        fromNumber: String?,
        contactId: String?,
        companyId: String?,
        disposition: String?,
        durationSec: Int?,
        startedAt: String?,
        idempotencyKey: String,
    ): ApiResponse {
        validateIdempotencyKey(idempotencyKey)
        // This follows the same pattern as the opportunity builder. Builder exceptions become
        // INVALID_CALL_LOG, and all the nullable fields are passed through unchanged for the
        // builder to accept or reject.
        val payload = runCatching {
            callLogCreatePayload(
                direction,
                toNumber,
                fromNumber,
                contactId,
                companyId,
                disposition,
                durationSec,
                startedAt,
            )
        }.getOrElse {
            return ApiResponse(
                status = 400,
                body = null,
                errorCode = "INVALID_CALL_LOG",
                message = it.message ?: "Check the call details.",
            )
        }
        return request(
            method = "POST",
            path = "/api/activities/calls",
            body = payload,
            idempotencyKey = idempotencyKey,
        )
    }

    internal fun getNativeCall(id: String): ApiResponse = request("GET", nativeCallPath(id))

    /**
     * All filters and the optional command are only forwarded to nativeCallListPath, and nothing
     * is checked here.
     */
    internal fun listNativeCalls(
        cursor: String? = null,
        query: String = "",
        direction: String = "",
        state: String = "",
        command: NativeCallCommand? = null,
    ): ApiResponse = request("GET", nativeCallListPath(cursor, query, direction, state, command))

    internal fun executeNativeCall(command: NativeCallCommand): ApiResponse {
        // Method, path and payload all come from the plan. command.key is passed as the
        // idempotency key.
        val requestPlan = nativeCallRequest(command)
        return request(
            method = requestPlan.method,
            path = requestPlan.path,
            body = requestPlan.payload,
            idempotencyKey = command.key,
        )
    }

    fun updateTaskFields(
        id: String,
        fields: JSONObject,
        idempotencyKey: String,
    ): ApiResponse {
        validateIdempotencyKey(idempotencyKey)
        // The payload is checked before the path, so when both the fields and the id are bad, the
        // caller gets INVALID_TASK_UPDATE.
        val payload = runCatching { taskPatchPayload(fields) }.getOrElse {
            return ApiResponse(
                status = 400,
                body = null,
                errorCode = "INVALID_TASK_UPDATE",
                message = it.message ?: "The task could not be updated.",
            )
        }
        val path = runCatching { taskItemPath(id) }.getOrElse {
            return ApiResponse(
                status = 400,
                body = null,
                errorCode = "INVALID_TASK_ID",
                message = "The task could not be updated.",
            )
        }
        return request(
            method = "PATCH",
            path = path,
            body = payload,
            idempotencyKey = idempotencyKey,
        )
    }

    fun setTaskCompletion(
        id: String,
        completed: Boolean,
        idempotencyKey: String,
    ): ApiResponse {
        validateIdempotencyKey(idempotencyKey)
        val path = runCatching { taskItemPath(id) }.getOrElse {
            return ApiResponse(
                status = 400,
                body = null,
                errorCode = "INVALID_TASK_ID",
                message = "The task could not be updated.",
            )
        }
        return request(
            method = "PATCH",
            path = path,
            body = taskCompletionPayload(completed),
            idempotencyKey = idempotencyKey,
        )
    }

    fun deleteTask(
        id: String,
        idempotencyKey: String,
    ): ApiResponse {
        validateIdempotencyKey(idempotencyKey)
        val path = runCatching { taskItemPath(id) }.getOrElse {
            return ApiResponse(
                status = 400,
                body = null,
                errorCode = "INVALID_TASK_ID",
                message = "The task could not be removed.",
            )
        }
        return request(
            method = "DELETE",
            path = path,
            idempotencyKey = idempotencyKey,
        )
    }

    /**
     * Tries three session kinds in a fixed order: a workspace key, then a paired credential, then
     * a server-side cookie logout. Only the first one found is signed out.
     */
    fun logout(): ApiResponse {
        sessionStore.readWorkspaceKey(origin)?.let { activeWorkspaceKey ->
            val scope = sessionGate.invalidate()
            var cleared = false
            sessionGate.applyIfCurrent(scope) {
                // Re-reading the key inside the gate means a workspace switched after the first
                // read is not wiped by mistake.
                if (sessionStore.readWorkspaceKey(origin) == activeWorkspaceKey) {
                    sessionStore.clear()
                    browserAttempt = null
                    cleared = true
                }
            }
            return if (cleared) {
                ApiResponse(200, JSONObject().put("ok", true).put("data", JSONObject.NULL))
            } else {
                staleSessionResponse()
            }
        }
        sessionStore.readPaired(origin)?.let { activePaired ->
            val scope = sessionGate.invalidate()
            var revocation: PairedCredential? = null
            // localCleared reports whether the scope was still current. A null revocation means
            // pairedLogoutCredential declined the now-stored pairing, so the store is left
            // untouched.
            val localCleared = sessionGate.applyIfCurrent(scope) {
                revocation = pairedLogoutCredential(activePaired, sessionStore.readPaired(origin))
                if (revocation != null) {
                    sessionStore.clear()
                    browserAttempt = null
                }
            }
            if (!localCleared) {
                return staleSessionResponse()
            }
            val revocationCandidate = revocation ?: return staleSessionResponse()
            // Revocation happens after the local clear. A network failure still leaves the device
            // signed out locally and is reported as status 0 with code REVOCATION_UNCONFIRMED.
            val response = try {
                BrowserAuthClient(origin).revoke(revocationCandidate)
                ApiResponse(200, JSONObject().put("ok", true).put("data", JSONObject.NULL))
            } catch (e: Exception) {
                ApiResponse(
                    0,
                    null,
                    errorCode = "REVOCATION_UNCONFIRMED",
                    message = "Signed out locally. Review this device in website Settings > Apps.",
                )
            }
            // The empty block only re-checks the scope after the network call. If another change
            // happened meanwhile, the revoke result is replaced by the stale response.
            return if (sessionGate.applyIfCurrent(scope) {}) response else staleSessionResponse()
        }
        // This is reached only when neither a workspace key nor a paired credential is stored for
        // origin.
        return request(method = "DELETE", path = "/api/auth/login")
    }

    /**
     * A non-success response yields null before the body is searched at all.
     */
    private fun countFrom(response: ApiResponse, keys: List<String>): Int? {
        if (!response.isSuccess) return null
        return findCount(response.body, keys)
    }

    // Looks for a non-negative numeric count under any of the keys, descending into
    // "counts", "summary" and "data" up to four levels deep.
    private fun findCount(json: JSONObject?, keys: List<String>, depth: Int = 0): Int? {
        if (json == null || depth > 4) return null
        for (key in keys) {
            val value = json.opt(key)
            // Direct keys are checked before any nested object. For example, with key "total" and
            // body {"data":{"counts":{"total":3.7}}}, the search reaches depth 2 and returns 3,
            // because toInt truncates. Values of -1 or NaN are skipped.
            if (value is Number && value.toDouble().isFinite() && value.toDouble() >= 0) return value.toInt()
        }
        // Nested objects are searched in this order, and the first count found wins.
        for (nestedKey in listOf("counts", "summary", "data")) {
            findCount(json.optJSONObject(nestedKey), keys, depth + 1)?.let { return it }
        }
        return null
    }

    /**
     * The caller's current check is handed to request unchanged.
     */
    internal fun getNativeBoardAttachments(
        publicId: String,
        seq: Int,
        current: () -> Boolean,
    ): ApiResponse = request(
        method = "GET",
        path = nativeBoardAttachmentRegisterPath(publicId, seq),
        isCurrent = current,
    )

    internal fun getNativeBoardAttachmentCapability(id: String, current: () -> Boolean): ApiResponse = request(
        method = "GET",
        path = "${nativeBoardAttachmentPath(id)}/download",
        isCurrent = current,
    )

    internal fun deleteNativeBoardAttachment(
        command: NativeBoardAttachmentDelete,
        current: () -> Boolean,
        onWillSend: () -> Boolean,
    ): ApiResponse {
        // onWillSend is passed on, so the caller sees the moment just before the delete goes out.
        val plan = nativeBoardAttachmentDeleteRequest(command)
        return request(
            method = plan.method,
            path = plan.path,
            isCurrent = current,
            onWillSend = onWillSend,
        )
    }

    internal fun downloadNativeBoardAttachmentBytes(
        capability: NativeBoardAttachmentCapability,
        size: Long,
        current: () -> Boolean,
    ): ByteArray? {
        // If begin gives no scope, the method returns null before any network access. This return
        // sits outside the try, so finish runs only for a scope that was actually obtained.
        val scope = sessionGate.begin(false) ?: return null
        var firstCookie: String? = null
        try {
            // A download starts only if the caller is still current, the scope is still current,
            // and nativeBoardCsvCookie accepts the cookie header read under the gate.
            if (!current() || !sessionGate.applyIfCurrent(scope) {
                    firstCookie = sessionStore.readCookieHeader(origin)
                } || nativeBoardCsvCookie(firstCookie) == null) return null
            // Each call re-reads the cookie under the gate and compares it with firstCookie. This
            // lets a sign-out or account switch during the download be noticed.
            val sessionCurrent = {
                var refreshedCookie: String? = null
                val active = current() && sessionGate.applyIfCurrent(scope) {
                    refreshedCookie = sessionStore.readCookieHeader(origin)
                }
                nativeBoardAttachmentSessionCurrent(firstCookie, refreshedCookie, active)
            }
            // This check only asks whether the caller and the scope are still current, without
            // reading the cookie again.
            val requestCurrent = { current() && sessionGate.applyIfCurrent(scope) {} }
            // Any exception from the download collapses to null, the same result as a refused
            // session.
            val bytes = runCatching {
                downloadNativeBoardAttachment(capability, size, requestCurrent, checkpoint = sessionCurrent)
            }.getOrNull() ?: return null
            // The final session check runs after the bytes arrive. If it fails, the buffer is
            // zeroed before being dropped, so the content does not stay in memory.
            if (!sessionCurrent()) {
                bytes.fill(0)
                return null
            }
            return bytes
        } finally {
            // finish is paired with the successful begin and runs on every early return and every
            // exception.
            sessionGate.finish(scope)
        }
    }


    /*
     * Sends requests to one API origin and runs the native Board attachment upload as capture,
     * reserve, transfer and confirm. Every request goes through request(), which opens a session-gate
     * scope, and then sendRequest(), which checks the body shape and keys, reads the auth snapshot
     * inside that scope and passes the call to keyed dispatch with a replay ledger. The upload steps
     * share per-command state in the attachment-upload broker. Each step's currency check joins the
     * caller's predicate with the broker's check for that command, so a forgotten, erased or
     * superseded command stops the step. Identity requests erase all held upload material before their
     * scope opens.
     */
    /**
     * Opens a non-identity scope and closes it at once, keeping the scope only as a token; the
     * returned guard later asks the gate, with an empty block, whether that token is still
     * accepted.
     */
    internal fun captureNativeBoardAttachmentSessionGuard(
        current: () -> Boolean,
    ): () -> Boolean {
        // If the gate refuses to open a scope, the guard is a constant false and no later check
        // can revive it.
        val scope = sessionGate.begin(false) ?: return { false }
        sessionGate.finish(scope)
        return {
            current() && sessionGate.applyIfCurrent(scope) {}
        }
    }

    internal fun captureNativeBoardUpload(
        command: NativeBoardUploadCommand,
        bytes: ByteArray,
        current: () -> Boolean,
    ): Boolean {
        // Capture refuses, without touching the broker, when no scope opens, the caller is stale,
        // or the gate no longer accepts the scope.
        val scope = sessionGate.begin(false) ?: return false
        var cookieHeader: String? = null
        try {
            if (!current()) return false
            if (!sessionGate.applyIfCurrent(scope) {
                    cookieHeader = sessionStore.readCookieHeader(origin)
                }
            ) {
                return false
            }
            // Material is held only when nativeBoardCsvCookie finds a value in the cookie header
            // read under the scope.
            if (nativeBoardCsvCookie(cookieHeader) == null) return false
        } finally {
            // The scope is closed before the broker capture, so the gate is not held during it;
            // the scope object still serves as a token for later checks.
            sessionGate.finish(scope)
        }
        // Freezes the header seen at capture time, so every later check compares against this
        // value and not against the mutable var.
        val initialHeader = cookieHeader
        // Each call rereads the cookie header under the old scope and lets
        // nativeBoardAttachmentSessionCurrent compare it with the captured header, together with
        // whether the scope is still accepted.
        val sessionCurrent: () -> Boolean = {
            var laterCookieHeader: String? = null
            val stillCurrent = sessionGate.applyIfCurrent(scope) {
                laterCookieHeader = sessionStore.readCookieHeader(origin)
            }
            nativeBoardAttachmentSessionCurrent(initialHeader, laterCookieHeader, stillCurrent)
        }
        // The captured material stays bound to the session cookie seen at capture time.
        return current() && boardAttachmentUploads.capture(command, bytes, sessionCurrent)
    }

    /**
     * Drops the command's held material from the broker.
     */
    internal fun forgetNativeBoardUpload(command: NativeBoardUploadCommand) {
        boardAttachmentUploads.forget(command)
    }

    /**
     * Returns null when access passes, otherwise a response for the caller to return unchanged;
     * reserve passes true/true, transfer false/true and confirm false/false for the initial and
     * writable flags.
     */
    private fun nativeBoardUploadAccess(
        command: NativeBoardUploadCommand,
        initial: Boolean,
        writable: Boolean,
        current: () -> Boolean,
    ): ApiResponse? {
        val uploadCurrent: () -> Boolean = {
            current() && boardAttachmentUploads.current(command)
        }
        // The board id is run through nativeBoardAttachmentId before it is put into the path.
        val boardPath = "/api/lists/${
            nativeBoardAttachmentId(command.source.source.boardId)
        }"
        return nativeBoardUploadAccess(
            command,
            initial,
            writable,
            uploadCurrent,
            { request("GET", "/api/auth/me", isCurrent = uploadCurrent, requireInteractiveSession = true) },
            { request("GET", boardPath, isCurrent = uploadCurrent, requireInteractiveSession = true) },
            { publicId, version -> getNativeBoardAttachments(publicId, version, uploadCurrent) },
        )
    }

    /**
     * The first network step of an upload, after captureNativeBoardUpload has stored material for
     * the command.
     */
    internal fun reserveNativeBoardUpload(
        command: NativeBoardUploadCommand,
        current: () -> Boolean,
        onWillSend: () -> Boolean,
    ): ApiResponse {
        // A refused access check is returned as-is and nothing is reserved.
        val access = nativeBoardUploadAccess(command, true, true, current)
        if (access != null) return access
        // reserveDispatched is the last operand, so && evaluates it only after the session, the
        // broker's command check and the caller's onWillSend have all passed.
        val response = request(
            "POST",
            "/api/attachments/upload_url",
            nativeBoardUploadBody(command),
            requireInteractiveSession = true,
            isCurrent = { current() && boardAttachmentUploads.current(command) },
            onWillSend = {
                // The reservation is marked as dispatched right before it is sent.
                current() && boardAttachmentUploads.current(command) &&
                    onWillSend() && boardAttachmentUploads.reserveDispatched(command)
            },
        )
        // The caller's staleness is checked again after the response, and stale wins even over a
        // server success.
        if (!current()) return staleSessionResponse()
        // The broker decides from the response whether this command now holds a reservation.
        if (boardAttachmentUploads.reserved(command, response)) {
            // Only the command's own id is reported; gateway metadata is not passed on.
            return ApiResponse(
                status = 200,
                body = JSONObject()
                    .put("ok", true)
                    .put("data", JSONObject().put("upload", JSONObject()
                        .put("id", command.instance)
                        .put("phase", "reserved"))),
            )
        }
        // A success without a matching reservation leaves the outcome unknown,
        // and the reservation is not repeated.
        if (response.isSuccess) {
            // Status 0 marks an outcome produced locally, not an HTTP status.
            return ApiResponse(
                status = 0,
                body = null,
                errorCode = "UPLOAD_GRANT_UNCONFIRMED",
                message = "The reservation outcome is unknown. It will not be repeated.",
            )
        }
        // A failed reservation response is passed on unchanged.
        return response
    }

    /**
     * Continues a reserved upload using the broker's held material; it never reserves again.
     */
    internal fun transferNativeBoardUpload(
        command: NativeBoardUploadCommand,
        current: () -> Boolean,
        onWillSend: () -> Boolean,
    ): ApiResponse {
        // Null material ends the step before any session guard or network call.
        val material = boardAttachmentUploads.transferMaterial(
            command,
        ) ?: return ApiResponse(
            status = 0,
            body = null,
            errorCode = "UPLOAD_NOT_CONTINUABLE",
            message = "The original file or grant is unavailable. Review the original upload; " +
                "do not reserve again.",
        )
        // Declared outside the try so the catch can return the access refusal recorded by the
        // callback.
        var access: ApiResponse? = null
        return try {
            // The session guard is captured once and checked again up to dispatch.
            val sessionCurrent = captureNativeBoardAttachmentSessionGuard(current)
            val transferCurrent = { current() && sessionCurrent() }
            val response = transferNativeBoardUpload(
                command,
                material.first,
                material.second,
                transferCurrent,
                {
                    // The access check runs inside the transfer as a callback, and its refusal is
                    // stored so the catch can return it.
                    access = nativeBoardUploadAccess(command, false, true, transferCurrent)
                    access == null
                },
                {
                    // transferDispatched is reached only after every other operand holds, so the
                    // broker marks dispatch only when a send was approved.
                    transferCurrent() && boardAttachmentUploads.current(command) &&
                        onWillSend() && boardAttachmentUploads.transferDispatched(command)
                },
            ) { request, active, marker ->
                sendNativeBoardUploadProvider(
                    request,
                    active,
                    marker,
                ) { active() && boardAttachmentUploads.current(command) }
            }
            // Success needs the provider result and both currency checks to still hold after the
            // transfer returns.
            if (response && transferCurrent() && boardAttachmentUploads.current(command)) {
                ApiResponse(
                    status = 200,
                    body = JSONObject().put("ok", true).put("data", JSONObject()
                        .put("upload", JSONObject()
                            .put("id", command.instance)
                            .put("phase", "transferred"))),
                )
            } else {
                // Returned when the provider reported false or the session or command changed
                // during the transfer.
                staleSessionResponse()
            }
        } catch (_: Exception) {
            // A refused access check is returned as it is; any other failure
            // leaves the transfer unconfirmed.
            access ?: ApiResponse(
                status = 0,
                body = null,
                errorCode = "PROVIDER_TRANSFER_UNCONFIRMED",
                message = "The provider transfer could not be confirmed. " +
                    "If it was dispatched, only exact confirmation may be attempted.",
            )
        } finally {
            // The byte array in material.second is zero-filled on every path, including
            // exceptions, before the broker is told the transfer is finished.
            material.second.fill(0)
            boardAttachmentUploads.transferFinished(command)
        }
    }

    /**
     * Confirms the transferred upload once and reports the attachment parsed from the receipt.
     */
    internal fun confirmNativeBoardUpload(
        command: NativeBoardUploadCommand,
        current: () -> Boolean,
        onWillSend: () -> Boolean,
    ): ApiResponse {
        // The access check runs first with writable false; a refusal is returned before the
        // broker's confirm state is touched.
        val recheck = nativeBoardUploadAccess(command, false, false, current)
        if (recheck != null) return recheck
        // beginConfirm gives the confirm body, or null when the broker cannot confirm the command.
        val body = boardAttachmentUploads.beginConfirm(
            command,
        ) ?: return ApiResponse(
            status = 0,
            body = null,
            errorCode = "UPLOAD_CONFIRM_UNAVAILABLE",
            message = "The exact original upload cannot currently be confirmed. " +
                "Its local hold remains.",
        )
        return try {
            // No idempotency key is sent, so repeat protection depends on the broker's confirm
            // state and its currency checks.
            val response = request(
                "POST",
                "/api/attachments",
                body,
                requireInteractiveSession = true,
                isCurrent = { current() && boardAttachmentUploads.current(command) },
                onWillSend = {
                    current() && boardAttachmentUploads.current(command) && onWillSend()
                },
            )
            // Returning here still runs finishConfirm in the finally block.
            if (!current()) return staleSessionResponse()
            // The receipt is checked against the command; null means it did not match or could not
            // be parsed.
            val attachment = parseNativeBoardUploadReceipt(
                response,
                command,
            )
            if (attachment != null) {
                // The download URL is built locally from the attachment id and is not taken from
                // the server.
                ApiResponse(
                    status = 200,
                    body = JSONObject().put("ok", true).put("data", JSONObject()
                        .put("attachment", JSONObject()
                            .put("id", attachment.id)
                            .put("filename", attachment.filename)
                            .put("contentType", attachment.contentType)
                            .put("size", attachment.size)
                            .put("url", nativeBoardAttachmentPath(attachment.id) + "/download")
                            .put("createdAt", attachment.createdAt))),
                )
            } else if (response.isSuccess) {
                // A success whose receipt does not match the command is reported as unconfirmed
                // and not as a success.
                ApiResponse(
                    status = 0,
                    body = null,
                    errorCode = "UPLOAD_ACK_UNCONFIRMED",
                    message = "The original upload acknowledgement could not be verified.",
                )
            } else {
                response
            }
        } finally {
            // finishConfirm runs on every exit, including stale returns and exceptions.
            boardAttachmentUploads.finishConfirm(command)
        }
    }

    /**
     * The only entry point for requests; every call runs inside a session-gate scope opened here.
     */
    private fun request(
        method: String,
        path: String,
        body: JSONObject? = null,
        saveSession: Boolean = false,
        idempotencyKey: String? = null,
        ifUnmodifiedSince: String? = null,
        multipart: PageAssetMultipart? = null,
        requireInteractiveSession: Boolean = false,
        clientMutationId: String? = null,
        isCurrent: () -> Boolean = { true },
        onWillSend: () -> Boolean = { true },
        responseEligibility: NativeTeamChatResponseEligibility? = null,
        rawJson: String? = null,
        responseBodyEligibility: ((ApiResponse) -> Boolean)? = null,
    ): ApiResponse {
        // Identity requests open an identity scope on the gate and erase all held upload material
        // first.
        val identitySessionRequest = isIdentitySessionRequest(method, path)
        // Held upload material is erased before an identity request can replace
        // the session it belongs to.
        if (identitySessionRequest) boardAttachmentUploads.eraseAll()
        // A refused scope gives a stale-session response, and nothing is sent.
        val sessionScope = sessionGate.begin(identitySessionRequest)
            ?: return staleSessionResponse()
        return try {
            sendRequest(
                method,
                path,
                body,
                saveSession,
                idempotencyKey,
                sessionScope,
                ifUnmodifiedSince,
                multipart,
                requireInteractiveSession,
                clientMutationId,
                isCurrent,
                onWillSend,
                responseEligibility,
                rawJson,
                responseBodyEligibility,
            )
        } catch (error: Exception) {
            // Any exception from sendRequest becomes NETWORK_ERROR, including failed require
            // checks, a bad date, an invalid key and a changed campaign body.
            ApiResponse(
                status = 0,
                body = null,
                errorCode = "NETWORK_ERROR",
                message = "Could not connect. Check your connection and try again.",
            )
        } finally {
            // The scope is always closed, whether the request returned or threw.
            sessionGate.finish(sessionScope)
        }
    }

    /**
     * Checks the request's shape, reads credentials under the scope, and hands the send to keyed
     * dispatch.
     */
    private fun sendRequest(
        method: String,
        path: String,
        body: JSONObject?,
        saveSession: Boolean,
        idempotencyKey: String?,
        sessionScope: SessionRequestScope,
        ifUnmodifiedSince: String?,
        multipart: PageAssetMultipart?,
        requireInteractiveSession: Boolean,
        clientMutationId: String?,
        isCurrent: () -> Boolean,
        onWillSend: () -> Boolean,
        responseEligibility: NativeTeamChatResponseEligibility?,
        rawJson: String?,
        responseBodyEligibility: ((ApiResponse) -> Boolean)?,
    ): ApiResponse {
        // A path that is not canonical throws here, so nothing is sent.
        requireCanonicalApiPath(path)
        // A request carries at most one body representation.
        require(multipart == null || body == null)
        // Raw JSON is accepted only on its own, for the campaign builder PATCH
        // and the keyed campaign drafts POST.
        require(
            rawJson == null || (
                body == null && multipart == null && (
                    (method == "PATCH" &&
                        Regex("""/api/campaigns/[A-Za-z0-9][A-Za-z0-9_-]{0,199}/builder""")
                            .matches(path)) ||
                        (
                            method == "POST" &&
                                idempotencyKey != null &&
                                Regex("""/api/campaigns/[A-Za-z0-9][A-Za-z0-9_-]{0,199}/drafts""")
                                    .matches(path)
                        )
                    )
                ),
        )
        // Raw JSON and its response body check come together or not at all.
        require((rawJson == null) == (responseBodyEligibility == null))
        // The key and mutation id are checked for format before any session work happens.
        if (idempotencyKey != null) validateIdempotencyKey(idempotencyKey)
        if (clientMutationId != null) validateNativeBoardCommentMutationId(clientMutationId)
        // A client mutation id is only allowed on interactive requests without
        // an idempotency key.
        require(
            clientMutationId == null ||
                (idempotencyKey == null && requireInteractiveSession),
        )
        // Only the parse's throwing matters: a value that is not an ISO-8601 instant stops the
        // request.
        if (ifUnmodifiedSince != null) Instant.parse(ifUnmodifiedSince)
        // Assigned inside the gate block, so it holds a snapshot only if the scope was still
        // accepted.
        var authSnapshot: String? = null
        if (!sessionGate.applyIfCurrent(sessionScope) {
                // Login and MFA POSTs clear the stored session and browser attempt first, so their
                // snapshot comes from the cleared store.
                if (method == "POST" && path in setOf("/api/auth/login", "/api/auth/login/mfa")) {
                    sessionStore.clear()
                    browserAttempt = null
                }
                // The snapshot is read under the scope, and it is the only credential later passed
                // to dispatch.
                authSnapshot = sessionStore.readAuthSnapshot(origin)
                // Signing out clears the stored session once its snapshot has been read.
                if (method == "DELETE" && path == "/api/auth/login") {
                    sessionStore.clear()
                }
            }
        ) {
            // A scope that is no longer current stops the request before any body is built.
            return staleSessionResponse()
        }
        // Snapshots starting with "paired:" or "key:" cannot switch tenant; a local 409 is
        // returned without sending.
        if ((authSnapshot?.startsWith("paired:") == true ||
                authSnapshot?.startsWith("key:") == true) &&
            path == "/api/auth/switch_tenant"
        ) {
            return ApiResponse(409, null, "REPAIR_REQUIRED",
                "Choose your workspace in website Settings > Apps, then pair this app again.")
        }
        // Interactive requests need nativeBoardCsvCookie to find a value in the snapshot, or they
        // fail locally.
        if (
            requireInteractiveSession &&
            nativeBoardCsvCookie(authSnapshot) == null
        ) {
            return ApiResponse(
                status = 0,
                body = null,
                errorCode = "INTERACTIVE_SESSION_REQUIRED",
                message = "Sign in with your workspace session before this Board change.",
            )
        }
        // Raw JSON is sent as its exact bytes, and only while it equals its
        // stable form.
        val requestBody = when {
            // Without raw JSON, the body comes from the JSON object or the multipart form, and it
            // may be null when neither is given.
            rawJson == null -> captureNativeHttpBody(body, multipart)
            // Raw JSON must match its campaignStable form character for character, or an
            // IllegalArgumentException is thrown; malformed JSON fails earlier in the JSONObject
            // constructor.
            campaignStable(JSONObject(rawJson)) != rawJson ->
                throw IllegalArgumentException("The reviewed Campaign request changed.")
            else -> rawJson.toByteArray(Charsets.UTF_8)
                .let { NativeHttpBody(it, "application/json; charset=utf-8") }
        }
        // Both are null for a bodyless request and go to the keyed record and the sender
        // unchanged.
        val bodyBytes = requestBody?.bytes
        val contentType = requestBody?.contentType
        // A key on GET, HEAD or OPTIONS produces no keyed record, so those methods are never
        // retained for replay.
        val retainedRequests = idempotencyKey
            ?.takeIf { method !in setOf("GET", "HEAD", "OPTIONS") }
            ?.let {
                NativeKeyedRequest(
                    origin,
                    method,
                    path,
                    it,
                    bodyBytes,
                    contentType,
                    ifUnmodifiedSince,
                )
            }
        // The dispatch is given the keyed record and the ledger, a currency check that rechecks
        // both the caller and the scope, the sender, a response extractor and a stale fallback.
        return dispatchNativeKeyedRequest(
            retainedRequests,
            keyedReplayLedger,
            { isCurrent() && sessionGate.applyIfCurrent(sessionScope) { } },
            {
                // The sender gets the exact bytes and snapshot captured above, so a replay and the
                // first send carry the same body and credentials.
                dispatchSend(
                    responseBodyEligibility,
                    method,
                    path,
                    bodyBytes,
                    contentType,
                    saveSession,
                    idempotencyKey,
                    sessionScope,
                    authSnapshot,
                    ifUnmodifiedSince,
                    clientMutationId,
                    isCurrent,
                    onWillSend,
                    responseEligibility,
                )
            },
            { it.response() },
            ::staleSessionResponse,
        )
    }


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
    /**
     * The origin has each path appended with no separator added, so callers pass paths that already
     * begin with the slash.
     */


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
                if (!responseBodyEligibility(ApiResponse(status, earlyJson, rawText = earlyBody))) {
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
                    return ApiResponse(status, json, rawText = raw).also { conn.disconnect() }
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
                return ApiResponse(status, json, rawText = raw).also { conn.disconnect() }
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


    /*
     * Reconciles each response's credential changes with the stored session. A SessionRequestGate
     * hands out scopes.
     * applySessionHeaders changes stored credentials only while the request's scope is still current,
     * picking a branch by the session string captured when the request was sent. It returns the scope
     * to use next, or null when the response belongs to an older session. For that null case,
     * staleSessionResponse builds a status-0 SESSION_CHANGED response telling the user to reload.
     */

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
}

/*
 * Builds and checks the relative API paths and JSON request bodies a CRM client sends, and turns
 * loosely shaped JSON responses back into display rows. Path builders join encoded query pairs,
 * and every record path goes through crmItemPath, which validates the collection, percent-encodes
 * the ID and then calls requireCanonicalApiPath. Payload builders trim and length-check their
 * input and throw IllegalArgumentException through require before any JSON is built. The parsers
 * accept either a bare object or one wrapped in "data", search a bounded depth for the record
 * array, and drop keys for which isSensitiveCrmFieldKey returns true.
 */

/**
 * Keys must be 16 to 128 characters long, drawn only from ASCII letters, digits, dot, underscore,
 * colon and hyphen; matches() requires the whole key to fit.
 */
private val IDEMPOTENCY_KEY_PATTERN = Regex("[A-Za-z0-9._:-]{16,128}")

internal fun taskListPath(
    limit: Int = 50,
    cursor: String? = null,
    due: String? = null,
    completed: Boolean = false,
): String {
    // Limits outside 1..200 throw before any path is built, so a caller never sends an
    // out-of-range page size.
    require(limit in 1..200) { "Task page size must be between 1 and 200." }
    require(due == null || due in setOf("overdue", "today", "future", "all")) {
        "Unsupported task due filter."
    }
    val query = buildList {
        add("limit=$limit")
        // Every task listing is scoped to the signed-in user's tasks; no parameter can change
        // this.
        add("assignee=me")
        add("completed=$completed")
        // Blank cursors are treated as absent, so the first page and a cleared cursor produce the
        // same path.
        cursor?.takeIf { it.isNotBlank() }?.let { add("cursor=${URLEncoder.encode(it, Charsets.UTF_8.name())}") }
        due?.takeIf { it != "all" }?.let { add("due=${URLEncoder.encode(it, Charsets.UTF_8.name())}") }
    }.joinToString("&")
    return "/api/tasks?$query"
}

internal fun companyListPath(
    limit: Int = 50,
    cursor: String? = null,
    search: String? = null,
): String {
    require(limit in 1..200) { "Company page size must be between 1 and 200." }
    val query = buildList {
        add("limit=$limit")
        // Companies are always listed most recent first; no sort parameter is exposed.
        add("sort=recent")
        cursor?.takeIf { it.isNotBlank() }?.let { add("cursor=${URLEncoder.encode(it, Charsets.UTF_8.name())}") }
        // The search text is trimmed before encoding, so whitespace-only input sends no search
        // pair. URLEncoder writes spaces as '+', so "acme co" becomes search=acme+co.
        search?.trim()?.takeIf { it.isNotEmpty() }?.let {
            add("search=${URLEncoder.encode(it, Charsets.UTF_8.name())}")
        }
    }.joinToString("&")
    return "/api/companies?$query"
}

internal fun contactListPath(
    limit: Int = 50,
    cursor: String? = null,
    search: String? = null,
    leadsOnly: Boolean = false,
    companyId: String? = null,
    status: String? = null,
): String {
    require(limit in 1..200) { "Contact page size must be between 1 and 200." }
    // Status values are case-sensitive and must match exactly, for example "HOT" rather than
    // "hot".
    require(
        status == null ||
            status in setOf("Potential", "Interested", "HOT", "Customer", "Unsubscribed"),
    ) { "Unsupported contact status filter." }
    val query = buildList {
        add("limit=$limit")
        add("sort=recent")
        // leadsOnly wins over status: with leadsOnly true, any status argument is ignored and
        // status=Potential is sent.
        when {
            leadsOnly -> add("status=Potential")
            status != null -> add("status=${URLEncoder.encode(status, Charsets.UTF_8.name())}")
        }
        companyId?.takeIf(String::isNotBlank)?.let {
            add("companyId=${URLEncoder.encode(it, Charsets.UTF_8.name())}")
        }
        cursor?.takeIf { it.isNotBlank() }?.let { add("cursor=${URLEncoder.encode(it, Charsets.UTF_8.name())}") }
        search?.trim()?.takeIf { it.isNotEmpty() }?.let {
            add("search=${URLEncoder.encode(it, Charsets.UTF_8.name())}")
        }
    }.joinToString("&")
    return "/api/contacts?$query"
}

internal fun globalSearchPath(query: String, limit: Int = 25): String {
    val trimmed = query.trim()
    // The 300-character limit is measured after trimming, so surrounding spaces do not count
    // against it.
    require(trimmed.isNotEmpty() && trimmed.length <= 300) {
        "Enter a search of 1 to 300 characters."
    }
    require(limit in 1..25) { "Search result limit must be between 1 and 25." }
    // The query is encoded but the limit is not, because it is a checked integer.
    return "/api/search?q=${URLEncoder.encode(trimmed, Charsets.UTF_8.name())}&limit=$limit"
}

internal fun taskCreatePayload(
    text: String,
    kind: String,
    dueAt: String? = null,
    companyId: String? = null,
    contactId: String? = null,
    assigneeId: String? = null,
): JSONObject {
    // text is trimmed before the emptiness check, so whitespace-only text is rejected.
    val task = text.trim()
    require(task.isNotEmpty()) { "Task text is required." }
    require(kind in setOf("todo", "call", "email", "sms", "reminder")) { "Unsupported task kind." }
    // Parsing only validates dueAt as an ISO-8601 instant such as 2024-01-02T03:04:05Z. The parsed
    // value is discarded and the original string is sent. Bad input throws DateTimeParseException
    // rather than the require messages.
    dueAt?.let { Instant.parse(it) }
    val company = companyId?.trim().orEmpty()
    val person = contactId?.trim().orEmpty()
    val owner = assigneeId?.trim().orEmpty()
    require(company.length <= 200 && person.length <= 200 && owner.length <= 200) {
        "Task relationship IDs must be 200 characters or fewer."
    }
    return JSONObject()
        .put("text", task)
        .put("kind", kind)
        .also { payload ->
            dueAt?.let { payload.put("dueAt", it) }
            if (company.isNotEmpty()) payload.put("companyId", company)
            if (person.isNotEmpty()) payload.put("contactId", person)
            if (owner.isNotEmpty()) payload.put("assigneeId", owner)
        }
}

internal fun taskUpdatePayload(
    text: String,
    kind: String,
    dueAt: String?,
    assigneeId: String? = null,
    companyId: String? = null,
    contactId: String? = null,
): JSONObject {
    val task = text.trim()
    require(task.isNotEmpty()) { "Task text is required." }
    require(kind in setOf("todo", "call", "email", "sms", "reminder")) { "Unsupported task kind." }
    // Same validate-only parse as in taskCreatePayload; the caller's string is what goes into the
    // body.
    dueAt?.let { Instant.parse(it) }
    // dueAt is always present: null is sent as JSON null, so omitting a due date clears it instead
    // of leaving it unchanged.
    return JSONObject()
        .put("text", task)
        .put("kind", kind)
        .put("dueAt", dueAt ?: JSONObject.NULL)
        .also { payload ->
            assigneeId?.let {
                val value = it.trim()
                require(value.length <= 200) { "Assignee ID must be 200 characters or fewer." }
                payload.put("assigneeId", value.ifEmpty { JSONObject.NULL })
            }
            companyId?.let {
                val value = it.trim()
                require(value.length <= 200) { "Company ID must be 200 characters or fewer." }
                // This body uses company_id and contact_id, the same keys taskPatchPayload
                // accepts, while taskCreatePayload uses camelCase companyId and contactId.
                payload.put("company_id", value.ifEmpty { JSONObject.NULL })
            }
            contactId?.let {
                val value = it.trim()
                require(value.length <= 200) { "Person ID must be 200 characters or fewer." }
                payload.put("contact_id", value.ifEmpty { JSONObject.NULL })
            }
        }
}

internal fun companyCreatePayload(
    name: String,
    domain: String?,
    url: String? = null,
): JSONObject {
    val cleanName = name.trim()
    // Name length is checked after trimming, so "  Acme  " counts as 4 characters.
    require(cleanName.isNotEmpty() && cleanName.length <= 300) {
        "Company name must contain 1 to 300 characters."
    }
    val cleanDomain = domain?.trim().orEmpty()
    require(cleanDomain.length <= 300) { "Company domain must be 300 characters or fewer." }
    val cleanUrl = url?.trim().orEmpty()
    require(cleanUrl.length <= 2_000) { "Company website must be 2,000 characters or fewer." }
    // Blank domain and URL are omitted rather than sent as empty strings.
    return JSONObject()
        .put("name", cleanName)
        .also { payload ->
            if (cleanDomain.isNotEmpty()) payload.put("domain", cleanDomain)
            if (cleanUrl.isNotEmpty()) payload.put("url", cleanUrl)
        }
}

internal fun companyUpdatePayload(
    name: String?,
    domain: String?,
    url: String? = null,
    description: String? = null,
): JSONObject {
    // At least one argument must be non-null, so an empty update body is never built.
    require(name != null || domain != null || url != null || description != null) {
        "Change at least one company field."
    }
    // Each non-null field is sent, even when trimming leaves it empty. An empty domain, URL or
    // description is therefore sent as "", while name must stay non-empty.
    return JSONObject().also { payload ->
        name?.let {
            val clean = it.trim()
            require(clean.isNotEmpty() && clean.length <= 300) {
                "Company name must contain 1 to 300 characters."
            }
            payload.put("name", clean)
        }
        domain?.let {
            require(it.length <= 300) { "Company domain must be 300 characters or fewer." }
            payload.put("domain", it.trim())
        }
        url?.let {
            require(it.length <= 2_000) { "Company website must be 2,000 characters or fewer." }
            payload.put("url", it.trim())
        }
        description?.let {
            require(it.length <= 10_000) {
                "Company description must be 10,000 characters or fewer."
            }
            payload.put("description", it.trim())
        }
    }
}

internal fun callLogCreatePayload(
    direction: String?,
    toNumber: String?,
    fromNumber: String?,
    contactId: String?,
    companyId: String?,
    disposition: String?,
    durationSec: Int?,
    startedAt: String?,
): JSONObject {
    // Direction, when given, must be exactly "in" or "out" and is sent without trimming.
    require(direction == null || direction in setOf("in", "out")) {
        "Unsupported call direction."
    }
    // Zero is accepted and sent, so a call of 0 seconds is recorded rather than omitted.
    require(durationSec == null || durationSec >= 0) {
        "Call duration cannot be negative."
    }
    startedAt?.let {
        // A bad timestamp is rethrown as IllegalArgumentException with a user-facing message,
        // matching the other require failures in this function.
        runCatching { Instant.parse(it) }.getOrElse {
            throw IllegalArgumentException("Choose a valid call start time.")
        }
    }
    // All five text fields share one limit, measured after trimming. One over-long value rejects
    // the whole call log.
    listOf(toNumber, fromNumber, contactId, companyId, disposition).forEach { value ->
        require(value == null || value.trim().length <= 200) {
            "Call details must be 200 characters or fewer."
        }
    }
    // Only the fields the caller supplied appear; blank text fields are skipped, so the server
    // sees no key rather than an empty value.
    return JSONObject().also { payload ->
        direction?.let { payload.put("direction", it) }
        toNumber?.trim()?.takeIf(String::isNotEmpty)?.let { payload.put("toNumber", it) }
        fromNumber?.trim()?.takeIf(String::isNotEmpty)?.let { payload.put("fromNumber", it) }
        contactId?.trim()?.takeIf(String::isNotEmpty)?.let { payload.put("contactId", it) }
        companyId?.trim()?.takeIf(String::isNotEmpty)?.let { payload.put("companyId", it) }
        disposition?.trim()?.takeIf(String::isNotEmpty)?.let {
            payload.put("disposition", it)
        }
        durationSec?.let { payload.put("durationSec", it) }
        startedAt?.let { payload.put("startedAt", it) }
    }
}

internal fun companyStatusUpdatePayload(statusId: String): JSONObject {
    // Trimming happens before the check, so a blank status is rejected with the same message as a
    // missing one.
    val status = statusId.trim()
    require(status.isNotEmpty() && status.length <= 200) {
        "Choose a company status."
    }
    return JSONObject().put("statusId", status)
}

/**
 * Accepts a caller-built partial task update and checks it against the same rules as the other
 * task payloads before it is sent.
 */
internal fun taskPatchPayload(fields: JSONObject): JSONObject {
    val allowed = setOf(
        "text",
        "kind",
        "dueAt",
        "assigneeId",
        "company_id",
        "contact_id",
    )
    // The body must have at least one key, and every key must be in the allowed set. Unknown keys
    // such as "companyId" are rejected instead of being silently dropped.
    require(
        fields.length() > 0 &&
            fields.keys().asSequence().all { it in allowed },
    ) { "Unsupported task changes." }
    if (fields.has("text")) {
        // Unlike taskCreatePayload, text is not trimmed here; it must contain a non-blank
        // character and stay within 10,000 characters as given.
        require(fields.getString("text").isNotBlank() && fields.getString("text").length <= 10_000) {
            "Task text must contain 1 to 10,000 characters."
        }
    }
    if (fields.has("kind")) {
        require(fields.getString("kind") in setOf("todo", "call", "email", "sms", "reminder")) {
            "Unsupported task kind."
        }
    }
    // An explicit JSON null for dueAt is allowed to clear the date; only non-null values are
    // parsed.
    if (fields.has("dueAt") && !fields.isNull("dueAt")) {
        Instant.parse(fields.getString("dueAt"))
    }
    // Relationship keys may be JSON null to clear the link; only string values are length-checked.
    listOf("assigneeId", "company_id", "contact_id").forEach { key ->
        if (fields.has(key) && !fields.isNull(key)) {
            require(fields.getString(key).length <= 200) {
                "Task relationship IDs must be 200 characters or fewer."
            }
        }
    }
    // Returns a new object parsed from the serialized text, so later changes to fields do not
    // reach the returned payload.
    return JSONObject(fields.toString())
}

internal fun moduleListPagePath(path: String, cursor: String?): String {
    // With no usable cursor the path is returned unchanged, so page one needs no special case.
    val value = cursor?.takeIf { it.isNotBlank() } ?: return path
    require(value.length <= 2_048) { "Page cursor is too long." }
    // The separator depends on whether path already has a query. For example, "/api/lists?limit=5"
    // with cursor "abc" gives "/api/lists?limit=5&cursor=abc".
    val separator = if (path.contains('?')) '&' else '?'
    return "$path${separator}cursor=${URLEncoder.encode(value, Charsets.UTF_8.name())}"
}

internal fun contactCreatePayload(
    name: String,
    title: String?,
    status: String,
    email: String? = null,
    phone: String? = null,
    companyId: String? = null,
): JSONObject {
    val cleanName = name.trim()
    require(cleanName.isNotEmpty() && cleanName.length <= 300) {
        "Contact name must contain 1 to 300 characters."
    }
    require(status in setOf("Potential", "Interested", "HOT", "Customer", "Unsubscribed")) {
        "Unsupported contact status."
    }
    // The trimmed title is held in owner; it is sent as "title" only when non-empty.
    val owner = title?.trim().orEmpty()
    require(owner.length <= 200) { "Contact title must be 200 characters or fewer." }
    val cleanEmail = email?.trim().orEmpty()
    require(
        cleanEmail.length <= 320 &&
            (cleanEmail.isEmpty() || cleanEmail.matches(Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$"))),
    ) { "Enter a valid email address." }
    val cleanPhone = phone?.trim().orEmpty()
    require(cleanPhone.length <= 80) { "Phone number must be 80 characters or fewer." }
    val company = companyId?.trim().orEmpty()
    require(company.length <= 200) { "Company ID must be 200 characters or fewer." }
    return JSONObject()
        .put("name", cleanName)
        .put("status", status)
        .also { payload ->
            if (owner.isNotEmpty()) payload.put("title", owner)
            if (cleanEmail.isNotEmpty()) payload.put("email", cleanEmail)
            if (cleanPhone.isNotEmpty()) payload.put("phone", cleanPhone)
            if (company.isNotEmpty()) payload.put("companyId", company)
        }
}

internal fun contactUpdatePayload(
    name: String?,
    title: String?,
    status: String? = null,
    firstName: String? = null,
    lastName: String? = null,
    companyId: String? = null,
): JSONObject {
    // At least one field must be non-null; this mirrors companyUpdatePayload.
    require(
        name != null || title != null || status != null || firstName != null ||
            lastName != null || companyId != null,
    ) { "Change at least one contact field." }
    // Non-null fields are always sent, so an empty title, first name, last name or companyId
    // reaches the server as "". Name alone must stay non-empty after trimming.
    return JSONObject().also { payload ->
        name?.let {
            val value = it.trim()
            require(value.isNotEmpty() && value.length <= 300) {
                "Contact name must contain 1 to 300 characters."
            }
            payload.put("name", value)
        }
        title?.let {
            // The limit is measured before trimming, as in companyUpdatePayload.
            require(it.length <= 200) { "Contact title must be 200 characters or fewer." }
            payload.put("title", it.trim())
        }
        status?.let {
            require(it in setOf("Potential", "Interested", "HOT", "Customer", "Unsubscribed")) {
                "Unsupported contact status."
            }
            payload.put("status", it)
        }
        firstName?.let {
            require(it.length <= 150) {
                "First name must be 150 characters or fewer."
            }
            payload.put("firstName", it.trim())
        }
        lastName?.let {
            require(it.length <= 150) {
                "Last name must be 150 characters or fewer."
            }
            payload.put("lastName", it.trim())
        }
        companyId?.let {
            require(it.length <= 200) {
                "Company ID must be 200 characters or fewer."
            }
            payload.put("companyId", it.trim())
        }
    }
}

internal fun taskItemPath(id: String): String = crmItemPath("tasks", id)
internal fun companyItemPath(id: String): String = crmItemPath("companies", id)
/**
 * The result is checked again after "/custom_fields" is appended, so the finished path must still
 * pass requireCanonicalApiPath.
 */
internal fun companyCustomFieldsPath(id: String): String =
    "${companyItemPath(id)}/custom_fields".also(::requireCanonicalApiPath)

internal fun contactCustomFieldsPath(id: String): String =
    "${contactItemPath(id)}/custom_fields".also(::requireCanonicalApiPath)

internal fun contactChannelPath(
    contactID: String,
    kind: String,
    channelID: String? = null,
    verify: Boolean = false,
): String {
    // Only the plural collection names are accepted. For example, contact "c1", kind "emails",
    // channel "e2" with verify true gives /api/contacts/c1/emails/e2/verify.
    require(kind in setOf("emails", "phones")) { "Unsupported contact channel." }
    var path = "${contactItemPath(contactID)}/$kind"
    // The channel ID goes through crmItemPath for validation and percent-encoding, and only its
    // encoded last segment is kept. Since '/' is always encoded, that segment is the whole ID.
    channelID?.let { path += "/${crmItemPath("contacts", it).substringAfterLast('/')}" }
    if (verify) path += "/verify"
    return path.also(::requireCanonicalApiPath)
}

internal fun contactItemPath(id: String): String = crmItemPath("contacts", id)
internal fun opportunityItemPath(id: String): String = crmItemPath("opportunities", id)

/**
 * Requests the session list over a fixed 30-day window with every status, and checks the fixed
 * path like any other.
 */
internal fun authSessionListPath(): String =
    "/api/auth/sessions?status=all&range=30d".also(::requireCanonicalApiPath)

internal fun authSessionItemPath(id: String): String = crmItemPath("auth/sessions", id)

internal fun listItemPath(listId: String, seq: Int? = null): String {
    // Item numbers start at 1, so zero and negative values are rejected. With seq 3, list "L"
    // gives /api/lists/L/items/3.
    require(seq == null || seq > 0) { "A valid board item number is required." }
    val base = crmItemPath("lists", listId)
    return if (seq == null) "$base/items" else "$base/items/$seq"
}

internal fun campaignCreatePayload(name: String): JSONObject {
    val value = name.trim()
    require(value.isNotEmpty() && value.length <= 300) {
        "Campaign name must contain 1 to 300 characters."
    }
    return JSONObject().put("name", value)
}

internal fun moduleRecordPath(module: String, id: String): String {
    // Maps a section label to its collection; "Contacts", "People" and "Leads" all open contact
    // records. An unknown label throws instead of building a path.
    val collection = mapOf(
        "Companies" to "companies",
        "Contacts" to "contacts",
        "People" to "contacts",
        "Leads" to "contacts",
        "Lists" to "lists",
        "Campaigns" to "campaigns",
        "Pages" to "pages",
        "Agents" to "agents",
        "Projects" to "task_projects",
        "Forms" to "forms",
    )[module] ?: throw IllegalArgumentException("This CRM section does not provide record details.")
    return crmItemPath(collection, id)
}

internal fun companyActivitiesPath(
    id: String,
    limit: Int = 25,
    cursor: String? = null,
    types: List<String>? = null,
    query: String? = null,
): String {
    require(limit in 1..200) { "Activity page size must be between 1 and 200." }
    // Each type is checked on its own, so one unsupported value rejects the whole request. An
    // empty list passes and sends no types pair.
    types?.forEach { type ->
        require(type in setOf("call", "meeting", "email", "status_change", "sms", "note")) {
            "Unsupported activity filter."
        }
    }
    require(query == null || query.length <= 200) { "Activity search is too long." }
    val values = buildList {
        add("limit=$limit")
        cursor?.takeIf(String::isNotBlank)?.let { add("cursor=${URLEncoder.encode(it, Charsets.UTF_8.name())}") }
        if (!types.isNullOrEmpty()) {
            // Types are joined before encoding, so ["call","note"] is sent as types=call%2Cnote.
            add("types=${URLEncoder.encode(types.joinToString(","), Charsets.UTF_8.name())}")
        }
        query?.trim()?.takeIf(String::isNotEmpty)?.let { add("q=${URLEncoder.encode(it, Charsets.UTF_8.name())}") }
    }.joinToString("&")
    return "${crmItemPath("companies", id)}/activities?$values"
}

internal fun inboxQueuePath(
    view: String,
    type: String?,
    status: String?,
    query: String,
    sort: String,
    cursor: String?,
    campaignId: String? = null,
    from: String? = null,
    to: String? = null,
): String {
    // view, type, status and sort are checked against fixed sets and then sent. view and sort go
    // into the path without encoding because only known values can reach that line.
    require(view in setOf("inbox", "done", "future")) { "Unsupported inbox view." }
    require(
        type == null || type in setOf(
            "email", "call", "sms", "chat", "social", "form", "task", "meeting", "note", "messages",
        ),
    ) { "Unsupported inbox type." }
    require(
        status == null || status in setOf(
            "new", "viewed", "awaiting_response", "completed", "scheduled",
        ),
    ) { "Unsupported inbox state." }
    require(query.length <= 200 && sort in setOf("newest", "oldest")) {
        "Unsupported inbox filter."
    }
    require(campaignId == null || (campaignId.isNotBlank() && campaignId.length <= 200)) {
        "Unsupported campaign filter."
    }
    // from and to are parsed only to check their order; the original strings are what get encoded.
    // Equal instants pass, and a bad timestamp throws DateTimeParseException.
    val start = from?.let(Instant::parse)
    val end = to?.let(Instant::parse)
    require(start == null || end == null || !end.isBefore(start)) {
        "Inbox date range is reversed."
    }
    return buildString {
        // Every inbox page asks for 50 rows; the caller cannot change this.
        append("/api/inbox?view=$view&sort=$sort&limit=50")
        type?.let { append("&type=${URLEncoder.encode(it, Charsets.UTF_8.name())}") }
        status?.let { append("&status=${URLEncoder.encode(it, Charsets.UTF_8.name())}") }
        campaignId?.takeIf(String::isNotBlank)?.let {
            append("&campaign_id=${URLEncoder.encode(it, Charsets.UTF_8.name())}")
        }
        from?.let { append("&from=${URLEncoder.encode(it, Charsets.UTF_8.name())}") }
        to?.let { append("&to=${URLEncoder.encode(it, Charsets.UTF_8.name())}") }
        query.trim().takeIf(String::isNotEmpty)?.let { append("&q=${URLEncoder.encode(it, Charsets.UTF_8.name())}") }
        cursor?.takeIf(String::isNotBlank)?.let { append("&cursor=${URLEncoder.encode(it, Charsets.UTF_8.name())}") }
    }
}

internal fun inboxItemPath(type: String, itemId: String): String {
    // "messages" is a valid queue filter in inboxQueuePath but not an item type here.
    require(type in setOf("email", "call", "sms", "chat", "social", "form", "task", "meeting", "note")) {
        "Unsupported inbox item type."
    }
    // The "inbox/items/<type>" collection is accepted through crmItemPath's "inbox/items/" prefix
    // rule rather than its fixed set.
    return crmItemPath("inbox/items/$type", itemId)
}

internal fun inboxThreadPath(threadId: String): String = crmItemPath("threads", threadId)
internal fun emailReplyPath(emailId: String): String = "${crmItemPath("emails", emailId)}/reply"

/**
 * Builds /api/<collection>/<encoded id>, the one place record IDs are validated and encoded. Every
 * item path in this file relies on it.
 */
internal fun crmItemPath(collection: String, id: String): String {
    require(
        collection in setOf(
            "tasks", "companies", "contacts", "opportunities",
            "campaigns", "calendar/events", "pages", "agents", "task_projects", "forms", "lists",
            "lists/saved", "threads", "emails", "notes", "exports", "auth/sessions",
            "inbox/forms", "inbox/potential", "potential_contacts",
        ) || collection.startsWith("inbox/items/"),
    ) { "Unsupported CRM collection." }
    // "." and ".." are rejected so an ID cannot form a dot segment. The 200-character limit counts
    // characters, not encoded bytes.
    require(id.isNotBlank() && id != "." && id != ".." && id.length <= 200) {
        "A valid record ID is required."
    }
    // Percent-encode every UTF-8 byte except ASCII letters, digits and "-._~".
    val encoded = buildString {
        for (byte in id.toByteArray(Charsets.UTF_8)) {
            // Masking turns the signed byte into 0..255, so a UTF-8 continuation byte such as 0xBC
            // indexes the hex table instead of going negative.
            val code = byte.toInt() and 0xff
            val char = code.toChar()
            // code < 128 is needed because bytes 128..255 taken as chars include Latin-1 letters,
            // which would otherwise be copied raw. For example, "a b/ü" becomes a%20b%2F%C3%BC.
            if ((char.isLetterOrDigit() && code < 128) || char in "-._~") {
                append(char)
            } else {
                append('%')
                // Writes the high and then the low four bits as uppercase hex digits.
                append("0123456789ABCDEF"[code ushr 4])
                append("0123456789ABCDEF"[code and 0xf])
            }
        }
    }
    // An ID containing '/' or '\' encodes to %2F or %5C, which requireCanonicalApiPath rejects, so
    // such IDs always fail here.
    return "/api/$collection/$encoded".also(::requireCanonicalApiPath)
}

internal fun taskCompletionPayload(completed: Boolean): JSONObject =
    JSONObject().put("completed", completed)

internal fun validateIdempotencyKey(key: String) {
    require(IDEMPOTENCY_KEY_PATTERN.matches(key)) { "Invalid idempotency key." }
}

/**
 * Every builder that returns a record path ends here. A failure throws IllegalArgumentException,
 * so an invalid path is never returned.
 */
internal fun requireCanonicalApiPath(path: String) {
    // Only the part before '?' is checked, so encoded query values may contain anything.
    val base = path.substringBefore('?')
    // The path must start with "/api/", and both /api/v1 and anything under it are refused.
    require(
        path.startsWith("/api/") && base != "/api/v1" && !base.startsWith("/api/v1/") &&
            !path.startsWith("//"),
    ) { "Unsupported CRM API path." }
    // Backslashes and encoded slashes (%2F, %5C in either case) are refused in the path part, so
    // an encoded ID cannot add an extra path segment.
    require(
        !base.contains('\\') &&
            !Regex("%(?:2f|5c)", RegexOption.IGNORE_CASE).containsMatchIn(base),
    ) { "Invalid CRM API path." }
    require(base.split('/').none { it == "." || it == ".." }) { "Invalid CRM API path." }
}

internal fun parseCrmModuleSummary(body: JSONObject?): List<Pair<String, String>> {
    if (body == null) return emptyList()
    // Accepts a body wrapped in "data" or a bare object; a null body gives an empty list.
    val root = body.optJSONObject("data") ?: body
    // Keys are sorted, so rows come out in a stable alphabetical order. Only non-blank strings,
    // numbers and booleans become rows; nested objects and arrays are skipped here.
    val direct = root.keys().asSequence()
        .sorted()
        .mapNotNull { key ->
            val value = when (val raw = root.opt(key)) {
                is String -> raw.takeIf(String::isNotBlank)
                is Number, is Boolean -> raw.toString()
                else -> null
            } ?: return@mapNotNull null
            // Turns keys into labels by replacing underscores, then splitting at
            // lowercase-to-uppercase steps and capitalising the first letter. For example,
            // "daily_sentCount" becomes "Daily sent Count".
            key.replace('_', ' ')
                .replace(Regex("([a-z])([A-Z])"), "$1 $2")
                .replaceFirstChar { it.titlecase() } to value
        }
        .toMutableList()
    val email = root.optJSONObject("email")
    val call = root.optJSONObject("call")
    val sms = root.optJSONObject("sms")
    // A missing object or missing "sent" gives -1 and no row. With sent 12 and cap 100 the value
    // is "12 / 100"; with no cap it is just "12".
    fun usage(source: JSONObject?): String? {
        val sent = source?.optLong("sent", -1L) ?: -1L
        if (sent < 0) return null
        val cap = source?.optLong("cap", -1L) ?: -1L
        return if (cap >= 0) "$sent / $cap" else sent.toString()
    }
    usage(email)?.let { direct += "Emails sent" to it }
    usage(call)?.let { direct += "Calls today" to it }
    usage(sms)?.let { direct += "SMS sent" to it }
    // Minutes use integer division, so 125 seconds shows as "2 min" and 59 seconds as "0 min".
    call?.optLong("duration_sec", -1L)?.takeIf { it >= 0 }?.let {
        direct += "Call minutes" to "${it / 60} min"
    }
    return direct
}

internal fun parseCrmModuleItems(body: JSONObject?): List<CrmModuleItem> {
    // The record array is searched by findRecordArray; no array gives an empty list.
    val array = findRecordArray(body) ?: return emptyList()
    return (0 until array.length()).mapNotNull { index ->
        val item = array.optJSONObject(index) ?: return@mapNotNull null
        // Records with no ID get "record-<index>", for example "record-3". These IDs are unique
        // only within one response.
        val id = item.firstText("id", "uuid", "key") ?: "record-$index"
        // The title falls back to the ID, and detail falls back to type, kind or stage, then to
        // "". A record always has some title.
        CrmModuleItem(
            id = id,
            title = item.firstText(
                "name", "displayName", "companyName", "title", "subject", "text",
                "note", "disposition", "label", "email",
            ) ?: id,
            detail = item.firstText("status", "state", "description", "companyName", "updatedAt", "createdAt")
                ?: item.firstText("type", "kind", "stage").orEmpty(),
            fields = item.keys().asSequence().mapNotNull { key ->
                if (isSensitiveCrmFieldKey(key)) return@mapNotNull null
                // Only non-blank strings, numbers and booleans become fields; nested values and
                // JSON null are dropped.
                val value = when (val raw = item.opt(key)) {
                    is String -> raw.takeIf(String::isNotBlank)
                    is Number, is Boolean -> raw.toString()
                    else -> null
                } ?: return@mapNotNull null
                key to value
            }.toMap(),
        )
    }
}

/**
 * Only a cursor inside "data" is read, under either spelling; a top-level cursor or a blank one
 * gives null, which ends paging.
 */
internal fun parseCrmModuleNextCursor(body: JSONObject?): String? =
    body?.optJSONObject("data")?.let { data ->
        listOf("nextCursor", "next_cursor").firstNotNullOfOrNull { key ->
            (data.opt(key) as? String)?.takeIf(String::isNotBlank)
        }
    }

/**
 * Fills a list row with fuller detail from a single-record response; a null body returns the row
 * unchanged.
 */
internal fun parseCrmModuleDetail(body: JSONObject?, fallback: CrmModuleItem): CrmModuleItem {
    if (body == null) return fallback
    val data = body.optJSONObject("data") ?: body
    // Uses the first known wrapper object found under data. If none is present, data itself is
    // treated as the record.
    val record = listOf(
        "company", "contact", "campaign", "opportunity", "page", "agent",
        "project", "task_project", "form", "record",
    ).firstNotNullOfOrNull { data.optJSONObject(it) } ?: data
    val fields = record.keys().asSequence().mapNotNull { key ->
        if (isSensitiveCrmFieldKey(key)) return@mapNotNull null
        val value = when (val raw = record.opt(key)) {
            is String -> raw.takeIf(String::isNotBlank)
            is Number, is Boolean -> raw.toString()
            else -> null
        } ?: return@mapNotNull null
        key to value
    }.toMap()
    // The ID always comes from the fallback. Title and detail are replaced only when the record
    // has one. Map addition lets new field values overwrite fallback values with the same key.
    return fallback.copy(
        title = record.firstText(
            "name", "displayName", "companyName", "title", "subject",
            "text", "note", "disposition", "label", "email",
        ) ?: fallback.title,
        detail = record.firstText(
            "status", "state", "description", "companyName", "updatedAt", "createdAt",
        ) ?: fallback.detail,
        fields = fallback.fields + fields,
    )
}

/**
 * Returns the first key holding a non-blank string, a number or a boolean, in argument order.
 * Blank strings, JSON null and nested values are passed over.
 */
private fun JSONObject.firstText(vararg names: String): String? {
    for (name in names) {
        when (val value = opt(name)) {
            is String -> if (value.isNotBlank()) return value
            is Number, is Boolean -> return value.toString()
        }
    }
    return null
}

/**
 * Finds the first array that looks like a list of records, searching no deeper than five levels so
 * nesting cannot recurse without bound.
 */
private fun findRecordArray(value: Any?, depth: Int = 0): JSONArray? {
    if (depth > 5) return null
    when (value) {
        is JSONObject -> {
            // Known list keys are tried first at each level. When one holds an array it is
            // returned as is, even if that array holds no objects.
            listOf(
                "items",
                "records",
                "results",
                "lists",
                "targets",
                "companies",
                "contacts",
                "campaigns",
                "opportunities",
                "projects",
                "tasks",
                "agents",
                "pages",
                "reports",
                "events",
                "calls",
                "forms",
                "automations",
                "rules",
                "threads",
                "messages",
            ).forEach { key ->
                value.optJSONArray(key)?.let { return it }
            }
            // Failing that, every child value is searched in turn, and the first match found wins.
            value.keys().forEach { key -> value.opt(key)?.let { child ->
                findRecordArray(child, depth + 1)?.let { return it }
            } }
        }
        is JSONArray -> {
            // An empty array or an array of objects is the record list; otherwise search its elements.
            if (value.length() != 0 && (0 until value.length()).any { value.optJSONObject(it) == null }) {
                // Non-null elements are searched one by one; null elements are skipped.
                for (i in 0 until value.length()) {
                    val child = value.opt(i) ?: continue
                    findRecordArray(child, depth + 1)?.let { return it }
                }
            } else {
                // An empty array is returned as the result, so an empty response yields no items
                // instead of searching further.
                return value
            }
        }
    }
    // Strings, numbers and arrays with nothing usable produce null, which callers treat as no
    // records.
    return null
}
