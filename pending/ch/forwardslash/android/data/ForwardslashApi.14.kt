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
package ch.forwardslash.android.data

import ch.forwardslash.android.auth.SecureSessionStore
import ch.forwardslash.android.auth.SessionRequestGate
import ch.forwardslash.android.auth.SessionRequestScope
import ch.forwardslash.android.auth.isIdentitySessionRequest
import java.time.Instant
import org.json.JSONObject

/**
 * The gate, replay ledger and upload broker default to fresh instances, so each instance owns its
 * own session gating and replay history unless shared ones are injected.
 */
class ForwardslashApi internal constructor(
    private val sessionStore: SecureSessionStore,
    origin: String,
    private val sessionGate: SessionRequestGate = SessionRequestGate(),
    private val keyedReplayLedger: NativeKeyedReplayLedger = NativeKeyedReplayLedger(),
    boardAttachmentUploads: NativeBoardAttachmentUploadBroker? = null,
) {
    /**
     * A null broker argument resolves to a new broker, so the field is never null.
     */
    private val boardAttachmentUploads = boardAttachmentUploads ?: NativeBoardAttachmentUploadBroker()

    @Volatile
    private var browserAttempt: BrowserAttempt? = null

    /**
     * Trailing slashes are removed, even several of them, so cookie reads and keyed requests all
     * use one form of the origin.
     */
    private val origin: String = origin.trimEnd('/')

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
                code = "UPLOAD_GRANT_UNCONFIRMED",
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
            code = "UPLOAD_NOT_CONTINUABLE",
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
                code = "PROVIDER_TRANSFER_UNCONFIRMED",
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
            code = "UPLOAD_CONFIRM_UNAVAILABLE",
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
                    code = "UPLOAD_ACK_UNCONFIRMED",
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
                code = "NETWORK_ERROR",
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
                code = "INTERACTIVE_SESSION_REQUIRED",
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
                dispatchSendRequest(
                    responseBodyEligibility,
                    this,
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

}
