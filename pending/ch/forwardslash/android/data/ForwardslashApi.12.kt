/*
 * Turns app actions on calendar events, campaigns, opportunities and native board, meeting and
 * calendar commands into HTTP calls, each sent through the shared request method with a method,
 * path, optional JSON payload and optional idempotency key. Native commands are first mapped to a
 * method, path and payload by helper functions and then sent unchanged. The direct methods check
 * their idempotency key first, then build the item path inside runCatching. If that path or the
 * payload cannot be built, they return a local ApiResponse with status 400 and an error code and
 * make no request. Argument-range checks use require and throw instead of returning a response.
 */
package ch.forwardslash.android.data

import java.net.URLEncoder
import kotlin.text.Charsets
import kotlin.text.Regex
import org.json.JSONArray
import org.json.JSONObject

class ForwardslashApi {
    /**
     * The command is mapped to a method, path and payload first, and the command's own key goes
     * with the call so a repeated command can reuse it.
     */
    internal fun executeNativeBoardLifecycle(command: NativeBoardLifecycleCommand): ApiResponse {
        val request = nativeBoardLifecycleRequest(command)
        return request(request.method, request.path, request.payload, key = command.key)
    }

    internal fun executeNativeBoardTask(command: NativeBoardTaskCommand): ApiResponse {
        val request = nativeBoardTaskRequest(command)
        return request(request.method, request.path, request.payload, key = command.key)
    }

    internal fun executeNativeMeeting(command: NativeMeetingCommand): ApiResponse {
        val request = nativeMeetingRequest(command)
        return request(request.method, request.path, request.payload, key = command.key)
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
            key = nativeCalendarReplayKey(command)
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
        idempotencyKey.validateIdempotencyKey()
        return request(
            "POST",
            "/api/calendar/events",
            calendarEventCreatePayload(title, startsAt, endsAt, timezone),
            key = idempotencyKey
        )
    }

    fun updateCalendarEvent(
        event: CalendarEvent,
        title: String,
        startsAt: String,
        endsAt: String,
        idempotencyKey: String
    ): ApiResponse {
        idempotencyKey.validateIdempotencyKey()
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
            key = idempotencyKey
        )
    }

    fun deleteCalendarEvent(event: CalendarEvent, idempotencyKey: String): ApiResponse {
        idempotencyKey.validateIdempotencyKey()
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
            key = idempotencyKey
        )
    }

    fun respondToCalendarEvent(
        event: CalendarEvent,
        response: String,
        idempotencyKey: String
    ): ApiResponse {
        idempotencyKey.validateIdempotencyKey()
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
            key = idempotencyKey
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
        idempotencyKey.validateIdempotencyKey()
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
            key = idempotencyKey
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
        return request(request.method, request.path, request.payload, key = command.key)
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
        idempotencyKey.validateIdempotencyKey()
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
        return request("PATCH", path, payload, key = idempotencyKey)
    }

    fun deleteOpportunity(id: String, idempotencyKey: String): ApiResponse {
        idempotencyKey.validateIdempotencyKey()
        val path = runCatching { opportunityItemPath(id) }.getOrNull()
            ?: return ApiResponse(
                400,
                null,
                "INVALID_OPPORTUNITY_ID",
                "This opportunity could not be removed."
            )
        // The delete sends no payload. Only the item path and the key reach request.
        return request("DELETE", path, key = idempotencyKey)
    }

}
