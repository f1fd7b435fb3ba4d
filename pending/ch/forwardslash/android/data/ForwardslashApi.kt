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

import ch.forwardslash.android.auth.SecureSessionStore
import ch.forwardslash.android.auth.SessionRequestGate
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class ForwardslashApi(
    origin: String,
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
            origin = origin,
            readJson = { path, currentSession, eligibility ->
                request(
                    method = "GET",
                    path = path,
                    isCurrentSession = currentSession,
                    responseEligibility = eligibility,
                )
            },
            patchJson = { path, body, key, currentSession, responseOwner, eligibility, bodyEligibility ->
                request(
                    method = "PATCH",
                    path = path,
                    idempotencyKey = key,
                    isCurrentSession = currentSession,
                    responseOwnerScope = responseOwner,
                    responseEligibility = eligibility,
                    serializedBody = body,
                    bodyEligibility = bodyEligibility,
                )
            },
            captureSessionGuard = { captureNativeCampaignSessionGuard() },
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
                    isCurrentSession = currentSession,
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
            writeInterlock = nativePageWrites,
            workspaceReadJson = { path, currentSession, eligibility ->
                request(
                    method = "GET",
                    path = path,
                    isCurrentSession = currentSession,
                    responseEligibility = eligibility,
                )
            },
            workspacePostJson = { path, bodyJson, key, currentSession, responseOwner, eligibility, bodyEligibility ->
                when (key) {
                    // With no idempotency key, the body string is parsed into a `JSONObject` and
                    // sent as `payload`, and `bodyEligibility` is dropped. Invalid JSON makes the
                    // parse throw `JSONException`. With a key, the string goes through unchanged
                    // as `serializedBody` together with `bodyEligibility`.
                    null -> request(
                        method = "POST",
                        path = path,
                        payload = JSONObject(bodyJson),
                        isCurrentSession = currentSession,
                        responseOwnerScope = responseOwner,
                        responseEligibility = eligibility,
                    )
                    else -> request(
                        method = "POST",
                        path = path,
                        idempotencyKey = key,
                        isCurrentSession = currentSession,
                        responseOwnerScope = responseOwner,
                        responseEligibility = eligibility,
                        serializedBody = bodyJson,
                        bodyEligibility = bodyEligibility,
                    )
                }
            },
            captureSessionGuard = { captureNativeCampaignSessionGuard() },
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
            writeInterlock = nativePageWrites,
            profileReadJson = { currentSession ->
                request(
                    method = "GET",
                    path = "/api/auth/me",
                    isCurrentSession = currentSession,
                )
            },
            pageReadJson = { pageId, currentSession ->
                request(
                    method = "GET",
                    path = pagePath(pageId),
                    isCurrentSession = currentSession,
                )
            },
            draftReadJson = { pageId, currentSession ->
                request(
                    method = "GET",
                    path = "${pagePath(pageId)}/document",
                    isCurrentSession = currentSession,
                )
            },
            pagesReadJson = { currentSession ->
                request(
                    method = "GET",
                    path = "/api/pages",
                    isCurrentSession = currentSession,
                )
            },
            documentValidateJson = { documentJson, currentSession ->
                request(
                    method = "POST",
                    path = "/api/pages/documents/validate",
                    payload = JSONObject().put("document", JSONObject(documentJson)),
                    isCurrentSession = currentSession,
                )
            },
            mutateJson = { attemptCommand, currentSession, responseOwner ->
                request(
                    method = attemptCommand.request.method,
                    path = attemptCommand.request.path,
                    payload = attemptCommand.request.payload,
                    idempotencyKey = attemptCommand.key,
                    ifUnmodifiedSince = attemptCommand.request.ifUnmodifiedSince,
                    multipart = attemptCommand.multipart,
                    isCurrentSession = currentSession,
                    responseOwnerScope = responseOwner,
                )
            },
            initialSource = ::nativePageInitialSource,
            optionReadJson = { currentSession ->
                request(
                    method = "GET",
                    path = "/api/calendar/meeting_types",
                    isCurrentSession = currentSession,
                )
            },
            captureSessionGuard = { captureNativePageSessionGuard { true } },
        )
    }
    /**
     * Reading this property first forces `nativePageWorkspace` to be created, because that
     * instance is passed in. Form ids always pass through `nativeFormId` before they are placed
     * into a path.
     */
    internal val nativeFormWorkspace by lazy {
        NativeFormWorkspace(
            writeInterlock = nativePageWrites,
            pageWorkspace = nativePageWorkspace,
            profileReadJson = { currentSession ->
                request(
                    method = "GET",
                    path = "/api/auth/me",
                    isCurrentSession = currentSession,
                )
            },
            formReadJson = { formId, currentSession ->
                request(
                    method = "GET",
                    path = "/api/forms/${nativeFormId(formId)}",
                    isCurrentSession = currentSession,
                )
            },
            pageReadJson = { pageId, currentSession ->
                request(
                    method = "GET",
                    path = pagePath(pageId),
                    isCurrentSession = currentSession,
                )
            },
            submissionsReadJson = { formId, currentSession ->
                request(
                    method = "GET",
                    path = "/api/forms/${nativeFormId(formId)}/submissions",
                    isCurrentSession = currentSession,
                )
            },
            captureSessionGuard = { captureNativePageSessionGuard { true } },
        )
    }
    /**
     * This mirrors `nativeFormWorkspace`, but it reads the whole /api/forms list instead of one
     * form's submissions.
     */
    internal val nativeFormCreationWorkspace by lazy {
        NativeFormCreationWorkspace(
            writeInterlock = nativePageWrites,
            pageWorkspace = nativePageWorkspace,
            profileReadJson = { currentSession ->
                request(
                    method = "GET",
                    path = "/api/auth/me",
                    isCurrentSession = currentSession,
                )
            },
            formReadJson = { formId, currentSession ->
                request(
                    method = "GET",
                    path = "/api/forms/${nativeFormId(formId)}",
                    isCurrentSession = currentSession,
                )
            },
            pageReadJson = { pageId, currentSession ->
                request(
                    method = "GET",
                    path = pagePath(pageId),
                    isCurrentSession = currentSession,
                )
            },
            formsReadJson = { currentSession ->
                request(
                    method = "GET",
                    path = "/api/forms",
                    isCurrentSession = currentSession,
                )
            },
            captureSessionGuard = { captureNativePageSessionGuard { true } },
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
    private var nativeBoardWritesBlocked: () -> Boolean = { false }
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
                    isCurrentSession = isCurrentSession,
                )
                // The snapshot is parsed from the read whether or not it succeeded, and
                // `snapshotReadable` is passed as true. If the read returned 403, that status
                // rides along with the check.
                result(
                    read,
                    canStartPageRecipientCommand(
                        command = command,
                        snapshot = parseNativePageRecipients(read, command.pageId),
                        snapshotReadable = true,
                        targetDeleted = false,
                    ),
                )
            }
            "domain" -> {
                val command = parsePageDomainCommand(lease.command)
                    ?: return NativePageInitialCheck(false)
                val read = request(
                    method = "GET",
                    path = "${pagePath(command.pageId)}/domain",
                    isCurrentSession = isCurrentSession,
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
                    isCurrentSession = isCurrentSession,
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
                // The role is fixed to "owner" and `recoveryComplete` to false for this initial
                // check.
                result(
                    read,
                    canStartPageDomainCommand(
                        command = command,
                        snapshot = snapshot,
                        choices = choices,
                        snapshotReadable = true,
                        choicesAvailable = choicesAvailable,
                        actorRole = "owner",
                        pageStatus = pageStatus,
                        recoveryComplete = false,
                    ),
                )
            }
            "submission" -> {
                // This follows the recipient branch: parse the command, read the page's
                // submissions, then let `canStartPageSubmissionCommand` decide, with
                // `activeRepositoryState` set to false.
                val command = parsePageSubmissionCommand(lease.command)
                    ?: return NativePageInitialCheck(false)
                val read = request(
                    method = "GET",
                    path = pageSubmissionsPath(
                        pageId = command.pageId,
                    ),
                    isCurrentSession = isCurrentSession,
                )
                result(
                    read,
                    canStartPageSubmissionCommand(
                        command = command,
                        snapshot = parseNativePageSubmissions(read, command.pageId),
                        snapshotReadable = true,
                        activeRepositoryState = false,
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
}
