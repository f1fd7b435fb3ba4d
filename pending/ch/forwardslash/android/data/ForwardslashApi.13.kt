/*
 * Wraps the server's HTTP endpoints for opportunities, tasks, call logs, native calls and board
 * attachments, plus sign-out, and returns every outcome as an ApiResponse. Each mutating method
 * first checks its idempotency key and then builds its path and payload with helper functions. If
 * a builder throws, the method returns a local 400 response and never reaches request. Logout and
 * the attachment download take a scope from sessionGate and touch sessionStore only inside
 * applyIfCurrent, so a newer session change made by another caller is not overwritten.
 * browserAttempt is shared state that logout resets.
 */
package ch.forwardslash.android.data

import ch.forwardslash.android.auth.BrowserAuthClient
import ch.forwardslash.android.auth.PairedCredential
import ch.forwardslash.android.auth.SecureSessionStore
import ch.forwardslash.android.auth.SessionRequestGate
import ch.forwardslash.android.auth.pairedLogoutCredential
import org.json.JSONObject

class ForwardslashApi(
    private val sessionStore: SecureSessionStore,
    private val sessionGate: SessionRequestGate = SessionRequestGate(),
    private val origin: String,
) {

    /**
     * Volatile makes the null that logout writes here visible to other threads without taking a
     * lock.
     */
    @Volatile
    private var browserAttempt: BrowserAttempt? = null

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
                code = "INVALID_OPPORTUNITY",
                rawPreview = it.message ?: "Check the opportunity details.",
            )
        }
        return request(
            method = "POST",
            path = "/api/opportunities",
            payload = payload,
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
            payload = taskCreatePayload(text, kind, dueAt, companyId, contactId, assigneeId),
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
                code = "INVALID_TASK_ID",
                rawPreview = "The task could not be updated.",
            )
        }
        return request(
            method = "PATCH",
            path = path,
            payload = taskUpdatePayload(text, kind, dueAt, assigneeId, companyId, contactId),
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
                code = "INVALID_CALL_LOG",
                rawPreview = it.message ?: "Check the call details.",
            )
        }
        return request(
            method = "POST",
            path = "/api/activities/calls",
            payload = payload,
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
            payload = requestPlan.payload,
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
                code = "INVALID_TASK_UPDATE",
                rawPreview = it.message ?: "The task could not be updated.",
            )
        }
        val path = runCatching { taskItemPath(id) }.getOrElse {
            return ApiResponse(
                status = 400,
                body = null,
                code = "INVALID_TASK_ID",
                rawPreview = "The task could not be updated.",
            )
        }
        return request(
            method = "PATCH",
            path = path,
            payload = payload,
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
                code = "INVALID_TASK_ID",
                rawPreview = "The task could not be updated.",
            )
        }
        return request(
            method = "PATCH",
            path = path,
            payload = taskCompletionPayload(completed),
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
                code = "INVALID_TASK_ID",
                rawPreview = "The task could not be removed.",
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
                    code = "REVOCATION_UNCONFIRMED",
                    rawPreview = "Signed out locally. Review this device in website Settings > Apps.",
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
     * Both the caller's current check and the unbounded-decode flag are handed to request
     * unchanged.
     */
    internal fun getNativeBoardAttachments(
        publicId: String,
        seq: Int,
        current: () -> Boolean,
    ): ApiResponse = request(
        method = "GET",
        path = nativeBoardAttachmentRegisterPath(publicId, seq),
        decodeWithoutGenericStorageBound = true,
        current = current,
    )

    internal fun getNativeBoardAttachmentCapability(id: String, current: () -> Boolean): ApiResponse = request(
        method = "GET",
        path = "${nativeBoardAttachmentPath(id)}/download",
        decodeWithoutGenericStorageBound = true,
        current = current,
    )

    internal fun deleteNativeBoardAttachment(
        command: NativeBoardAttachmentDelete,
        current: () -> Boolean,
        onWillSend: () -> Boolean,
    ): ApiResponse {
        // onWillSend is passed as beforeLiveRequest, so the caller sees the moment just before the
        // delete goes out.
        val plan = nativeBoardAttachmentDeleteRequest(command)
        return request(
            method = plan.method,
            path = plan.path,
            decodeWithoutGenericStorageBound = true,
            current = current,
            beforeLiveRequest = onWillSend,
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
                downloadNativeBoardAttachment(capability, size, requestCurrent, sessionCurrent = sessionCurrent)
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

}
