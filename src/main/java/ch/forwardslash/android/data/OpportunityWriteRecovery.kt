/*
 * Parses and checks opportunity API responses: details, pipeline targets, write receipts, create
 * candidates and board rows. It also turns a detail into an edit draft and a minimal update body,
 * and captures commands that are always re-validated through nativeOpportunityRequest. A typical
 * write runs in order: a parsed detail becomes a draft, then a body, then a captured command.
 * canStartNativeOpportunityCommand then checks that command against fresh data, the request is
 * sent, and parseNativeOpportunityReceipt checks that the server echoes what was sent. When the
 * outcome is unclear, isNativeOpportunityEvidence and parseNativeOpportunityCandidates support
 * recovery. Most public functions wrap their checks in runCatching, so any failed check yields
 * null or false instead of throwing.
 */
package ch.forwardslash.android.data

import java.math.BigDecimal
import java.time.Instant
import org.json.JSONObject

/**
 * Allowed valuePeriod values, shared by the edit body builder and request validation so that
 * create and update accept the same set.
 */
internal val NATIVE_OPPORTUNITY_PERIODS = listOf("one_time", "daily", "weekly", "monthly", "quarterly", "annual")

/**
 * Returns the input unchanged after checking it is at most 200 characters and passing it through
 * teamItemSegment, whose exception propagates; every id field in this file is checked this way.
 */
private fun opportunityId(value: String): String = value.also {
    require(value.length <= 200)
    teamItemSegment(value)
}

/**
 * Separates an absent key, which fails require, from an explicit JSON null, which returns null;
 * any non-string value such as the number 5 throws with the key as the message.
 */
private fun opportunityNullableText(json: JSONObject, key: String): String? {
    require(json.has(key))
    if (json.isNull(key)) return null
    return json.opt(key) as? String ?: error(key)
}

private fun opportunityNullableId(json: JSONObject, key: String): String? =
    opportunityNullableText(json, key)?.let(::opportunityId)

/**
 * Accepts only JSON numbers that are finite, within the fixed bound and integral; 12.5 fails
 * because toLong gives 12 and 12.0 differs from 12.5, while 1250 returns 1250L, and the string
 * "1250" fails the cast.
 */
private fun opportunityWhole(value: Any?): Long {
    val number = value as? Number ?: error("integer")
    val decimal = number.toDouble()
    require(decimal.isFinite() && decimal >= -9_007_199_254_740_991.0 &&
        decimal <= 9_007_199_254_740_991.0 && decimal == number.toLong().toDouble())
    return number.toLong()
}

/**
 * As with the text reader, the key must exist, and only an explicit null maps to null.
 */
private fun opportunityNullableWhole(json: JSONObject, key: String): Long? {
    require(json.has(key))
    if (json.isNull(key)) return null
    return opportunityWhole(json.opt(key))
}

/**
 * The "name" key must exist but may be null, while "id" must be a string.
 */
private fun opportunityRef(raw: JSONObject): NativeOpportunityRef =
    NativeOpportunityRef(opportunityId(raw.getString("id")), opportunityNullableText(raw, "name"))

private fun nullableOpportunityRef(json: JSONObject, key: String): NativeOpportunityRef? {
    require(json.has(key))
    return if (json.isNull(key)) null else opportunityRef(json.getJSONObject(key))
}

/**
 * Checks the requested id first, then the response; any failed check or JSON exception is caught,
 * so callers never get a partly validated detail.
 */
internal fun parseNativeOpportunityDetail(response: ApiResponse, id: String): NativeOpportunityDetail? = runCatching {
    opportunityId(id)
    require(response.isSuccess && response.body?.opt("ok") == true)
    val value = response.body!!.getJSONObject("data").getJSONObject("opportunity")
    // The response id must equal the requested id exactly, so a payload for another opportunity is
    // rejected.
    require(value.opt("id") == id)
    // An absent "status" falls through to getJSONObject and throws, so the key is mandatory and
    // only an explicit null means no status.
    val rawStatus = when {
        value.isNull("status") && value.has("status") -> null
        else -> value.getJSONObject("status")
    }
    val status = rawStatus?.let {
        NativeOpportunityStatus(
            opportunityId(it.getString("id")),
            opportunityNullableText(it, "label"),
            opportunityNullableText(it, "type")
        )
    }
    val people = value.getJSONArray("people")
    val owners = (0 until people.length()).map { opportunityRef(people.getJSONObject(it)) }
    // At most 50 people with unique ids; a single duplicate makes the whole parse return null.
    require(owners.size <= 50 && owners.map(NativeOpportunityRef::id).distinct().size == owners.size)
    val history = value.getJSONArray("stageHistory")
    NativeOpportunityDetail(
        id = id,
        name = opportunityNullableText(value, "name"),
        value = opportunityNullableWhole(value, "value"),
        valuePeriod = opportunityNullableText(value, "valuePeriod"),
        confidence = opportunityNullableWhole(value, "confidence")?.let {
            // Narrows confidence to Int; a value such as 3_000_000_000 wraps on toInt and fails
            // the round-trip check, but no 0..100 range is enforced here.
            val whole = it.toInt()
            require(whole.toLong() == it)
            whole
        },
        pipelineId = opportunityNullableId(value, "pipelineId"),
        status = status,
        expectedCloseAt = opportunityNullableText(value, "expectedCloseAt")?.also(Instant::parse),
        campaignId = opportunityNullableId(value, "campaignId"),
        company = nullableOpportunityRef(value, "company"),
        people = owners,
        owner = nullableOpportunityRef(value, "owner"),
        history = (0 until history.length()).map { index ->
            val entry = history.getJSONObject(index)
            NativeOpportunityHistory(
                entry.getString("at").also(Instant::parse),
                opportunityNullableText(entry, "summary"),
                opportunityNullableId(entry, "userId")
            )
        }.also { require(it.size <= 200) },
        canEdit = value.getJSONObject("capabilities").get("canEdit") as Boolean,
        canDelete = value.getJSONObject("capabilities").get("canDelete") as Boolean,
        canMove = value.getJSONObject("capabilities").get("canMoveStage") as Boolean
    )
}.getOrNull()

/**
 * Flattens every pipeline's statuses into one target list in response order. Ids must be unique
 * across the whole response, every record must belong to the workspace, and archived_at must be
 * present and null; one bad record nulls the entire list.
 */
internal fun parseNativeOpportunityTargets(
    response: ApiResponse,
    workspaceId: String
): List<NativeOpportunityTarget>? = runCatching {
    require(response.isSuccess && response.body?.opt("ok") == true)
    val pipelines = response.body!!.getJSONObject("data").getJSONArray("pipelines")
    val pipelineIds = linkedSetOf<String>()
    val statusIds = linkedSetOf<String>()
    (0 until pipelines.length()).flatMap { index ->
        val pipeline = pipelines.getJSONObject(index)
        val pipelineId = opportunityId(pipeline.getString("id"))
        require(pipelineIds.add(pipelineId) && pipeline.opt("tenant_id") == workspaceId &&
            pipeline.has("archived_at") && pipeline.isNull("archived_at") &&
            pipeline.getString("name").isNotBlank())
        // The sort value is checked to be integral but is not used.
        opportunityWhole(pipeline.opt("sort"))
        val statuses = pipeline.getJSONArray("statuses")
        (0 until statuses.length()).map { statusIndex ->
            val status = statuses.getJSONObject(statusIndex)
            val statusId = opportunityId(status.getString("id"))
            val type = status.getString("type")
            require(statusIds.add(statusId) && status.opt("tenant_id") == workspaceId &&
                status.opt("pipeline_id") == pipelineId && status.has("archived_at") &&
                status.isNull("archived_at") && type in setOf("active", "won", "lost") &&
                status.getString("label").isNotBlank())
            opportunityWhole(status.opt("sort"))
            NativeOpportunityTarget(statusId, pipelineId, status.getString("label"), type)
        }
    }
}.getOrNull()

/**
 * Compares only scalar fields and nested ids, so a renamed company, owner or status label, or
 * changed people or history, still counts as the same baseline.
 */
internal fun sameNativeOpportunityBaseline(
    original: NativeOpportunityDetail,
    actual: NativeOpportunityDetail
): Boolean = listOf(original.id, original.name, original.value, original.valuePeriod,
    original.confidence, original.pipelineId, original.status?.id, original.expectedCloseAt,
    original.company?.id, original.owner?.id, original.canEdit, original.canDelete,
    original.canMove) == listOf(actual.id, actual.name, actual.value, actual.valuePeriod,
    actual.confidence, actual.pipelineId, actual.status?.id, actual.expectedCloseAt,
    actual.company?.id, actual.owner?.id, actual.canEdit, actual.canDelete, actual.canMove)

/**
 * Stored values are hundredths: 12345 becomes "123.45" and 1200 becomes "12", because
 * stripTrailingZeros followed by toPlainString avoids "1.2E+3". Null fields become empty strings
 * so drafts compare field by field.
 */
internal fun nativeOpportunityEditDraft(row: NativeOpportunityDetail): NativeOpportunityEditDraft =
    NativeOpportunityEditDraft(
        row.name.orEmpty(),
        row.value?.let { BigDecimal(it).divide(BigDecimal(100)).stripTrailingZeros().toPlainString() }.orEmpty(),
        row.valuePeriod.orEmpty(),
        row.confidence?.toString().orEmpty(),
        row.owner?.id.orEmpty(),
        row.expectedCloseAt.orEmpty()
    )

internal fun nativeOpportunityEditBody(
    row: NativeOpportunityDetail,
    draft: NativeOpportunityEditDraft
): JSONObject {
    // Rebuilds the draft from the row, so only fields the user actually changed are written into
    // the body.
    val original = nativeOpportunityEditDraft(row)
    return JSONObject().put("action", "update").apply {
        if (draft.name != original.name) {
            require(draft.name.length <= 300) { "Changed names allow at most 300 characters." }
            put("name", draft.name)
        }
        if (draft.value != original.value) {
            // An empty or blank value fails the pattern, so a stored value cannot be cleared;
            // "12.5" passes and becomes 1250.
            require(Regex("^\\d+(?:\\.\\d{1,2})?$").matches(draft.value.trim())) {
                "Enter a nonnegative value with at most two decimal places. The server cannot clear a stored value here."
            }
            // longValueExact throws on overflow, and the result must also stay within the fixed
            // bound.
            put("value", BigDecimal(draft.value.trim()).multiply(BigDecimal(100)).longValueExact()
                .also { require(it <= 9_007_199_254_740_991L) })
        }
        if (draft.period != original.period) {
            require(draft.period in NATIVE_OPPORTUNITY_PERIODS) { "Choose a supported value period." }
            put("valuePeriod", draft.period)
        }
        if (draft.confidence != original.confidence) {
            // Blank or non-numeric input gives null, and null is not in 0..100, so the require
            // fails.
            val confidence = draft.confidence.trim().toIntOrNull()
            require(confidence in 0..100) {
                "Enter confidence from 0 to 100. The server cannot clear stored confidence here."
            }
            put("confidence", confidence)
        }
        // A blank owner is sent as JSON null to clear it; otherwise the id is validated and sent
        // as typed after trimming.
        if (draft.ownerId != original.ownerId) put(
            "ownerId",
            draft.ownerId.trim().takeIf(String::isNotEmpty)?.apply { opportunityId(this) } ?: JSONObject.NULL
        )
        if (draft.closeAt != original.closeAt) put(
            "expectedCloseAt",
            draft.closeAt.trim().takeIf(String::isNotEmpty)?.apply(Instant::parse) ?: JSONObject.NULL
        )
        // The count includes "action", so a length above 1 means at least one field changed.
        require(length() > 1) { "There are no opportunity changes to save." }
    }
}

/**
 * Stores the payload as a string and then runs nativeOpportunityRequest, so an inconsistent
 * command throws here and is never returned.
 */
internal fun captureNativeOpportunityCommand(
    action: String,
    workspaceId: String,
    actorId: String,
    baseline: NativeOpportunityDetail?,
    body: JSONObject?,
    target: NativeOpportunityTarget? = null
): NativeOpportunityCommand =
    NativeOpportunityCommand(
        action,
        workspaceId,
        actorId,
        // Copies the nested records so the stored command does not share them with the caller.
        baseline?.copy(
            people = baseline.people.map(NativeOpportunityRef::copy),
            history = baseline.history.map(NativeOpportunityHistory::copy)
        ),
        body?.toString(),
        target?.copy()
    ).also(::nativeOpportunityRequest)

/**
 * Builds the HTTP request only after fully re-validating the stored command; capture, start,
 * receipt and candidate checks all call it, so each one rechecks the command.
 */
internal fun nativeOpportunityRequest(command: NativeOpportunityCommand): PageRequest {
    opportunityId(command.workspaceId)
    opportunityId(command.actorId)
    validateIdempotencyKey(command.attempt)
    val baseline = command.baseline
    val body = command.payload?.let(::JSONObject)
    when (command.action) {
        "create" -> {
            // A create has no baseline, needs a body and target, and may only send the listed
            // keys.
            require(baseline == null && body != null && command.target != null)
            require(body.keys().asSequence().toSet().all { it in setOf(
                "companyId", "pipelineId", "statusId", "name", "value", "valuePeriod",
                "confidence", "ownerId", "expectedCloseAt"
            ) })
            opportunityId(body.getString("companyId"))
            val target = command.target
            // The body's pipelineId and statusId must name the captured target.
            require(body.opt("pipelineId") == target.pipelineId &&
                body.opt("statusId") == target.id)
            // A missing valuePeriod makes opt return null, which is not in the list, so create
            // always requires a period.
            require(body.opt("valuePeriod") in NATIVE_OPPORTUNITY_PERIODS)
            // A create name must already be trimmed and at most 300 characters.
            if (body.has("name")) require(
                body.getString("name").let { it.length <= 300 && it == it.trim() }
            )
        }
        "update" -> {
            // An update needs edit permission in the baseline and at least one field besides
            // "action".
            require(baseline != null && baseline.canEdit && command.target == null &&
                body != null && body.opt("action") == "update" && body.length() > 1)
            require(body.keys().asSequence().toSet().all {
                it in setOf("action", "name", "value", "valuePeriod", "confidence",
                    "ownerId", "expectedCloseAt")
            })
            if (body.has("name")) require(body.opt("name") is String &&
                body.getString("name").length <= 300)
            if (body.has("valuePeriod")) require(body.opt("valuePeriod") in NATIVE_OPPORTUNITY_PERIODS)
        }
        "move" -> require(baseline != null && baseline.canMove && command.target != null &&
            command.target.pipelineId == baseline.pipelineId &&
            command.target.id != baseline.status?.id && body != null &&
            nativeListFilterJson(body) ==
            nativeListFilterJson(opportunityMovePayload(command.target.id, baseline.status?.id)))
        "delete" -> require(baseline != null && baseline.canDelete &&
            command.target == null && body == null)
        else -> error("Choose a supported opportunity action.")
    }
    // Any target must carry valid ids, a non-blank label and a known type, whatever the action.
    command.target?.let {
        opportunityId(it.id)
        opportunityId(it.pipelineId)
        require(it.label.isNotBlank() && it.type in setOf("active", "won", "lost"))
    }
    if (body != null) {
        // Shared by create and update: value must be a non-negative whole number and confidence a
        // whole number in 0..100.
        if (body.has("value")) require(opportunityWhole(body.opt("value")) >= 0)
        if (body.has("confidence")) require(opportunityWhole(body.opt("confidence")) in 0..100)
        if (body.has("ownerId")) {
            // An explicit null owner or close date is allowed only for update, where it clears the
            // field.
            require(command.action == "update" || !body.isNull("ownerId"))
            opportunityNullableId(body, "ownerId")
        }
        if (body.has("expectedCloseAt")) {
            require(command.action == "update" || !body.isNull("expectedCloseAt"))
            opportunityNullableText(body, "expectedCloseAt")?.let(Instant::parse)
        }
    }
    // Create POSTs to the collection, delete uses DELETE, and update and move PATCH the item path;
    // requireNotNull always holds, because every non-create branch required a baseline.
    val method = if (command.action == "create") "POST" else if (command.action == "delete") "DELETE" else "PATCH"
    val path = if (command.action == "create") "/api/opportunities" else opportunityItemPath(requireNotNull(baseline).id)
    return PageRequest(method, path, body)
}

/**
 * Returns false instead of throwing. The command must still validate, the data must be fresh,
 * nothing may be busy and the actor must match. A baseline must equal the freshly loaded detail,
 * and a target must still appear in the current target list.
 */
internal fun canStartNativeOpportunityCommand(
    command: NativeOpportunityCommand,
    actorId: String?,
    actual: NativeOpportunityDetail?,
    targets: List<NativeOpportunityTarget>?,
    fresh: Boolean,
    busy: Boolean
): Boolean = runCatching {
    nativeOpportunityRequest(command)
    require(fresh && !busy && actorId == command.actorId)
    command.baseline?.let { require(actual != null && sameNativeOpportunityBaseline(it, actual)) }
    command.target?.let { require(targets?.any { value -> value == it } == true) }
    true
}.getOrDefault(false)

/**
 * Confirms that a create's company exists in the same workspace and is not archived; the company
 * id comes from the re-validated payload, not from the caller.
 */
internal fun isNativeOpportunityCreateCompany(
    response: ApiResponse,
    command: NativeOpportunityCommand
): Boolean = runCatching {
    require(command.action == "create" && response.isSuccess &&
        response.body?.opt("ok") == true)
    val payload = requireNotNull(nativeOpportunityRequest(command).payload)
    val companyId = payload.getString("companyId")
    val company = response.body!!.getJSONObject("data").getJSONObject("company")
    require(company.opt("id") == companyId && company.opt("tenantId") == command.workspaceId &&
        company.has("archivedAt") && company.isNull("archivedAt"))
    true
}.getOrDefault(false)

/**
 * A review can be confirmed only while it is still the current one, is visible, and both of its
 * generation counters match.
 */
internal fun canConfirmNativeOpportunityCommand(
    review: NativeOpportunityReview?,
    current: NativeOpportunityReview?,
    visible: Boolean,
    generation: Long,
    accessGeneration: Long = 0
): Boolean = review != null && review == current && visible && review.generation == generation &&
    review.accessGeneration == accessGeneration

/**
 * While recovering, the command is always kept. Otherwise 401, 403, 429, and 400 with code
 * validation_error in any letter case drop it; for example, 500 keeps it, and a null code never
 * matches.
 */
internal fun retainNativeOpportunityCommand(status: Int, code: String?, recovering: Boolean): Boolean =
    recovering || (status !in setOf(401, 403, 429) &&
        !(status == 400 && code.equals("validation_error", ignoreCase = true)))

/**
 * Null must match null, close dates compare as instants so different spellings of the same moment
 * match, numbers compare as whole values so Integer 1250 equals Long 1250, and everything else
 * uses equals.
 */
private fun sameOpportunityValue(key: String, expected: Any, actual: Any?): Boolean = when {
    expected == JSONObject.NULL -> actual == JSONObject.NULL
    key == "expectedCloseAt" -> actual is String && runCatching {
        Instant.parse(expected as String) == Instant.parse(actual)
    }.getOrDefault(false)
    expected !is Number -> expected == actual
    else -> runCatching { opportunityWhole(expected) == opportunityWhole(actual) }.getOrDefault(false)
}

/**
 * Re-validates the command first, so a receipt is never accepted for a command that could not have
 * been sent.
 */
internal fun parseNativeOpportunityReceipt(
    response: ApiResponse,
    command: NativeOpportunityCommand
): NativeOpportunityReceipt? = runCatching {
    val request = nativeOpportunityRequest(command)
    require(response.isSuccess && response.body?.opt("ok") == true)
    val data = response.body!!.getJSONObject("data")
    // For a delete, the server's deleted flag is the only check; the receipt carries the baseline
    // id.
    if (command.action == "delete") {
        require(data.opt("deleted") == true)
        return@runCatching NativeOpportunityReceipt(requireNotNull(command.baseline).id)
    }
    val opportunity = data.getJSONObject("opportunity")
    val id = opportunityId(opportunity.getString("id"))
    require(opportunity.opt("tenantId") == command.workspaceId &&
        opportunity.has("deletedAt") && opportunity.isNull("deletedAt"))
    opportunityId(opportunity.getString("companyId"))
    // The server must return the baseline's id and, when the baseline had a company, that same
    // company.
    command.baseline?.let {
        require(id == it.id && (it.company == null ||
            opportunity.opt("companyId") == it.company.id))
    }
    if (command.action == "move") {
        val baseline = requireNotNull(command.baseline)
        val target = requireNotNull(command.target)
        require(opportunity.opt("statusId") == target.id &&
            opportunity.opt("pipelineId") == target.pipelineId)
        val fromId = opportunityNullableId(data, "fromStatusId")
        // The concurrent flag must match whether the server's previous status differs from the
        // baseline; for example, baseline A with fromStatusId B requires concurrent to be true.
        require(data.get("concurrent") as Boolean == (fromId != baseline.status?.id))
        val projectCreated = data.get("projectCreated") as Boolean
        require(data.has("project"))
        val projectId = if (data.isNull("project")) null else {
            val project = data.getJSONObject("project")
            require(project.opt("tenantId") == command.workspaceId &&
                project.opt("opportunityId") == baseline.id)
            opportunityId(project.getString("id"))
        }
        // A move to a won status must come with a project; any other move must report no project
        // and projectCreated false.
        require(if (target.type == "won") projectId != null
        else projectId == null && !projectCreated)
        return@runCatching NativeOpportunityReceipt(
            id = id,
            concurrent = data.get("concurrent") as Boolean,
            fromStatusId = fromId,
            projectId = projectId,
            projectCreated = projectCreated
        )
    }
    // For create and update, every sent field except "action" must come back equal on the stored
    // opportunity.
    val body = requireNotNull(request.payload)
    body.keys().asSequence().filterNot { it == "action" }.forEach { key ->
        require(sameOpportunityValue(key, body.get(key), opportunity.opt(key)))
    }
    NativeOpportunityReceipt(id)
}.getOrNull()

/**
 * Evidence must belong to this exact command, actor and receipt id. With no id known, which is
 * only possible for a create, it needs a 2xx response with candidates. Otherwise it needs either a
 * 2xx detail for that id or a 404 with no detail.
 */
internal fun isNativeOpportunityEvidence(
    command: NativeOpportunityCommand,
    evidence: NativeOpportunityEvidence?,
    receiptId: String? = null
): Boolean = runCatching {
    require(evidence != null && evidence.command == command &&
        evidence.actorId == command.actorId && evidence.receiptId == receiptId)
    val id = receiptId ?: command.baseline?.id
    if (id == null) {
        require(command.action == "create" && evidence.status in 200..299 &&
            evidence.candidates != null)
    } else require(
        (evidence.status in 200..299 && evidence.detail?.id == id) ||
            (evidence.status == 404 && evidence.detail == null)
    )
    true
}.getOrDefault(false)

/**
 * For a create, lists up to 200 existing opportunities in the same workspace, company and
 * pipeline. The boolean is true when a next page exists; both cursor spellings must agree,
 * including both being null.
 */
internal fun parseNativeOpportunityCandidates(
    response: ApiResponse,
    command: NativeOpportunityCommand
): Pair<List<NativeOpportunityRef>, Boolean>? = runCatching {
    require(command.action == "create" && response.isSuccess &&
        response.body?.opt("ok") == true)
    val request = nativeOpportunityRequest(command)
    val body = requireNotNull(request.payload)
    val data = response.body!!.getJSONObject("data")
    val items = data.getJSONArray("items")
    require(items.length() <= 200)
    val values = (0 until items.length()).map { index ->
        val item = items.getJSONObject(index)
        require(item.opt("tenantId") == command.workspaceId &&
            item.opt("companyId") == body.opt("companyId") &&
            item.opt("pipelineId") == body.opt("pipelineId"))
        opportunityId(item.getString("id")).let { id ->
            NativeOpportunityRef(id, opportunityNullableText(item, "name"))
        }
    }
    require(values.map(NativeOpportunityRef::id).distinct().size == values.size)
    val cursor = opportunityNullableText(data, "nextCursor")
    require(opportunityNullableText(data, "next_cursor") == cursor)
    values to (cursor != null)
}.getOrNull()

/**
 * Accepts at most 50 undeleted items from the given workspace and pipeline with unique ids, and
 * parseOpportunities must return rows in exactly the same id order.
 */
internal fun parseNativeOpportunityBoardRows(
    response: ApiResponse,
    workspaceId: String,
    pipelineId: String
): List<OpportunityRecord>? = runCatching {
    require(response.isSuccess && response.body?.opt("ok") == true)
    val items = response.body!!.getJSONObject("data").getJSONArray("items")
    require(items.length() <= 50)
    val ids = (0 until items.length()).map { index ->
        val item = items.getJSONObject(index)
        require(item.opt("tenantId") == workspaceId && item.opt("pipelineId") == pipelineId &&
            item.has("deletedAt") && item.isNull("deletedAt"))
        opportunityId(item.getString("id"))
    }
    require(ids.distinct().size == ids.size)
    parseOpportunities(response.body).also { rows ->
        require(rows.map(OpportunityRecord::id) == ids)
    }
}.getOrNull()

/**
 * A response is current only while the screen is visible, the generation still equals the stamp
 * taken when the request began, and access is unchanged.
 */
internal fun isCurrentNativeOpportunityResponse(
    visible: Boolean,
    generation: Long,
    stamp: Long,
    access: Long,
    originalAccess: Long
): Boolean = visible && generation == stamp &&
    access == originalAccess
