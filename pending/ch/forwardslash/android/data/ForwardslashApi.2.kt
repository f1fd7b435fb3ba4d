/*
 * Manages one app's remote connection against a single configured origin: browser sign-in
 * attempts, a saved MCP key and its verification, MCP tool calls, and guarded page and board
 * requests. Most operations open a scope on the shared session gate and check it again after slow
 * work. An invalidate from sign-out or a new browser attempt therefore makes in-flight results
 * fail instead of being stored. MCP work also captures a credential epoch, which each verification
 * and clearMcpToken bump. Closures run through a current() check that combines caller visibility,
 * epoch, scope and saved key. Browser attempt ids are single-use and tracked in concurrent sets.
 */
package ch.forwardslash.android.data

import android.content.Context
import ch.forwardslash.android.BuildConfig
import ch.forwardslash.android.auth.BrowserAuthClient
import ch.forwardslash.android.auth.SecureSessionStore
import ch.forwardslash.android.auth.SessionRequestGate
import ch.forwardslash.android.auth.browserAccountUrl
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class ForwardslashApi(context: Context, private val codePaths: AppCodePaths = AppCodePaths(context)) {
    /**
     * Read outside the gate but written inside applyIfCurrent blocks, so the volatile write is
     * seen by other threads.
     */
    @Volatile
    private var browserAttempt: BrowserAttempt? = null
    private val sessionStore = SecureSessionStore(context, codePaths)
    private val sessionGate = SessionRequestGate()
    /**
     * One ledger is shared by every McpClient built here, so all clients record into the same
     * store.
     */
    private val mcpReplayLedger = NativeKeyedReplayLedger(context.applicationContext)
    /**
     * Shared by verification and every credential-using call; moving it makes their current()
     * checks fail.
     */
    private val mcpCredentialEpoch = NativeMcpCredentialEpoch()
    private val nativePageWrites = NativePageWriteInterlock()
    private val origin = BuildConfig.FORWARDSLASH_ORIGIN
    /**
     * Consulted on every legacy board request; the default never holds one.
     */
    internal var nativeBoardWritesBlocked: () -> Boolean = { false }
    /**
     * Every accepted attempt id, capped at 65536 entries; an id is never accepted twice.
     */
    private val browserUsed = ConcurrentHashMap.newKeySet<String>()
    private val browserCancelled = ConcurrentHashMap.newKeySet<String>()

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
        pageId: String,
        serialized: String,
        request: PageRequest,
        key: String,
        multipart: PageAssetMultipart? = null,
        initial: (ApiResponse) -> Boolean = { true },
        ownerOnly: Boolean = false,
        isCurrent: () -> Boolean = { true },
        recovering: Boolean = false,
        receipt: (ApiResponse) -> String,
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
        { request(method, path, body, key = key) },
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
            val structured = readNativeMcpTool(
                identity,
                "get_contact",
                JSONObject().put("contact_id", contactId).toString(),
                visible,
            ).nativeMcpStructured()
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

}
