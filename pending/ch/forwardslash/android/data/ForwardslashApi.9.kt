/*
 * Maps report, target, saved-list, agent and automation actions onto HTTP calls, with each method
 * building an HTTP method, path and optional JSON body and handing them to the shared request
 * helper. Path and body construction runs inside runCatching, so any exception thrown there comes
 * back as a local ApiResponse with status 400, an error code such as INVALID_LIST and a
 * user-facing message, and nothing is sent. Where a caller passes an idempotency key directly,
 * validateIdempotencyKey runs first and outside runCatching, so its failures propagate instead of
 * becoming a 400.
 */
package ch.forwardslash.android.data

import java.net.URLEncoder
import okhttp3.OkHttpClient
import org.json.JSONObject

internal class ForwardslashApi(
    private var baseUrl: String,
    private val client: OkHttpClient,
    private val session: ApiSessionStore
) {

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

}
