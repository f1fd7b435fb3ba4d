/*
 * Builds, checks and confirms create, update and archive writes for CRM targets.
 * `targetSaveCommand` and `targetArchiveCommand` freeze a command with its baseline, draft,
 * serialized payload and a fresh idempotency key. `targetWriteRequest` turns the command into an
 * HTTP request and rejects any malformed payload. `canStartTargetWrite` and the other gate
 * functions re-run those checks against the current data before a write is sent.
 * `parseTargetWriteReceipt` accepts the server reply only when it matches what the command asked
 * for.
 */
package ch.forwardslash.android.data

import java.time.Duration
import java.time.Instant
import java.util.UUID
import org.json.JSONObject

/**
 * The links lists are copied so that later changes to the caller's lists do not alter the frozen
 * command. The payload is stored as a string, which lets `canStartTargetWrite` rebuild it and
 * compare it as text.
 */
fun targetSaveCommand(
    draft: CrmTargetDraft,
    data: CrmTargets,
    baseline: CrmTarget?,
): TargetWriteCommand =
    TargetWriteCommand(
        action = if (baseline == null) "create" else "update",
        baseline = baseline?.copy(links = baseline.links.toList()),
        draft = draft.copy(links = draft.links.toList()),
        payload = targetPayload(draft, data, baseline).toString(),
        key = UUID.randomUUID().toString(),
    )

fun targetArchiveCommand(target: CrmTarget): TargetWriteCommand =
    TargetWriteCommand(
        action = "archive",
        baseline = target.copy(links = target.links.toList()),
        draft = null,
        payload = null,
        key = UUID.randomUUID().toString(),
    )

/**
 * Enforces the 100-character cap and calls `teamItemSegment` only so its checks can throw. That
 * result is discarded and the id is returned unchanged.
 */
private fun targetCommandId(id: String): String {
    require(id.length <= 100)
    teamItemSegment(id)
    return id
}

/**
 * Every failed check throws rather than returning a value, so the callers wrap this in
 * `runCatching`.
 */
fun targetWriteRequest(command: TargetWriteCommand): PageRequest {
    validateIdempotencyKey(command.key)
    val baseline = command.baseline
    // Create uses the bare `/api/targets` path, while update and archive append the baseline id as
    // a segment.
    val path = "/api/targets" + baseline?.let { "/" + teamItemSegment(targetCommandId(it.id)) }.orEmpty()
    if (command.action == "archive") {
        require(
            baseline != null && baseline.version > 0 &&
                command.draft == null && command.payload == null,
        )
        // A baseline at version 3, for example, yields `DELETE` on the target path with
        // `?version=3`.
        return PageRequest("DELETE", "$path?version=${baseline.version}", null)
    }
    require(
        command.action in setOf("create", "update") &&
            (command.action == "create") == (baseline == null) &&
            command.draft != null,
    )
    // The stored payload string is parsed again, so every check below sees exactly what will be
    // sent.
    val payload = JSONObject(requireNotNull(command.payload))
    for (key in payload.keys()) {
        require(key in setOf("name", "objective", "metric", "goalValue", "rangeStart", "rangeEnd", "ownerId", "links") || key == "version")
    }
    // A create must carry all eight fields and no `version`. An update must send `version` equal
    // to the baseline's, as a JSON number compared as a double so 4 and 4.0 both pass, plus at
    // least one other field. The cap below `Int.MAX_VALUE` keeps the receipt's `version + 1` from
    // overflowing.
    if (baseline == null) require(payload.keys().asSequence().toSet() == setOf("name", "objective", "metric", "goalValue", "rangeStart", "rangeEnd", "ownerId", "links"))
    else require(baseline.version in 1 until Int.MAX_VALUE && payload.opt("version") is Number && payload.getDouble("version") == baseline.version.toDouble() && payload.length() > 1)
    if (payload.has("name")) {
        require(payload.opt("name") is String)
        val name = payload.getString("name")
        require(name.isNotBlank() && name.length <= 160 && name == name.trim())
    }
    if (payload.has("objective")) {
        require(payload.opt("objective") is String)
        val objective = payload.getString("objective")
        require(objective.isNotBlank() && objective.length <= 500 && objective == objective.trim())
    }
    if (payload.has("metric")) require(payload.opt("metric") is String && TARGET_METRICS.containsKey(payload.getString("metric")))
    if (payload.has("goalValue")) {
        val goal = payload.opt("goalValue") as? Number ?: error("goalValue")
        // The goal must be a whole number: 2.5 fails because 2.5 differs from 2.0, and 0 fails the
        // 1 to 1,000,000,000 range.
        require(goal.toDouble() == goal.toLong().toDouble() && goal.toLong() in 1L..1_000_000_000L)
    }
    // The range fields must be sent together or not at all.
    require(payload.has("rangeStart") == payload.has("rangeEnd"))
    if (payload.has("rangeStart")) {
        require(payload.opt("rangeStart") is String && payload.opt("rangeEnd") is String)
        val start = Instant.parse(payload.getString("rangeStart"))
        val end = Instant.parse(payload.getString("rangeEnd"))
        // The end must be strictly later than the start, and the span can be at most 366 days.
        require(end > start && Duration.between(start, end) <= Duration.ofDays(366))
    }
    if (payload.has("ownerId")) targetCommandId(payload.opt("ownerId") as? String ?: error("ownerId"))
    if (payload.has("links")) {
        val array = payload.getJSONArray("links")
        require(array.length() <= 20)
        val pairs = (0 until array.length()).map {
            val link = array.getJSONObject(it)
            // Each link object must have exactly the two keys `entityType` and `entityId`, and
            // nothing more.
            require(link.keys().asSequence().toSet() == setOf("entityType", "entityId"))
            val type = link.opt("entityType") as? String ?: error("entityType")
            require(type in TARGET_LINK_TYPES)
            type to targetCommandId(link.opt("entityId") as? String ?: error("entityId"))
        }
        // Two links with the same type and id count as a duplicate and are rejected.
        require(pairs.distinct().size == pairs.size)
    }
    return PageRequest(if (baseline == null) "POST" else "PATCH", path, payload)
}

/**
 * The range fields are parsed to instants, so different text for the same moment still matches.
 * Links are compared as sets, so their order does not matter.
 */
private fun targetSameDefinition(left: CrmTarget, right: CrmTarget): Boolean =
    left.id == right.id && left.version == right.version && left.name == right.name &&
        left.objective == right.objective && left.metric == right.metric &&
        left.goalValue == right.goalValue &&
        Instant.parse(left.rangeStart) == Instant.parse(right.rangeStart) &&
        Instant.parse(left.rangeEnd) == Instant.parse(right.rangeEnd) &&
        left.ownerId == right.ownerId &&
        left.links.map { it.entityType to it.entityId }.toSet() ==
        right.links.map { it.entityType to it.entityId }.toSet()

fun canStartTargetWrite(
    command: TargetWriteCommand,
    data: CrmTargets?,
    fresh: Boolean,
    hasPending: Boolean,
): Boolean = runCatching {
    // Returns false on any thrown check. Writes are blocked when data is stale or missing, another
    // write is pending, or the user cannot manage targets.
    require(fresh && !hasPending && data != null && data.canManage && !data.optionsUnavailable)
    targetWriteRequest(command)
    command.baseline?.let { baseline ->
        val current = data.items.firstOrNull { it.id == baseline.id }
        // The baseline must still match the current row. A row changed or removed since the
        // command was built blocks the write.
        require(current != null && targetSameDefinition(current, baseline))
    }
    // Rebuilds the payload from the draft against the current data. The result must equal the
    // stored string exactly.
    if (command.action != "archive") require(targetPayload(requireNotNull(command.draft), data, command.baseline).toString() == command.payload)
}.isSuccess

fun canConfirmTargetArchive(
    review: TargetWriteReview?,
    data: CrmTargets?,
    fresh: Boolean,
    hasPending: Boolean,
    visible: Boolean,
    generation: Long,
): Boolean =
    review != null && review.command.action == "archive" &&
        review.generation == generation &&
        visible && canStartTargetWrite(review.command, data, fresh, hasPending)

fun targetHoldCurrentRows(command: TargetWriteCommand, data: CrmTargets?): List<CrmTarget> =
    data?.items.orEmpty().filter {
        // Update and archive hold the row with the baseline id. A create holds rows whose trimmed
        // names match the draft's name, ignoring case.
        if (command.baseline != null) it.id == command.baseline.id
        else it.name.trim().equals(command.draft?.name?.trim().orEmpty(), ignoreCase = true)
    }

fun canReleaseTargetWrite(
    held: TargetWriteCommand?,
    review: TargetWriteReview?,
    data: CrmTargets?,
    fresh: Boolean,
    busy: Boolean,
    visible: Boolean,
    generation: Long,
): Boolean = held != null && review != null && held == review.command &&
    review.generation == generation &&
    data != null && data.canManage && !data.optionsUnavailable &&
    fresh && !busy && visible

fun parseTargetWriteReceipt(
    response: ApiResponse,
    command: TargetWriteCommand,
): TargetWriteReceipt? = runCatching {
    // Validates the command again before reading the reply, so a malformed command never yields a
    // receipt.
    targetWriteRequest(command)
    // `ok` must be the Boolean `true`, not just a truthy value. Any failure makes the whole
    // function return null.
    require(response.isSuccess && response.body?.opt("ok") == true)
    val data = response.body!!.getJSONObject("data")
    if (command.action == "archive") {
        require(data.opt("archived") == true)
        // An archive receipt carries no target.
        TargetWriteReceipt(null)
    } else {
        val target = parseCrmTarget(data.optJSONObject("target")) ?: error("target")
        targetCommandId(target.id)
        val baseline = command.baseline
        // A create must come back at version 1. An update must keep the same id and advance the
        // version by exactly one.
        require(if (baseline == null) target.version == 1 else target.id == baseline.id && target.version == baseline.version + 1)
        val payload = JSONObject(requireNotNull(command.payload))
        // Every field sent in the payload must come back unchanged in the saved target.
        for (key in payload.keys()) when (key) {
            "name" -> require(target.name == payload.getString(key))
            "objective" -> require(target.objective == payload.getString(key))
            "metric" -> require(target.metric == payload.getString(key))
            "goalValue" -> require(target.goalValue == payload.getLong(key))
            "rangeStart" -> require(Instant.parse(target.rangeStart) == Instant.parse(payload.getString(key)))
            "rangeEnd" -> require(Instant.parse(target.rangeEnd) == Instant.parse(payload.getString(key)))
            "ownerId" -> require(target.ownerId == payload.getString(key))
            "links" -> payload.getJSONArray(key).let { array ->
                val expected = (0 until array.length()).map {
                    val link = array.getJSONObject(it)
                    link.getString("entityType") to link.getString("entityId")
                }.toSet()
                val actual = target.links.map { it.entityType to it.entityId }
                // The size check catches duplicate links in the reply, which the set comparison
                // alone would collapse and miss.
                require(actual.size == expected.size && actual.toSet() == expected)
            }
            "version" -> Unit
            else -> error(key)
        }
        // The receipt holds the saved target as the server returned it.
        TargetWriteReceipt(target)
    }
}.getOrNull()
