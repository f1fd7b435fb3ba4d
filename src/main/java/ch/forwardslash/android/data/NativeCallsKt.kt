/*
 * Builds request paths and JSON bodies for call-log activities, validates captured create and edit
 * commands, and parses API responses into call details, pages and receipts. Each parser wraps its
 * checks in runCatching, so any failed require, cast or missing key turns the whole result into
 * null or false rather than a partial value. nativeCallRequest is the single command validator:
 * captureNativeCallCommand calls it when a command is made, and the list, page, reference and
 * receipt code calls it again to read the payload. The last functions compare generation and
 * access stamps to decide whether a review or response still applies.
 */
package ch.forwardslash.android.data

import java.net.URLEncoder
import java.time.Instant
import org.json.JSONObject

/**
 * Rejects ids longer than 200 characters and also passes the value through teamItemSegment, whose
 * return value is not used here; the input is returned unchanged so the function can wrap an id
 * inline.
 */
private fun callId(value: String): String {
    require(value.length <= 200)
    teamItemSegment(value)
    return value
}

internal fun nativeCallPath(id: String): String = "/api/activities/calls/${teamItemSegment(callId(id))}"

/**
 * The key must exist, so an absent key throws while an explicit JSON null gives Kotlin null; a
 * present non-string value such as a number throws with the key as its message.
 */
private fun JSONObject.callText(key: String): String? {
    require(has(key))
    if (isNull(key)) return null
    return opt(key) as? String ?: error(key)
}

/**
 * A present null gives null; any string must also pass callId.
 */
private fun JSONObject.callNullableId(key: String): String? =
    callText(key)?.also(::callId)

/**
 * Instant.parse only validates here; the original text is returned, not a normalized instant.
 */
private fun JSONObject.callDate(key: String): String? = callText(key)?.also(Instant::parse)

// Only whole numbers that a double represents exactly are accepted.
private fun Any?.callInteger(): Long {
    // Example: 3.0 gives 3, but 3.5 fails because toLong gives 3 and 3.0 differs from 3.5; 2^53
    // fails the range of plus or minus 2^53 minus 1; null or a string throws through error.
    val number = this as? Number ?: error("integer")
    val value = number.toDouble()
    require(value.isFinite() && value in -9_007_199_254_740_991.0..9_007_199_254_740_991.0 &&
        value == number.toLong().toDouble())
    return number.toLong()
}

/**
 * Versions start at 1 and must fit an Int, so 0, negatives and 2^31 all fail.
 */
private fun Any?.callVersion(): Int = callInteger().also { require(it in 1..Int.MAX_VALUE) }.toInt()

private fun JSONObject.callRef(): NativeCallRef = NativeCallRef(
    id = callId(getString("id")),
    name = callText("name"),
)

/**
 * Returns null on any failed check, including a body whose call id differs from the requested id.
 */
internal fun parseNativeCallDetail(response: ApiResponse, id: String): NativeCallDetail? = runCatching {
    callId(id)
    require(response.isSuccess)
    require(response.body?.opt("ok") == true)
    // The non-null assertion comes after the ok check, which already fails on a missing body
    // because the safe call yields null rather than true.
    val call = response.body!!.getJSONObject("data").getJSONObject("call")
    require(call.opt("id") == id)
    // durationSec may be an explicit null, but an absent key falls through to callInteger with
    // null and fails. The three flags must be real JSON booleans, or the cast throws.
    NativeCallDetail(
        id = id,
        version = call.opt("version").callVersion(),
        direction = call.callText("direction"),
        fromNumber = call.callText("fromNumber"),
        toNumber = call.callText("toNumber"),
        status = call.callText("status"),
        outcome = call.callText("outcome"),
        durationSec = if (call.has("durationSec") && call.isNull("durationSec")) null
            else call.opt("durationSec").callInteger(),
        note = call.callText("note"),
        startedAt = call.callDate("startedAt"),
        endedAt = call.callDate("endedAt"),
        dryRun = call.get("dryRun") as Boolean,
        hasRecording = call.get("hasRecording") as Boolean,
        hasTranscript = call.get("hasTranscript") as Boolean,
        company = call.optionalCallRef("company"),
        contact = call.optionalCallRef("contact"),
        user = call.optionalCallRef("user"),
    )
}.getOrNull()

/**
 * The key must be present; null means no reference, otherwise it must hold an object with id and
 * name.
 */
private fun JSONObject.optionalCallRef(key: String): NativeCallRef? {
    require(has(key))
    if (isNull(key)) return null
    return getJSONObject(key).callRef()
}

/**
 * With a command, the path looks up calls for the create, using limit 200 and filtering by actor
 * and optional companyId while ignoring query, direction and state; without one, it uses limit 50
 * and the filters.
 */
internal fun nativeCallListPath(
    cursor: String? = null,
    query: String = "",
    direction: String = "",
    state: String = "",
    command: NativeCallCommand? = null,
): String {
    // These limits are enforced even in command mode, where the values are then ignored.
    require(query.length <= 500 && direction in setOf("", "in", "out") &&
        state in setOf("", "completed", "current"))
    val params = mutableListOf("limit=${if (command == null) 50 else 200}")
    if (cursor != null) {
        require(cursor.isNotBlank() && cursor.length <= 2_000)
        params += "cursor=${cursor.enc()}"
    }
    if (command != null) {
        require(command.action == "create")
        // Called only to validate the command; the PageRequest it returns is discarded.
        nativeCallRequest(command)
        params += "userId=${command.actorId.enc()}"
        (JSONObject(command.payload).opt("companyId") as? String)?.let { params += "companyId=${it.enc()}" }
    } else {
        // The query is trimmed before encoding, so "  bob " becomes q=bob; direction and state
        // come from fixed sets and are not encoded.
        if (query.isNotBlank()) params += "q=${query.trim().enc()}"
        if (direction.isNotEmpty()) params += "direction=$direction"
        if (state.isNotEmpty()) params += "state=$state"
    }
    return "/api/activities/calls?${params.joinToString("&")}"
}

/**
 * Form encoding, so "a b" becomes "a+b".
 */
private fun String.enc(): String = URLEncoder.encode(this, Charsets.UTF_8.name())

internal fun parseNativeCallPage(
    response: ApiResponse,
    workspaceId: String,
    command: NativeCallCommand? = null,
): NativeCallPage? = runCatching {
    require(response.isSuccess)
    require(response.body?.opt("ok") == true)
    val data = response.body!!.getJSONObject("data")
    val items = data.getJSONArray("items")
    // The size cap mirrors the limit nativeCallListPath requests for the same command.
    require(items.length() <= if (command == null) 50 else 200)
    val expectedCompanyId = command?.let {
        nativeCallRequest(it)
        JSONObject(it.payload).opt("companyId") as? String
    }
    // && binds tighter than ||, so either there is no command or it is a create for this
    // workspace.
    require(command == null || command.action == "create" &&
        command.workspaceId == workspaceId)
    val rows = (0 until items.length()).map { index ->
        val item = items.getJSONObject(index)
        require(item.opt("tenantId") == workspaceId)
        command?.let { expected ->
            require(item.opt("userId") == expected.actorId &&
                (expectedCompanyId == null || item.opt("companyId") == expectedCompanyId))
        }
        NativeCallRow(
            id = callId(item.getString("id")),
            direction = item.callText("direction"),
            fromNumber = item.callText("fromNumber"),
            toNumber = item.callText("toNumber"),
            status = item.callText("status"),
            outcome = item.callText("disposition"),
            startedAt = item.callDate("startedAt"),
            company = item.callNullableId("companyId")?.let { NativeCallRef(it, item.callText("companyName")) },
            contact = item.callNullableId("contactId")?.let { NativeCallRef(it, item.callText("contactName")) },
        )
    }
    // A single duplicate id rejects the whole page.
    require(rows.map(NativeCallRow::id).distinct().size == rows.size)
    // nextCursor must be present; null ends paging, and a non-null cursor that fails the blank or
    // length check throws instead of falling back to null.
    data.callText("nextCursor")?.also { require(it.isNotBlank() && it.length <= 2_000) }?.let {
        NativeCallPage(rows, it)
    } ?: NativeCallPage(rows, null)
}.getOrNull()

internal fun nativeCallCreateBody(draft: NativeCallCreateDraft): JSONObject {
    // Blank gives null; " 90 " gives 90; non-blank text that is not an Int, such as "12.5", throws
    // the message.
    val duration = draft.duration.trim().takeIf(String::isNotEmpty)?.toIntOrNull()
        ?: draft.duration.trim().takeIf(String::isNotEmpty)?.let {
            throw IllegalArgumentException("Enter a whole duration in seconds.")
        }
    // Instant.toString renders UTC ending in Z, which nativeCallRequest requires of startedAt.
    val started = draft.startedAt.trim().takeIf(String::isNotEmpty)?.let {
        runCatching { Instant.parse(it).toString() }
            .getOrElse { throw IllegalArgumentException("Choose a valid call start time.") }
    }
    // The note limit applies to the untrimmed note, and the outcome limit to the trimmed outcome.
    require(draft.note.length <= 10_000 && draft.outcome.trim().length <= 100)
    return callLogCreatePayload(
        draft.direction.takeIf { it.isNotEmpty() },
        draft.toNumber,
        draft.fromNumber,
        draft.contactId,
        draft.companyId,
        draft.outcome,
        duration,
        started,
    ).apply {
        // A note is added only when it is non-blank after trimming.
        draft.note.trim().takeIf(String::isNotEmpty)?.let { put("note", it) }
    }
}

internal fun nativeCallEditBody(
    original: NativeCallDetail, outcome: String, note: String
): JSONObject {
    // The body carries the version plus only the fields that changed.
    val body = JSONObject().put("version", original.version)
    fun changed(key: String, value: String, current: String?, limit: Int) {
        // The raw text is compared with null treated as "", so " x" against "x" counts as a
        // change. An original null note with a new note of "  " stores JSON null.
        if (value == (current ?: "")) return
        val trimmed = value.trim().takeIf(String::isNotEmpty)
        require(trimmed == null || trimmed.length <= limit)
        body.put(key, trimmed ?: JSONObject.NULL)
    }
    changed("disposition", outcome, original.outcome, 100)
    changed("note", note, original.note, 10_000)
    // A length of 1 means only version was put.
    if (body.length() <= 1) throw IllegalArgumentException("There are no call changes to save.")
    return body
}

/**
 * The payload is stored as text and the command is validated at once, so an invalid command throws
 * instead of being returned.
 */
internal fun captureNativeCallCommand(
    action: String,
    workspaceId: String,
    actorId: String,
    original: NativeCallDetail?,
    body: JSONObject,
): NativeCallCommand = NativeCallCommand(action, workspaceId, actorId, original?.copy(), body.toString())
    .also { nativeCallRequest(it) }

internal fun nativeCallRequest(command: NativeCallCommand): PageRequest {
    callId(command.workspaceId)
    callId(command.actorId)
    validateIdempotencyKey(command.key)
    val payload = JSONObject(command.payload)
    val keys = payload.keys().asSequence().toSet()
    if (command.action == "create") {
        // A create has no original, and its payload keys must come from this set.
        require(command.original == null && keys.all {
            it in setOf(
                "companyId", "contactId", "direction", "fromNumber", "toNumber",
                "disposition", "durationSec", "note", "startedAt",
            )
        })
        require(!payload.has("direction") || payload.opt("direction") in setOf("in", "out"))
        listOf("companyId", "contactId").forEach {
            if (payload.has(it)) callId(payload.getString(it))
        }
        listOf("fromNumber", "toNumber").forEach {
            require(!payload.has(it) || payload.opt(it) is String && payload.getString(it).length <= 200)
        }
        // The duration must be an exact non-negative integer that fits an Int.
        require(!payload.has("durationSec") || payload.opt("durationSec").callInteger() in 0..Int.MAX_VALUE)
        if (payload.has("startedAt")) {
            // startedAt must be UTC text ending in Z and must parse as an Instant.
            require(payload.getString("startedAt").endsWith("Z"))
            Instant.parse(payload.getString("startedAt"))
        }
    } else {
        check(command.action == "edit") { "This call action is unavailable." }
        val original = command.original
        // For an edit, the payload version must equal the original version and at least one other
        // key must be present. The original version must stay below Int.MAX_VALUE so the
        // incremented version that parseNativeCallReceipt expects still fits.
        require(original != null && original.version < Int.MAX_VALUE && payload.opt("version") is Number &&
            payload.opt("version").callVersion() == original.version && keys.size > 1)
        require(keys.all { it in setOf("version", "disposition", "note") })
    }
    // A create needs non-null strings for these keys, while an edit may send null to clear them;
    // the limits are 100 and 10,000 characters.
    listOf("disposition" to 100, "note" to 10_000).forEach { (key, limit) ->
        if (payload.has(key)) {
            val value = payload.callText(key)
            require((command.action == "edit" || value != null) && (value == null || value.length <= limit))
        }
    }
    return PageRequest(
        if (command.action == "create") "POST" else "PATCH",
        command.original?.let { nativeCallPath(it.id) } ?: "/api/activities/calls",
        payload,
    )
}

/**
 * Only these fields decide whether a fetched detail still matches the baseline the edit was built
 * from; direction, numbers and times are not compared.
 */
internal fun sameNativeCallBaseline(original: NativeCallDetail, actual: NativeCallDetail): Boolean =
    listOf(
        original.id, original.version, original.outcome, original.note,
        original.status, original.company?.id, original.contact?.id, original.user?.id,
    ) == listOf(
        actual.id, actual.version, actual.outcome, actual.note,
        actual.status, actual.company?.id, actual.contact?.id, actual.user?.id,
    )

internal fun isNativeCallReference(response: ApiResponse, command: NativeCallCommand, kind: String): Boolean =
    runCatching {
        // The referenced company or contact must belong to the command's workspace and have
        // archivedAt present and null; any failure, including a payload without the id, gives
        // false.
        require(command.action == "create" && kind in setOf("company", "contact") &&
            response.isSuccess && response.body?.opt("ok") == true)
        val payload = requireNotNull(nativeCallRequest(command).payload)
        val id = payload.getString("${kind}Id")
        val entity = response.body!!.getJSONObject("data").getJSONObject(kind)
        require(entity.opt("id") == id && entity.opt("tenantId") == command.workspaceId &&
            entity.has("archivedAt") && entity.isNull("archivedAt"))
        // A contact must match the company only when the payload names one.
        if (kind == "contact" && payload.has("companyId")) {
            require(entity.opt("companyId") == payload.opt("companyId"))
        }
        true
    }.getOrDefault(false)

/**
 * An expected null needs an explicit JSON null. startedAt is compared as instants, so different
 * text for the same moment matches, and numbers are compared as exact integers, so 90 matches
 * 90.0.
 */
private fun sameCallValue(key: String, expected: Any, actual: Any?): Boolean = when {
    expected == JSONObject.NULL -> actual == JSONObject.NULL
    key == "startedAt" -> actual is String && runCatching {
        Instant.parse(expected as String) == Instant.parse(actual)
    }.getOrDefault(false)
    expected is Number -> runCatching { expected.callInteger() == actual.callInteger() }.getOrDefault(false)
    else -> expected == actual
}

internal fun parseNativeCallReceipt(response: ApiResponse, command: NativeCallCommand): NativeCallReceipt? =
    runCatching {
        val payload = requireNotNull(nativeCallRequest(command).payload)
        require(response.isSuccess && response.body?.opt("ok") == true)
        val call = response.body!!.getJSONObject("data").getJSONObject("call")
        val id = callId(call.getString("id"))
        val version = call.opt("version").callVersion()
        if (command.action == "create") {
            require(call.opt("tenantId") == command.workspaceId &&
                call.opt("userId") == command.actorId && version == 1 &&
                call.opt("status") == "completed")
            listOf("companyId", "contactId", "fromNumber", "toNumber", "disposition", "durationSec", "note")
                .forEach {
                    // Every listed key must be present, and keys the payload omitted must come
                    // back as JSON null.
                    require(call.has(it) && sameCallValue(it, if (payload.has(it)) payload.get(it) else JSONObject.NULL, call.opt(it)))
                }
            // The direction defaults to "out" when none was sent.
            require(call.opt("direction") == if (payload.has("direction")) payload.getString("direction") else "out")
            val started = requireNotNull(call.callDate("startedAt"))
            val ended = call.callDate("endedAt")
            // endedAt must exist and equal startedAt; a null endedAt fails.
            require(ended?.let(Instant::parse) == Instant.parse(started))
            if (payload.has("startedAt")) require(sameCallValue("startedAt", payload.get("startedAt"), started))
        } else {
            val original = requireNotNull(command.original)
            require(id == original.id && original.version < Int.MAX_VALUE &&
                version == original.version + 1)
            // These calls only ensure the keys are present as strings or null; their results are
            // discarded.
            call.callText("status")
            call.callText("disposition")
            call.callText("note")
            // Every sent field except version must be echoed back with an equal value.
            payload.keys().asSequence().filterNot { it == "version" }.all {
                sameCallValue(it, payload.get(it), call.opt(it))
            }.also { require(it) }
        }
        NativeCallReceipt(id, version)
    }.getOrNull()

internal fun isNativeCallEvidence(
    command: NativeCallCommand, evidence: NativeCallEvidence?, id: String? = null
): Boolean {
    // The evidence must belong to this exact command, actor and id.
    if (evidence == null || evidence.command != command || evidence.actorId != command.actorId ||
        evidence.id != id) return false
    if (id == null && command.original == null) {
        // A fresh create with no id needs a 2xx page. Otherwise a 2xx detail must match the id or
        // the original id, or a 404 must come with no detail.
        if (command.action != "create" || evidence.status !in 200..299 || evidence.page == null) return false
    } else if (
        !(evidence.status in 200..299 && evidence.detail?.id == (id ?: command.original?.id)) &&
        !(evidence.status == 404 && evidence.detail == null)
    ) return false
    return true
}

/**
 * A recovering caller always keeps the command. Otherwise 401, 403 and 429 drop it, as does a 400
 * whose code is validation_error in any case, so "VALIDATION_ERROR" gives false while 500 gives
 * true.
 */
internal fun retainNativeCallCommand(status: Int, code: String?, recovering: Boolean): Boolean =
    recovering || (status !in setOf(401, 403, 429) && (status != 400 || !code.equals("validation_error", true)))

/**
 * The review must equal the current one and both of its stamps must match the live generation and
 * access values while it is visible.
 */
internal fun currentNativeCallReview(
    review: NativeCallReview?, current: NativeCallReview?, visible: Boolean, generation: Long, access: Long
): Boolean = review != null && review == current && visible && review.generation == generation &&
    review.accessGeneration == access

/**
 * A response applies only if it is visible and both the generation and access stamps still match
 * the captured values.
 */
internal fun currentNativeCallResponse(
    visible: Boolean, generation: Long, stamp: Long, access: Long, capturedAccess: Long
): Boolean = visible && generation == stamp && access == capturedAccess
