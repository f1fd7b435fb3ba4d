/*
 * Builds, checks and replays CRM report queries, and the two writes that can follow a report: a
 * CSV export and a saved list. Capture functions freeze a query's fields, conditions or filter
 * tree together with the exact payload text. nativeReportQueryPayload later rebuilds that payload
 * and requires it to match the stored text, and every parser, request builder and gate calls it
 * first. Query results are checked strictly and reduced to a snapshot, which a write command
 * carries as its baseline. The start, confirm and release gates compare a command against fresh
 * evidence, a review and a generation counter, and return false rather than throwing.
 */
package ch.forwardslash.android.data

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

// Row columns kept in list results, per report entity.
private val reportDisplayFields = mapOf(
    "company" to setOf("id","displayName","companyName","description","url","statusId","ownerId","dateCreated","dateUpdated"),
    "contact" to setOf("id","companyId","name","firstName","lastName","title","status","dateCreated","dateUpdated"),
    "call" to setOf("id","companyId","contactId","userId","direction","status","disposition","durationSec","startedAt","endedAt"),
    "email" to setOf("id","companyId","contactId","userId","direction","status","subject","campaignId","createdAt","sentAt"),
    "opportunity" to setOf("id","companyId","pipelineId","statusId","name","value","valuePeriod","confidence","ownerId","campaignId","expectedCloseAt","createdAt"),
    "meeting" to setOf("id","companyId","contactId","userId","title","location","startsAt","endsAt","source","status","outcome","createdAt"),
    "task" to setOf("id","companyId","contactId","assigneeId","kind","text","dueAt","completedAt","createdAt"),
)

/**
 * Returns a Number as an Int only when it is finite, integral and within 0..2147483647; anything
 * else throws. For example, 3.0 gives 3, while 3.5, -1 or a string fail. Callers inside
 * runCatching turn the throw into a null or false result.
 */
private fun Any?.reportWhole(): Int { val number = this as? Number ?: error("integer"); require(Math.abs(number.toDouble()) <= Double.MAX_VALUE && number.toDouble() in 0.0..2147483647.0 && number.toInt().toDouble() == number.toDouble()); return number.toInt() }

// Canonical JSON text with sorted object keys, used to compare payloads structurally.
private fun Any?.reportJson(): String = when { this == null || this == JSONObject.NULL -> "null"; this is JSONObject -> keys().asSequence().sorted().joinToString(",", "{", "}") { JSONObject.quote(it)+":"+get(it).reportJson() }; this is JSONArray -> (0 until length()).joinToString(",", "[", "]") { get(it).reportJson() }; this is String -> JSONObject.quote(this); this is Number -> JSONObject.numberToString(this); this is Boolean -> toString(); else -> error("JSON") }

/**
 * Freezes a flat query. Fields are copied with fresh ops and option lists, so later changes to the
 * caller's lists do not reach the capture, and the payload text is computed once from the copies.
 */
fun captureNativeReportQuery(
    entity: String,
    fields: List<CrmReportField>,
    conditions: List<CrmReportCondition>,
    groupBy: String?,
): NativeReportQuery {
    val capturedFields = fields.map { it.copy(ops = it.ops.toList(), options = it.options.map(CrmReportOption::copy)) }
    // A condition without its own kind takes the kind of the first captured field with the same
    // name; if no field matches, the kind stays null.
    val capturedConditions = conditions.map { condition ->
        condition.copy(kind = condition.kind ?: capturedFields.firstOrNull { it.name == condition.field }?.kind)
    }
    // A blank or empty grouping becomes null, so "" and " " both mean ungrouped.
    val capturedGroupBy = groupBy?.takeUnless(String::isBlank)
    return NativeReportQuery(entity, capturedFields, capturedConditions, capturedGroupBy, reportFilterPayload(entity, capturedFields, capturedConditions, capturedGroupBy).toString())
}

/**
 * Rebuilds the request body from the query's parts and returns the stored payload only when the
 * two are canonically equal; otherwise it throws. Passing other fields, such as a fresh schema,
 * checks that the captured query still builds against them.
 */
fun nativeReportQueryPayload(
    query: NativeReportQuery,
    fields: List<CrmReportField> = query.fields,
): JSONObject {
    val payload = if (query.tree == null) {
        reportFilterPayload(query.entity, fields, query.conditions, query.groupBy)
    } else {
        // A tree query carries its filter only in tree, so flat conditions must be empty.
        require(query.conditions.isEmpty())
        // The tree is always parsed against the captured fields with the strict flag, while the
        // body is built with the given fields.
        nativeTreeReportPayload(query.entity, fields, parseNativeListFilter(query.tree, query.fields, true) ?: throw IllegalArgumentException("The captured nested filter is unavailable with its original fields or choices."), query.groupBy)
    }
    // The saved text is returned rather than the rebuilt object, so every caller sends exactly
    // what was captured.
    val saved = JSONObject(query.payload)
    require(saved.reportJson() == payload.reportJson())
    return saved
}

private fun nativeTreeReportPayload(
    entity: String,
    fields: List<CrmReportField>,
    node: NativeListFilterNode,
    groupBy: String?,
): JSONObject {
    require(REPORT_ENTITIES.any { it.first == entity })
    // Grouping must name a field that is present and groupable in the given fields, and the entity
    // must appear in REPORT_ENTITIES.
    if (groupBy != null && fields.none { it.name == groupBy && it.groupable }) throw IllegalArgumentException("Choose a current groupable field.")
    return JSONObject().put("entity", entity).put("filter", nativeListFilterPayload(node, fields)).also { payload -> if (groupBy != null) payload.put("groupBy", groupBy) }
}

/**
 * Freezes a tree query. Conditions stay empty, and the filter object is also stored as tree text
 * so that nativeReportQueryPayload can parse and rebuild it.
 */
fun captureNativeTreeReportQuery(
    entity: String,
    fields: List<CrmReportField>,
    node: NativeListFilterNode,
    groupBy: String? = null,
): NativeReportQuery {
    val capturedFields = fields.map { field -> field.copy(ops = field.ops.toList(), options = field.options.map(CrmReportOption::copy)) }
    val capturedGroupBy = groupBy?.takeUnless(String::isBlank)
    val payload = nativeTreeReportPayload(entity, capturedFields, node, capturedGroupBy)
    return NativeReportQuery(entity, capturedFields, emptyList(), capturedGroupBy, payload.toString(), nativeListFilterJson(payload.getJSONObject("filter")))
}

/**
 * Returns null unless the call succeeded, ok is exactly true and data.entity equals the requested
 * entity, so a schema for another entity is never parsed.
 */
fun parseNativeReportSchema(response: ApiResponse, entity: String): List<CrmReportField>? =
    if (!response.isSuccess || response.body?.opt("ok") != true || response.body?.optJSONObject("data")?.opt("entity") != entity) null else parseCrmReportSchema(response.body)

/**
 * Any failed check makes the whole result null, including a query whose payload no longer
 * rebuilds.
 */
fun parseNativeReportQueryResult(
    response: ApiResponse,
    query: NativeReportQuery,
    cursor: String? = null,
): CrmReportResult? = runCatching {
    nativeReportQueryPayload(query)
    require(response.isSuccess && response.body?.opt("ok") == true)
    val data = response.body!!.getJSONObject("data")
    val total = data.opt("total").reportWhole()
    // Export-style keys are rejected, and groups must be present, even as null, for both result
    // shapes.
    require(!data.has("csv") && !data.has("jobId") && !data.has("rowCount") && data.has("groups"))
    if (query.groupBy != null) {
        require(!data.has("items") && !data.has("nextCursor"))
        val groups = data.getJSONArray("groups")
        // Keys are compared by canonical JSON, so 1 and "1" are distinct but two null keys collide
        // and fail.
        require((0 until groups.length()).map { groups.getJSONObject(it).opt("key").reportJson() }.distinct().size == groups.length())
        val parsedGroups = (0 until groups.length()).map { index ->
            val group = groups.getJSONObject(index)
            require(group.has("key"))
            val key = group.opt("key")
            require(key == JSONObject.NULL || key is String || key is Number || key is Boolean)
            // A null key is shown as Unassigned and other scalars use toString; each count must
            // pass reportWhole.
            CrmReportGroup(if (key == JSONObject.NULL) "Unassigned" else requireNotNull(key).toString(), group.opt("count").reportWhole())
        }
        // Counts are summed as Long so the sum cannot overflow before the comparison; for example,
        // groups of 3 and 4 need a total of 7.
        require(parsedGroups.sumOf { it.count.toLong() } == total.toLong())
        return@runCatching CrmReportResult(total, parsedGroups, emptyList(), null, 0, null)
    }
    // Ungrouped data needs groups to be null and a nextCursor key, whose value is null on the last
    // page.
    require(data.isNull("groups") && data.has("nextCursor"))
    val items = data.getJSONArray("items")
    // A page holds at most 25 items, each with a unique string id that passes teamItemSegment.
    require(items.length() <= 25)
    val itemIds = (0 until items.length()).map { (items.getJSONObject(it).opt("id") as? String ?: error("id")).also(::teamItemSegment) }
    require(itemIds.distinct().size == itemIds.size)
    val next = if (data.isNull("nextCursor")) null else (data.opt("nextCursor") as? String ?: error("cursor")).also(::teamItemSegment)
    // A cursor must equal the last item id of a non-empty page and differ from the requested
    // cursor, so paging always moves forward. For example, items a and b with cursor b pass unless
    // the request already used b.
    require(next == null || (itemIds.isNotEmpty() && next == itemIds.last() && next != cursor))
    val parsed = parseCrmReportResult(response.body)
    // Rows keep only this entity's display columns; an entity missing from reportDisplayFields
    // throws, which yields null.
    parsed.copy(total = total, groups = emptyList(), rows = parsed.rows.map { row -> row.filterKeys { it in reportDisplayFields.getValue(query.entity) } }, nextCursor = next)
}.getOrNull()

/**
 * Groups are sorted by key and then count, so server order does not matter. Only the ids of the
 * first 25 rows are kept, and a row without an id throws.
 */
fun nativeReportSnapshot(result: CrmReportResult) = NativeReportSnapshot(result.total, result.groups.map { it.copy() }.sortedWith(compareBy(CrmReportGroup::key, CrmReportGroup::count)), result.rows.take(25).map { requireNotNull(it["id"]) })

/**
 * Builds a write from a validated query. Export sends the filter body without groupBy and with
 * format csv; save_list wraps the body with the name via reportListPayload. Any other action
 * throws.
 */
fun captureReportWrite(
    action: String,
    workspaceId: String,
    actorId: String,
    query: NativeReportQuery,
    result: CrmReportResult,
    name: String? = null,
): ReportWriteCommand {
    val filter = nativeReportQueryPayload(query)
    val payload = when (action) {
        "export" -> JSONObject(filter.toString()).apply { remove("groupBy"); put("format", "csv") }
        "save_list" -> reportListPayload(name ?: throw IllegalArgumentException("Required value was null."), filter)
        else -> error("action")
    }
    // The command holds a copy of the query, the result snapshot as its baseline, the final
    // payload text and a random UUID as its idempotency key. For save_list, the name is read back
    // from the built payload.
    return ReportWriteCommand(
        action,
        workspaceId,
        actorId,
        query.copy(),
        nativeReportSnapshot(result),
        if (action == "save_list") payload.getString("name") else null,
        payload.toString(),
        UUID.randomUUID().toString(),
    )
}

/**
 * Maps a save_list command onto a saved-view create with the same payload and key.
 */
private fun ReportWriteCommand.toSavedView() = SavedViewWriteCommand("create", workspaceId, actorId, null, payload, key)

/**
 * Rechecks the whole command before sending: the ids and key are validated, and the expected body
 * is rebuilt from the query and must canonically match the stored payload.
 */
fun reportWriteRequest(command: ReportWriteCommand): PageRequest {
    teamItemSegment(command.workspaceId); teamItemSegment(command.actorId); validateIdempotencyKey(command.key)
    val filter = nativeReportQueryPayload(command.query)
    val expected = when (command.action) {
        "export" -> { require(command.name == null); JSONObject(filter.toString()).apply { remove("groupBy"); put("format", "csv") } }
        "save_list" -> reportListPayload(command.name ?: throw IllegalArgumentException("Required value was null."), filter)
        else -> error("action")
    }
    val payload = JSONObject(command.payload); require(payload.reportJson() == expected.reportJson())
    // For lists, the saved-view request builder runs only for its checks; its result is discarded.
    if (command.action == "save_list") savedViewWriteRequest(command.toSavedView())
    return PageRequest("POST", if (command.action == "export") "/api/reports/explorer" else "/api/lists/saved", payload)
}

/**
 * Returns true only when every check passes; any throw yields false.
 */
fun canStartReportWrite(
    command: ReportWriteCommand,
    evidence: ReportWriteEvidence?,
    fresh: Boolean,
    otherHold: Boolean,
): Boolean = runCatching {
    require(fresh && !otherHold); val current = requireNotNull(evidence)
    // Every list in the evidence must belong to the command's workspace, and the status must be
    // 2xx.
    require(current.lists.all { it.workspaceId == command.workspaceId } && current.status in 200..299)
    val result = requireNotNull(current.result)
    reportWriteRequest(command)
    // This throws once the current fields no longer support the captured query.
    nativeReportQueryPayload(command.query, current.fields)
    // The server's query must match the captured one, and its snapshot must equal the baseline, so
    // a changed total, group or first-page id blocks the write.
    require(JSONObject(current.query).reportJson() == JSONObject(command.query.payload).reportJson() && nativeReportSnapshot(result) == command.baseline)
    // A new list name is refused when a list of the same entity already has it, ignoring case and
    // any spaces around the stored name.
    if (command.action == "save_list") require(current.lists.none { it.entity == command.query.entity && it.name?.trim().equals(command.name, true) })
    true
}.getOrDefault(false)

/**
 * Confirmation also needs the review to be the active one, visible and from the current
 * generation, and then reruns every start check.
 */
fun canConfirmReportWrite(
    review: ReportWriteReview?,
    active: ReportWriteReview?,
    evidence: ReportWriteEvidence?,
    fresh: Boolean,
    otherHold: Boolean,
    visible: Boolean,
    generation: Long,
) = review != null && review == active && review.generation == generation && visible && canStartReportWrite(review.command, evidence, fresh, otherHold)

/**
 * Release needs the same command and current review, an idle and visible screen, fresh evidence
 * with fields, and the same actor. The evidence query must also match, and every list must sit in
 * the workspace.
 */
fun canReleaseReportWrite(
    command: ReportWriteCommand?,
    review: ReportWriteReview?,
    evidence: ReportWriteEvidence?,
    fresh: Boolean,
    actorId: String?,
    busy: Boolean,
    visible: Boolean,
    generation: Long,
): Boolean = runCatching {
    require(command != null && review != null && review.command == command && review.generation == generation && visible && !busy && fresh && actorId == command.actorId && evidence != null && evidence.fields.isNotEmpty())
    require(evidence.lists.all { it.workspaceId == command.workspaceId } && JSONObject(evidence.query).reportJson() == JSONObject(command.query.payload).reportJson())
    val statusOk = evidence.status in 200..299 && evidence.result != null
    // A rejected query may be released only when the captured query no longer fits the current fields.
    val queryFailure = evidence.status == 400 && evidence.result == null && runCatching { nativeReportQueryPayload(command.query, evidence.fields) }.isFailure
    // Either a successful read with a result, or the rejected-query case above, allows release.
    require(statusOk || queryFailure)
    true
}.getOrDefault(false)

/**
 * Revalidates the command before reading the response. Export expects a CSV receipt, and save_list
 * needs the created view id; anything missing gives null.
 */
fun parseReportWriteReceipt(response: ApiResponse, command: ReportWriteCommand): ReportWriteReceipt? = runCatching {
    reportWriteRequest(command)
    if (command.action == "export") ReportWriteReceipt(export = parseNativeReportCsvReceipt(response) ?: error("CSV")) else ReportWriteReceipt(listId = parseSavedViewWriteReceipt(response, command.toSavedView())?.view?.id ?: error("list"))
}.getOrNull()

/**
 * A response counts only while the screen is visible and no newer request has changed the
 * generation.
 */
fun isCurrentReportResponse(visible: Boolean, generation: Long, capturedGeneration: Long) = visible && generation == capturedGeneration
/**
 * A native read also needs the access generation to be unchanged since the read started.
 */
fun isCurrentNativeReportRead(visible: Boolean, generation: Long, capturedGeneration: Long, accessGeneration: Long, capturedAccess: Long) = isCurrentReportResponse(visible, generation, capturedGeneration) && accessGeneration == capturedAccess
