/*
 * Builds, checks and confirms writes to saved list views for one workspace. Server rows are parsed
 * strictly into NativeSavedViewDefinition values, and per-id counts are merged in. Any deviation
 * makes the whole parse return null. Create, rename, pin and delete commands carry a random
 * idempotency key, and savedViewWriteRequest turns them into HTTP requests. The canStart,
 * canConfirm and canRelease checks gate each command against freshly loaded rows, comparing the
 * command's baseline snapshot with the current row. After sending, parseSavedViewWriteReceipt
 * accepts the returned view only if it shows exactly the requested change, with the version raised
 * by one.
 */
package ch.forwardslash.android.data

import java.time.Instant
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

/**
 * Accepts ids of at most 300 characters that teamItemSegment also accepts. The segment it returns
 * is discarded, so the call serves only as a check, and the id comes back unchanged.
 */
private fun savedDefinitionId(id: String): String {
    require(id.length <= 300)
    teamItemSegment(id)
    return id
}

/**
 * Accepts only numbers holding an exact int. 3 and 3.0 pass. 3.5 fails because toInt gives 3.0,
 * and 2147483648 fails the range test. NaN and infinities fail isFinite.
 */
private fun savedDefinitionWhole(value: Any?): Int {
    val number = value as? Number ?: error("integer")
    val raw = number.toDouble()
    require(raw.isFinite() && raw >= Int.MIN_VALUE && raw <= Int.MAX_VALUE && raw == number.toInt().toDouble())
    return number.toInt()
}

/**
 * A missing key fails, while an explicit JSON null returns null. A non-string value fails with the
 * key as its message.
 */
private fun savedNullableText(json: JSONObject, key: String): String? {
    require(json.has(key))
    if (json.isNull(key)) return null
    return json.opt(key) as? String ?: error(key)
}

// Canonical JSON text with sorted object keys, so stored filters compare by content.
private fun savedDefinitionJson(value: Any?): String {
    // For example, {"b":1,"a":[true,"x"]} and {"a":[true,"x"],"b":1} both give
    // {"a":[true,"x"],"b":1}. JSONObject.NULL also maps to null.
    if (value == null || value == JSONObject.NULL) return "null"
    if (value is JSONObject) return value.keys().asSequence().sorted().joinToString(",", "{", "}") { key ->
        "${JSONObject.quote(key)}:${savedDefinitionJson(value.get(key))}"
    }
    if (value is JSONArray) return (0 until value.length()).joinToString(",", "[", "]") { index ->
        savedDefinitionJson(value.get(index))
    }
    if (value is String) return JSONObject.quote(value)
    if (value is Boolean) return value.toString()
    // Any other value type throws, and the callers' runCatching turns that into a rejected parse.
    check(value is Number) { "JSON value" }
    return JSONObject.numberToString(value)
}

/**
 * Every field must be present with the right type, and the row must belong to workspaceId. When
 * management is true canManage must be a boolean; when it is false canManage is forced to false.
 */
private fun parseSavedDefinition(
    row: JSONObject,
    workspaceId: String,
    management: Boolean
): NativeSavedViewDefinition {
    val id = savedDefinitionId(row.opt("id") as? String ?: error("id"))
    require(row.opt("tenantId") == workspaceId)
    val name = savedNullableText(row, "name")
    val entity = row.opt("entity") as? String ?: error("entity")
    require(entity in REPORT_LIST_ENTITIES)
    require(row.has("filter") && (row.isNull("filter") || row.opt("filter") is JSONObject))
    val savedFilter = if (row.isNull("filter")) null else savedDefinitionJson(row.getJSONObject("filter"))
    val pinned = row.opt("pinned") as? Boolean ?: error("pinned")
    require(row.has("sort"))
    val sort = if (row.isNull("sort")) null else savedDefinitionWhole(row.opt("sort"))
    val owner = savedNullableText(row, "ownerId")
    // ownerId and lastUsedAt are only validated here. lastUsedAt is kept as the raw string, and
    // Instant.parse only rejects a malformed timestamp.
    owner?.let(::savedDefinitionId)
    val lastUsedAt = savedNullableText(row, "lastUsedAt")
    lastUsedAt?.let(Instant::parse)
    val version = savedDefinitionWhole(row.opt("version"))
    require(version > 0)
    val slug = savedNullableText(row, "slug")
    val canManage = if (management) row.opt("canManage") as? Boolean ?: error("canManage") else false
    return NativeSavedViewDefinition(id, workspaceId, name, entity, savedFilter, pinned, sort, owner,
        lastUsedAt, version, slug, canManage)
}

/**
 * Returns null if anything fails, never a partial list. Each row's count is either the string
 * "error", which sets countFailed, or a non-negative integer, which becomes itemCount.
 */
fun parseSavedViewDefinitions(
    response: ApiResponse,
    workspaceId: String
): List<NativeSavedViewDefinition>? = runCatching {
    savedDefinitionId(workspaceId)
    require(response.isSuccess && response.body?.opt("ok") == true)
    val payload = response.body!!.getJSONObject("data")
    val items = payload.getJSONArray("items")
    val counts = payload.getJSONObject("counts")
    val rows = (0 until items.length()).map { index ->
        val definition = parseSavedDefinition(items.getJSONObject(index), workspaceId, true)
        require(counts.has(definition.id))
        when (val count = counts.get(definition.id)) {
            "error" -> definition.copy(countUnavailable = true)
            else -> {
                val savedCount = savedDefinitionWhole(count)
                require(savedCount >= 0)
                definition.copy(count = savedCount)
            }
        }
    }
    // Duplicate ids reject the whole list, and so do count keys that match no row.
    require(rows.map(NativeSavedViewDefinition::id).distinct().size == rows.size)
    require(counts.keys().asSequence().toSet() == rows.map(NativeSavedViewDefinition::id).toSet())
    rows
}.getOrNull()

fun savedViewMemberId(response: ApiResponse, workspaceId: String): String? =
    nativeWorkspaceAuthority(response, workspaceId)?.actorId

/**
 * Has no baseline and takes a fresh UUID key, so each call gives a distinct command. Resending the
 * same command object reuses its key.
 */
fun savedViewCreateCommand(
    workspaceId: String,
    actorId: String,
    name: String,
    entity: String
): SavedViewWriteCommand = SavedViewWriteCommand(
    "create", workspaceId, actorId, null, savedListCreatePayload(name, entity).toString(),
    UUID.randomUUID().toString()
)

fun savedViewChangeCommand(
    workspaceId: String,
    actorId: String,
    view: NativeSavedViewDefinition,
    name: String? = null,
    pinned: Boolean? = null,
    delete: Boolean = false
): SavedViewWriteCommand {
    // The view must be in this workspace and manageable.
    require(view.workspaceId == workspaceId && view.canManage)
    val action = when {
        delete -> "delete"
        name != null -> "rename"
        pinned != null -> "pin"
        else -> error("Choose a list change.")
    }
    // Exactly one change per command: either a delete alone, or exactly one of name and pinned.
    // With name "X" and pinned true the action resolves to rename, but this requirement still
    // fails.
    require(if (delete) name == null && pinned == null else (name == null) != (pinned == null))
    // The payload carries the view's current version alongside the single changed field. A name is
    // trimmed and must differ from the current name.
    val payload = if (delete) null else JSONObject().put("version", view.version).also { json ->
        if (name != null) {
            val trimmed = name.trim()
            require(trimmed.isNotEmpty() && trimmed.length <= 200) {
                "Enter a list name of up to 200 characters."
            }
            require(trimmed != view.name) { "Change the list name before saving." }
            json.put("name", trimmed)
        } else {
            require(pinned != view.pinned)
            json.put("pinned", pinned)
        }
    }.toString()
    // view.copy() becomes the baseline that later checks compare with the current rows and the
    // receipt.
    return SavedViewWriteCommand(action, workspaceId, actorId, view.copy(), payload, UUID.randomUUID().toString())
}

/**
 * Rechecks the whole command on its own terms before any request is built. A delete becomes DELETE
 * with the version in the query and no body.
 */
fun savedViewWriteRequest(command: SavedViewWriteCommand): PageRequest {
    savedDefinitionId(command.workspaceId)
    savedDefinitionId(command.actorId)
    validateIdempotencyKey(command.key)
    val baseline = command.baseline
    if (command.action == "delete") {
        require(baseline != null && baseline.workspaceId == command.workspaceId && baseline.version > 0 &&
            baseline.canManage && command.payload == null)
        return PageRequest(
            "DELETE",
            "/api/lists/saved/${teamItemSegment(savedDefinitionId(baseline.id))}?version=${baseline.version}",
            null
        )
    }
    val payloadText = requireNotNull(command.payload)
    val json = JSONObject(payloadText)
    // A create payload needs exactly these four keys and pinned true. The filter may be null only
    // for the company and contact entities.
    if (command.action == "create") {
        require(baseline == null && json.keys().asSequence().toSet() ==
            setOf("name", "entity", "filter", "pinned") && json.opt("entity") in REPORT_LIST_ENTITIES &&
            json.has("filter") && json.opt("pinned") == true &&
            if (json.isNull("filter")) json.opt("entity") in setOf("company", "contact") else json.opt("filter") is JSONObject)
    } else {
        // The version must stay below Int.MAX_VALUE so that the receipt's expected
        // baseline.version + 1 cannot overflow.
        require(baseline != null && baseline.workspaceId == command.workspaceId && baseline.canManage &&
            baseline.version in 1 until Int.MAX_VALUE)
        val allowed = when (command.action) {
            "rename" -> "name"
            "pin" -> "pinned"
            "filter" -> "filter"
            else -> error("action")
        }
        // The keys must be exactly version plus the one field named by the action, and version
        // must equal the baseline's. A filter change must pass validateNativeListFilterBody, and
        // its canonical text must differ from baseline.filter.
        require(json.keys().asSequence().toSet() == setOf("version", allowed) &&
            savedDefinitionWhole(json.opt("version")) == baseline.version)
        if (allowed == "name") require(json.opt("name") != baseline.name)
        else if (allowed == "pinned") require(json.opt("pinned") is Boolean && json.getBoolean("pinned") != baseline.pinned)
        else require(validateNativeListFilterBody(json, baseline.entity, command.filterSchema) &&
            (if (json.isNull("filter")) null else savedDefinitionJson(json.getJSONObject("filter"))) != baseline.filter)
    }
    // Any name must already be trimmed, non-blank and at most 200 characters, the same rule
    // savedViewChangeCommand applies.
    if (json.has("name")) require(json.opt("name") is String &&
        (json.getString("name").isNotBlank() && json.getString("name").length <= 200 &&
            json.getString("name") == json.getString("name").trim()))
    // A create uses POST to the collection; every other write uses PATCH to the view's own path.
    val method = if (baseline == null) "POST" else "PATCH"
    val path = "/api/lists/saved" +
        if (baseline == null) "" else "/${teamItemSegment(savedDefinitionId(baseline.id))}"
    return PageRequest(method, path, json)
}

/**
 * Compares only the fields a write depends on. itemCount, countFailed, lastUsedAt, slug and
 * canManage are ignored, so a refresh that changes only counts still matches the baseline.
 */
fun sameSavedDefinition(left: NativeSavedViewDefinition, right: NativeSavedViewDefinition): Boolean =
    left.id == right.id && left.workspaceId == right.workspaceId && left.version == right.version &&
        left.name == right.name && left.entity == right.entity && left.filter == right.filter &&
        left.pinned == right.pinned && left.sort == right.sort && left.ownerId == right.ownerId

/**
 * Needs fresh rows, no pending write and every row in the command's workspace. The baseline row
 * must still exist, be manageable and be unchanged. A create is refused when a row of the same
 * entity has the same trimmed name, ignoring case. Any thrown check yields false.
 */
fun canStartSavedViewWrite(
    command: SavedViewWriteCommand,
    rows: List<NativeSavedViewDefinition>?,
    fresh: Boolean,
    hasPending: Boolean
): Boolean = runCatching {
    require(fresh && !hasPending && rows != null && rows.all { it.workspaceId == command.workspaceId })
    savedViewWriteRequest(command)
    val baseline = command.baseline
    if (baseline != null) {
        val current = rows.firstOrNull { it.id == baseline.id }
        require(current != null && current.canManage && sameSavedDefinition(current, baseline))
    }
    if (command.action == "create") {
        val payload = JSONObject(requireNotNull(command.payload))
        require(rows.none { existing ->
            existing.entity == payload.getString("entity") &&
                existing.name.orEmpty().trim().equals(payload.getString("name"), ignoreCase = true)
        })
    }
    true
}.getOrDefault(false)

/**
 * The review must be the active one, for the current generation, and visible. The other checks
 * reuse canStartSavedViewWrite with hasPending set to false.
 */
fun canConfirmSavedViewWrite(
    review: SavedViewWriteReview?,
    active: SavedViewWriteReview?,
    rows: List<NativeSavedViewDefinition>?,
    fresh: Boolean,
    visible: Boolean,
    generation: Long
): Boolean = review != null && review == active && review.generation == generation && visible &&
    canStartSavedViewWrite(review.command, rows, fresh, false)

/**
 * Picks the rows the command targets: the baseline row by id, or for a create, rows of the same
 * entity whose trimmed name matches ignoring case. Null rows give an empty list.
 */
fun savedViewHoldCurrentRows(
    command: SavedViewWriteCommand,
    rows: List<NativeSavedViewDefinition>?
): List<NativeSavedViewDefinition> = (rows ?: emptyList()).filter { row ->
    row.workspaceId == command.workspaceId &&
        if (command.baseline != null) row.id == command.baseline.id else {
            val payload = JSONObject(requireNotNull(command.payload))
            row.entity == payload.getString("entity") &&
                row.name?.trim()?.equals(payload.getString("name"), ignoreCase = true) == true
        }
}

/**
 * Only compares values and throws nothing. The held command must be the reviewed one, every row
 * must be in its workspace, and the member must be the command's actor.
 */
fun canReleaseSavedViewWrite(
    held: SavedViewWriteCommand?,
    review: SavedViewWriteReview?,
    rows: List<NativeSavedViewDefinition>?,
    fresh: Boolean,
    memberId: String?,
    busy: Boolean,
    visible: Boolean,
    generation: Long
): Boolean = held != null && review != null && held == review.command &&
    review.generation == generation && rows != null && rows.none { it.workspaceId != held.workspaceId } &&
    memberId == held.actorId && fresh && !busy && visible

/**
 * A delete needs deleted true and returns a receipt with no view. A create must come back at
 * version 1, pinned, with sort 0 and the actor as owner.
 */
fun parseSavedViewWriteReceipt(
    response: ApiResponse,
    command: SavedViewWriteCommand
): SavedViewWriteReceipt? = runCatching {
    savedViewWriteRequest(command)
    require(response.isSuccess && response.body?.opt("ok") == true)
    val payload = response.body!!.getJSONObject("data")
    if (command.action == "delete") {
        require(payload.opt("deleted") == true)
        return@runCatching SavedViewWriteReceipt(null)
    }
    val saved = parseSavedDefinition(payload.getJSONObject("view"), command.workspaceId, false)
    val requested = JSONObject(requireNotNull(command.payload))
    val baseline = command.baseline
    if (baseline == null) {
        val filter = if (requested.isNull("filter")) null else savedDefinitionJson(requested.getJSONObject("filter"))
        require(saved.version == 1 && saved.name == requested.getString("name") &&
            saved.entity == requested.getString("entity") && saved.filter == filter && saved.pinned &&
            saved.sort == 0 && saved.ownerId == command.actorId)
    } else {
        // Fields the request did not touch must keep their baseline values. Pinning version 4 with
        // pinned false expects version 5, pinned true and the old name, filter, sort and owner.
        val expectedFilter = if (!requested.has("filter")) baseline.filter
            else if (requested.isNull("filter")) null else savedDefinitionJson(requested.getJSONObject("filter"))
        require(saved.id == baseline.id && saved.version == baseline.version + 1 &&
            saved.entity == baseline.entity && saved.filter == expectedFilter &&
            saved.sort == baseline.sort && saved.ownerId == baseline.ownerId)
        val expectedName = if (requested.has("name")) requested.getString("name") else baseline.name
        require(saved.name == expectedName)
        val expectedPinned = if (requested.has("pinned")) requested.getBoolean("pinned") else baseline.pinned
        require(saved.pinned == expectedPinned)
    }
    SavedViewWriteReceipt(saved)
}.getOrNull()
