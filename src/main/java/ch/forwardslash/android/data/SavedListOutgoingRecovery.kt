/*
 * Validates and builds the requests that export a saved list as CSV or enroll its records into an
 * agent, and checks the server's answers. A command from savedListExportCommand or
 * savedListEnrollCommand is checked again by savedListOutgoingRequest, which both turns it into a
 * request and acts as the validator that canStartSavedListOutgoing and
 * parseSavedListOutgoingReceipt call first. The start, confirm and release checks compare the
 * command with fresh evidence, the current review and its generation. The parsers wrap everything
 * in runCatching, so any failed check gives null or false instead of an exception.
 */
package ch.forwardslash.android.data

import java.util.UUID

import org.json.JSONObject

// Accepts only a finite, non-negative whole number that fits in an Int.
private fun outgoingWhole(value: Any?): Int {
    val number = checkNotNull(value as? Number) { "integer" }
    // The round trip through toInt rejects fractions and values out of range: 3.5 becomes 3, which
    // is not equal to 3.5, so it is rejected, and 2147483648.0 fails the upper bound.
    require(number.toDouble().isFinite() && number.toDouble() >= 0.0 &&
        number.toDouble() <= Int.MAX_VALUE && number.toInt().toDouble() == number.toDouble())
    return number.toInt()
}

/**
 * teamItemSegment only serves as a check here, and the original string is returned unchanged.
 */
private fun outgoingId(value: Any?): String = checkNotNull(value as? String) { "id" }.also { teamItemSegment(it) }

private fun outgoingNullable(value: JSONObject, key: String): String? {
    // A missing key fails, but a key that is present and holds JSON null gives null, so the server
    // must send every nullable field explicitly.
    require(value.has(key))
    return if (value.isNull(key)) null else checkNotNull(value.opt(key) as? String) { key }
}

/**
 * Any bad item makes the whole result null, never a partial list; the block at the end also
 * rejects duplicate agent ids.
 */
fun parseSavedListAgents(response: ApiResponse, workspaceId: String): List<SavedListAgent>? = runCatching {
    require(response.isSuccess && (response.body?.opt("ok") == true))
    response.body!!.getJSONObject("data").getJSONArray("items").let { array ->
        (0 until array.length()).map {
            val item = array.getJSONObject(it)
            // Uses plain equality, so an item with no tenantId, or one from another workspace,
            // fails.
            require(item.opt("tenantId") == workspaceId)
            SavedListAgent(
                outgoingId(item.opt("id")), workspaceId, outgoingNullable(item, "name"),
                checkNotNull(item.opt("status") as? String) { "status" }.also {
                    require(it in setOf("draft", "active", "paused", "archived"))
                },
                outgoingWhole(item.opt("version")).also { version -> require(version > 0) },
                outgoingNullable(item, "triggerType"),
                outgoingNullable(item, "triggerSourceId")?.also { teamItemSegment(it) },
            )
        }
    }.also { agents -> require(agents.map { it.id }.distinct().size == agents.size) }
}.getOrNull()

/**
 * Each call draws a new random UUID as its idempotency key, so two exports built from the same
 * list are never deduplicated against each other.
 */
fun savedListExportCommand(
    workspaceId: String,
    actorId: String,
    list: NativeSavedViewDefinition,
) = SavedListOutgoingCommand(
    action = "export",
    workspaceId = workspaceId,
    actorId = actorId,
    list = list.copy(),
    agent = null,
    preview = null,
    payload = savedListExportPayload(list.id).toString(),
    key = UUID.randomUUID().toString(),
)

fun savedListEnrollCommand(
    workspaceId: String,
    actorId: String,
    list: NativeSavedViewDefinition,
    agent: SavedListAgent,
    preview: ListEnrollmentPreview,
): SavedListOutgoingCommand {
    // A preview taken against an older list version is refused here, because its viewVersion no
    // longer equals list.version.
    require(list.entity in setOf("company", "contact") && agent.workspaceId == workspaceId &&
        agent.accepts(list.id) && preview.viewVersion == list.version)
    return SavedListOutgoingCommand(
        action = "enroll",
        workspaceId = workspaceId,
        actorId = actorId,
        list = list.copy(),
        agent = agent.copy(),
        preview = preview.copy(),
        payload = listEnrollmentPayload(
            ListEnrollmentReview(list.id, agent.id, agent.label, preview),
        ).toString(),
        key = UUID.randomUUID().toString(),
    )
}

fun savedListOutgoingRequest(command: SavedListOutgoingCommand): PageRequest {
    teamItemSegment(command.workspaceId); teamItemSegment(command.actorId)
    validateIdempotencyKey(command.key)
    // Checks that run for both actions: the list belongs to the command's workspace, has a
    // positive version and an entity allowed in reports.
    require(command.list.workspaceId == command.workspaceId && command.list.version > 0 &&
        command.list.entity in REPORT_LIST_ENTITIES)
    teamItemSegment(command.list.id)
    val payload = JSONObject(command.payload)
    if (command.action == "export") {
        // The export payload must have exactly two keys, listId equal to the list's id and format
        // set to csv; an extra key fails the whole check.
        require(command.agent == null && command.preview == null &&
            payload.keys().asSequence().toSet() == setOf("listId", "format") &&
            payload.opt("listId") == command.list.id && payload.opt("format") == "csv")
        return PageRequest("POST", "/api/reports/explorer", payload)
    }
    // Any action other than export must be enroll, and only company or contact lists can be
    // enrolled.
    require(command.action == "enroll" && command.list.entity in setOf("company", "contact"))
    val agent = requireNotNull(command.agent)
    val preview = requireNotNull(command.preview)
    require(agent.workspaceId == command.workspaceId && agent.accepts(command.list.id) &&
        preview.viewVersion == command.list.version)
    // The stored payload must match a freshly built one key for key.
    val expected = listEnrollmentPayload(
        ListEnrollmentReview(command.list.id, agent.id, agent.label, preview),
    )
    // Both the key sets and each value must match, so a stored payload that was edited, or built
    // from a changed agent label or preview, is refused.
    require(payload.keys().asSequence().toSet() == expected.keys().asSequence().toSet() &&
        expected.keys().asSequence().all { payload.opt(it) == expected.opt(it) })
    return PageRequest("POST", "/api/agents/${teamItemSegment(agent.id)}/enroll", payload)
}

fun canStartSavedListOutgoing(
    command: SavedListOutgoingCommand,
    evidence: SavedListOutgoingEvidence?,
    fresh: Boolean,
    otherHold: Boolean,
): Boolean = runCatching {
    // A false flag, a missing evidence object or a row from another workspace all lead to false
    // through getOrDefault.
    require(fresh && !otherHold && evidence != null &&
        evidence.rows.all { it.workspaceId == command.workspaceId })
    savedListOutgoingRequest(command)
    // single throws when zero or several rows have this id, so an ambiguous list cannot be
    // started.
    val list = evidence.rows.single { it.id == command.list.id }
    require(list.version == command.list.version && list.entity == command.list.entity &&
        list.filter == command.list.filter && list.name == command.list.name)
    if (command.action == "enroll") {
        // singleOrNull gives null when the agent is missing or duplicated, and null never equals
        // the non-null command.agent.
        val agent = evidence.agents?.singleOrNull { it.id == command.agent!!.id }
        require(agent == command.agent && evidence.previewStatus in 200..299 &&
            evidence.preview == command.preview && evidence.preview?.viewVersion == list.version)
    }
    true
}.getOrDefault(false)

fun canConfirmSavedListOutgoing(
    review: SavedListOutgoingReview?,
    active: SavedListOutgoingReview?,
    evidence: SavedListOutgoingEvidence?,
    fresh: Boolean,
    otherHold: Boolean,
    visible: Boolean,
    generation: Long,
) = review != null && review == active && review.generation == generation &&
    visible && canStartSavedListOutgoing(review.command, evidence, fresh, otherHold)

fun parseSavedListOutgoingReceipt(
    response: ApiResponse,
    command: SavedListOutgoingCommand,
): SavedListOutgoingReceipt? = runCatching {
    // Validating the command first means a malformed command yields null even when the response
    // was a success.
    savedListOutgoingRequest(command)
    require(response.isSuccess && response.body?.opt("ok") == true)
    val data = response.body!!.getJSONObject("data")
    if (command.action == "export") {
        SavedListOutgoingReceipt(export = checkNotNull(parseNativeReportCsvReceipt(response)) { "CSV" })
    } else {
        val result = checkNotNull(parseListEnrollmentResult(response.body)) { "enrollment" }
        val expected = requireNotNull(command.preview)
        val ids = data.getJSONArray("enrollmentIds").let { array ->
            (0 until array.length()).map { outgoingId(array.get(it)) }
        }
        // Long sums avoid Int overflow. Example: a preview with eligible 10 and alreadyEnrolled 2
        // accepts enrolled 9 with alreadyEnrolled 3, since both sums are 12.
        require(ids.size == result.enrolled && ids.distinct().size == ids.size &&
            result.enrolled.toLong() + result.alreadyEnrolled == expected.eligible.toLong() + expected.alreadyEnrolled &&
            result.suppressed == expected.suppressed && result.noEmail == expected.noEmail &&
            result.noPhone == expected.noPhone && result.consentOrDnc == expected.consentOrDnc)
        // The six result buckets must add up to the preview's recipientCount.
        require(result.enrolled.toLong() + result.suppressed + result.alreadyEnrolled + result.noEmail +
            result.noPhone + result.consentOrDnc == expected.recipientCount.toLong())
        SavedListOutgoingReceipt(enrollment = result, enrollmentIds = ids)
    }
}.getOrNull()

fun canReleaseSavedListOutgoing(command: SavedListOutgoingCommand?, review: SavedListOutgoingReview?, evidence: SavedListOutgoingEvidence?, fresh: Boolean, actorId: String?, busy: Boolean, visible: Boolean, generation: Long): Boolean {
    if (command == null || review == null || review.command != command || review.generation != generation || !visible || busy || !fresh || actorId != command.actorId || evidence == null) return false
    if (evidence.rows.any { it.workspaceId != command.workspaceId }) return false
    // Export needs no agent or preview evidence, so it can be released once the shared checks
    // pass.
    if (command.action == "export") return true
    val agents = evidence.agents ?: return false
    if (agents.any { it.workspaceId != command.workspaceId }) return false
    // With a 2xx status, a preview must exist and match the row's version; firstOrNull gives null
    // for a missing row, so that case fails. A 400 or 404 is accepted only when there is no
    // preview.
    return when (evidence.previewStatus) {
        in 200..299 -> evidence.preview != null && evidence.rows.firstOrNull { it.id == command.list.id }?.version == evidence.preview.viewVersion
        400, 404 -> evidence.preview == null
        else -> false
    }
}

fun parseNativeReportCsvReceipt(response: ApiResponse): CrmReportResult? = runCatching {
    require(response.isSuccess && response.body?.opt("ok") == true)
    val data = response.body!!.getJSONObject("data")
    val rowCount = outgoingWhole(data.opt("rowCount"))
    val jobBacked = checkNotNull(data.opt("jobBacked") as? Boolean) { "jobBacked" }
    // countIsEstimate may be absent, but if it is present it must be a boolean.
    require(!data.has("countIsEstimate") || data.opt("countIsEstimate") is Boolean)
    // A job-backed result must carry a jobId and no csv; an inline result must carry a csv string
    // and no jobId.
    if (jobBacked) {
        require(!data.has("csv"))
        CrmReportResult(0, emptyList(), emptyList(), null, rowCount, outgoingId(data.opt("jobId")))
    } else {
        require(!data.has("jobId")); CrmReportResult(0, emptyList(), emptyList(), data.opt("csv") as? String ?: error("csv"), rowCount, null)
    }
}.getOrNull()
