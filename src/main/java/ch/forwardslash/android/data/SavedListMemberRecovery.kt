/*
 * Parses saved-list member responses, builds add and undo commands, turns a command into a
 * validated page request, decides when a write may start, be confirmed or be released, and checks
 * the server receipt. savedListMemberWriteRequest is the shared validator: the start gate and the
 * receipt parser both re-run it, so a command it rejects can neither start nor produce a receipt.
 * Before a write begins, the evidence rows and the member version must match the version copied
 * into the command. The gate and parse functions wrap their checks in runCatching, so any throw
 * becomes false or null.
 */
package ch.forwardslash.android.data

import java.time.Instant
import java.util.UUID

import org.json.JSONObject

/**
 * Any failure gives null: a non-string or duplicate id rejects the whole response, as does a
 * version that is zero, negative, fractional or above Int.MAX_VALUE.
 */
fun parseNativeSavedListMembers(response: ApiResponse): NativeSavedListMembers? =
    runCatching {
        check(response.isSuccess) { "members failure" }
        val root = checkNotNull(response.body) { "members envelope" }
        // Only a JSON boolean true passes; the string "true" does not.
        check(root.opt("ok") == true) { "members ok" }
        val data = checkNotNull(root.optJSONObject("data")) { "members data" }
        val items = data.getJSONArray("memberIds")
        val ids = (0 until items.length()).map { index ->
            memberId(items.get(index))
        }
        // For example, ["a","b","a"] gives 2 distinct ids against 3 entries and is rejected.
        check(ids.distinct().size == ids.size) { "duplicate member id" }
        val version = memberWhole(data.opt("version"))
        check(version > 0)
        NativeSavedListMembers(ids, version)
    }.getOrNull()

private fun memberDisplayView(view: NativeSavedViewDefinition) = CrmSavedView(
    view.id,
    view.label,
    view.entity,
    view.pinned,
    view.version,
    view.canManage,
    view.count,
    view.countUnavailable,
    view.manual,
)

/**
 * Every call generates a new random key, so a retry must reuse the returned command rather than
 * build a new one.
 */
fun savedListAddCommand(
    workspaceId: String,
    actorId: String,
    view: NativeSavedViewDefinition,
    ids: List<String>,
) = SavedListMemberCommand(
    action = "add",
    workspaceId = workspaceId,
    actorId = actorId,
    list = view.copy(),
    payload = listMemberPayload(memberDisplayView(view), ids).toString(),
    key = UUID.randomUUID().toString(),
)

fun savedListUndoCommand(
    workspaceId: String,
    actorId: String,
    view: NativeSavedViewDefinition,
    additions: List<AddedListMember>,
) = SavedListMemberCommand(
    action = "undo",
    workspaceId = workspaceId,
    actorId = actorId,
    list = view.copy(),
    payload = listMemberUndoPayload(view.entity, additions.toList()).toString(),
    key = UUID.randomUUID().toString(),
)

/**
 * This throws rather than returning null, and its callers rely on that to reject invalid commands.
 * The workspace and actor must pass teamItemSegment, the list must belong to the same workspace
 * with entity company or contact and a positive version, and the payload entity must equal the
 * list entity.
 */
fun savedListMemberWriteRequest(command: SavedListMemberCommand): PageRequest {
    teamItemSegment(command.workspaceId)
    teamItemSegment(command.actorId)
    validateIdempotencyKey(command.key)
    require(
        command.list.workspaceId == command.workspaceId &&
            command.list.entity in setOf("company", "contact") &&
            command.list.version > 0,
    )
    val payload = JSONObject(command.payload)
    require(payload.opt("entity") == command.list.entity)
    val method: String
    when (command.action) {
        "add" -> {
            method = "POST"
            require(command.list.manual)
            // The payload must contain exactly these two keys; any extra field rejects it.
            require(payload.keys().asSequence().toSet() == setOf("entity", "entityIds"))
            val items = payload.getJSONArray("entityIds")
            // The array must hold 1 to 500 entries inclusive, so an empty array is rejected.
            require(items.length() in 1..500)
            val ids = (0 until items.length()).map { index ->
                memberId(items.get(index))
            }
            require(ids.distinct().size == ids.size)
        }
        "undo" -> {
            method = "DELETE"
            require(payload.keys().asSequence().toSet() == setOf("entity", "additions"))
            val items = payload.getJSONArray("additions")
            require(items.length() in 1..500)
            val references = (0 until items.length()).map { index ->
                val value = items.getJSONObject(index)
                require(value.keys().asSequence().toSet() == setOf("id", "addedAt"))
                val added = memberId(value.opt("id"))
                val addedAt = value.opt("addedAt")
                check(addedAt is String) { "addedAt" }
                // The parsed value is discarded; the call is made only so that a malformed
                // timestamp throws.
                Instant.parse(addedAt)
                added
            }
            require(references.distinct().size == references.size)
        }
        else -> error("action")
    }
    return PageRequest(
        method,
        "/api/lists/saved/${teamItemSegment(command.list.id)}/members",
        payload,
    )
}

/**
 * All conditions must hold. Any throw, including the single lookup below, gives false.
 */
fun canStartSavedListMemberWrite(
    command: SavedListMemberCommand,
    evidence: SavedListMemberEvidence?,
    fresh: Boolean,
    otherHold: Boolean,
): Boolean = runCatching {
    require(fresh && !otherHold)
    requireNotNull(evidence)
    require(evidence.memberStatus in 200..299)
    // A single row from another workspace rejects the whole evidence.
    require(evidence.rows.all { it.workspaceId == command.workspaceId })
    savedListMemberWriteRequest(command)
    // single throws when no row matches and when more than one row matches.
    val current = evidence.rows.single { row ->
        row.id == command.list.id && row.workspaceId == command.workspaceId
    }
    // For example, command version 3, row version 3 and member version 3 passes; a member version
    // of 4 fails.
    require(
        current.canManage &&
            current.entity == command.list.entity &&
            current.version == command.list.version &&
            evidence.members?.version == current.version,
    )
    if (command.action == "add") require(current.manual)
    true
}.getOrDefault(false)

/**
 * Equality is data-class equality against the active review. A review from an earlier generation
 * fails even when its command is identical.
 */
fun canConfirmSavedListMemberWrite(
    review: SavedListMemberReview?,
    active: SavedListMemberReview?,
    evidence: SavedListMemberEvidence?,
    fresh: Boolean,
    otherHold: Boolean,
    visible: Boolean,
    generation: Long,
): Boolean = review != null &&
    review == active &&
    review.generation == generation &&
    visible &&
    canStartSavedListMemberWrite(review.command, evidence, fresh, otherHold)

/**
 * Unlike the start gate, this does not re-run the request validator or compare versions against
 * the command. The actor must match, and nothing may be busy.
 */
fun canReleaseSavedListMemberWrite(
    command: SavedListMemberCommand?,
    review: SavedListMemberReview?,
    evidence: SavedListMemberEvidence?,
    fresh: Boolean,
    actorId: String?,
    busy: Boolean,
    visible: Boolean,
    generation: Long,
): Boolean {
    if (
        command == null ||
        review == null ||
        command != review.command ||
        review.generation != generation ||
        !visible || busy || !fresh || actorId != command.actorId || evidence == null
    ) return false
    if (!evidence.rows.all { it.workspaceId == command.workspaceId }) return false
    val current = evidence.rows.firstOrNull { it.id == command.list.id }
    // A missing row is accepted only when the member request returned 404 with no member data.
    // Otherwise the status must be 2xx and the member version must equal the row version.
    return if (current == null) evidence.memberStatus == 404 && evidence.members == null else {
        evidence.memberStatus in 200..299 && evidence.members?.version == current.version
    }
}

fun parseSavedListMemberReceipt(
    response: ApiResponse,
    command: SavedListMemberCommand,
): SavedListMemberReceipt? = runCatching {
    // The request is derived again so that the receipt is checked against exactly the payload that
    // was sent.
    val request = savedListMemberWriteRequest(command)
    check(response.isSuccess)
    val root = checkNotNull(response.body)
    check(root.opt("ok") == true)
    val data = checkNotNull(root.optJSONObject("data"))
    val version = memberWhole(data.opt("version"))
    check(version > 0)
    if (command.action == "add") {
        val result = checkNotNull(parseListMemberAddition(response.body)) { "addition" }
        val submitted = checkNotNull(request.payload).getJSONArray("entityIds").let { ids ->
            (0 until ids.length()).map { ids.getString(it) }.toSet()
        }
        // For example, with 3 ids submitted, 2 added and 1 rejected passes, while 3 added and 1
        // rejected fails; converting to Long keeps the sum from overflowing Int.
        check(result.added.toLong() + result.rejected <= submitted.size)
        check(result.additions.all { it.id in submitted })
        SavedListMemberReceipt(version, addition = result)
    } else {
        val removed = memberWhole(data.opt("removed"))
        val skipped = memberWhole(data.opt("skipped"))
        val submitted = checkNotNull(request.payload).getJSONArray("additions").length()
        // For undo, the counts must account for every submitted addition exactly, for example 4
        // submitted and 2 removed plus 2 skipped.
        check(removed.toLong() + skipped == submitted.toLong())
        SavedListMemberReceipt(version, removed = removed, skipped = skipped)
    }
}.getOrNull()

// Accepts only finite, non-negative whole numbers that fit in an Int.
private fun memberWhole(value: Any?): Int {
    val number = value as? Number ?: error("integer")
    // For example, 3.0 passes; 3.5 fails because toInt gives 3; -1, NaN and infinity fail the
    // range check.
    val whole = number.toDouble().takeIf { it.isFinite() && it >= 0 && it <= Int.MAX_VALUE }
    require(whole != null && whole == number.toInt().toDouble())
    return number.toInt()
}

/**
 * Numbers and nulls are rejected, and the string must also pass teamItemSegment.
 */
private fun memberId(value: Any?): String {
    check(value is String) { "id" }
    teamItemSegment(value)
    return value
}
