/*
 * Builds, validates and reconciles create and delete commands for tasks on a native board. A
 * create draft becomes a JSON payload, and each command is captured with a copy of its source
 * snapshot whose lists are no longer shared with the caller. Capturing runs the request builder,
 * so an invalid command throws before it is handed out. The same builder runs again when parsing
 * the server receipt, which must match the command's content. Later reads are accepted only when
 * they match the source identity and reflect the receipt, and a separate predicate decides whether
 * a review token is still current.
 */
package ch.forwardslash.android.data

import java.time.Instant
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

// Copies the board's lists so the captured source no longer shares them with the caller.
private fun lifecycleTaskFreeze(source: NativeBoardTaskSnapshot): NativeBoardTaskSnapshot = source.copy(
    board = source.board?.let { board ->
        board.copy(
            statuses = board.statuses.toList(),
            items = board.items.map { task ->
                task.copy(
                    tags = task.tags.toList(),
                    anonymousAssignees = task.anonymousAssignees.toList(),
                    assignees = task.assignees.toList(),
                    invitedAssignees = task.invitedAssignees.toList(),
                    watchers = task.watchers.toList()
                )
            }
        )
    }
)

// Rewrites all timestamps into Instant's canonical form so boards can be compared.
private fun lifecycleTaskNormalized(board: NativeTaskBoard): NativeTaskBoard = board.copy(
    archivedAt = board.archivedAt?.let { Instant.parse(it).toString() },
    createdAt = Instant.parse(board.createdAt).toString(),
    updatedAt = Instant.parse(board.updatedAt).toString(),
    items = board.items.map { task ->
        task.copy(
            due = task.due?.let { Instant.parse(it).toString() },
            completedAt = task.completedAt?.let { Instant.parse(it).toString() },
            createdAt = Instant.parse(task.createdAt).toString(),
            updatedAt = Instant.parse(task.updatedAt).toString()
        )
    }
)

/**
 * Returns the value only when the key exists and is not JSON null; a non-string value throws
 * ClassCastException instead of yielding null.
 */
private fun JSONObject.lifecycleTaskNullable(key: String): String? =
    if (has(key) && !isNull(key)) get(key) as String else null

private fun lifecycleTaskWhole(value: Any): Int {
    // Accepts positive whole numbers within Int range: 3 and 3.0 pass as 3, while 3.5, 0, NaN,
    // infinities and 3e10 fail, because toInt clamps 3e10 to Int.MAX_VALUE and the round-trip
    // comparison then differs.
    require(value is Number && abs(value.toDouble()) <= Double.MAX_VALUE && value.toDouble() == value.toInt().toDouble() && value.toInt() > 0)
    return value.toInt()
}

internal fun captureNativeBoardTaskCreate(
    draft: NativeBoardTaskCreateDraft
): NativeBoardTaskLifecycleCommand {
    // "append" omits afterSeq, "head" sends an explicit null and "after" requires draft.afterSeq;
    // any other placement throws.
    require(draft.placement in setOf("append", "head", "after"))
    // Absent optional values are written as JSON null, so these keys are always present; due is
    // normalized through Instant, so a malformed due throws here.
    val payload = JSONObject()
        .put("text", draft.text)
        .put("description", draft.description ?: JSONObject.NULL)
        .put("status", draft.status ?: JSONObject.NULL)
        .put("priority", draft.priority)
        .put("due", draft.due?.let { Instant.parse(it).toString() } ?: JSONObject.NULL)
        .put("tags", JSONArray(draft.tags))
    if (draft.placement != "append") {
        payload.put("afterSeq", if (draft.placement == "head") JSONObject.NULL else requireNotNull(draft.afterSeq))
    }
    return captureNativeBoardTaskLifecycle(draft.source, "create", payload)
}

internal fun captureNativeBoardTaskLifecycle(
    source: NativeBoardTaskSnapshot,
    action: String,
    fields: JSONObject? = null
): NativeBoardTaskLifecycleCommand {
    // The fields are stored as a string, so later changes to the passed JSONObject do not alter
    // the command.
    val command = NativeBoardTaskLifecycleCommand(lifecycleTaskFreeze(source), action, fields?.toString())
    // Building the request validates the command before it is handed out.
    nativeBoardTaskLifecycleRequest(command)
    return command
}

internal fun nativeBoardTaskLifecycleRequest(command: NativeBoardTaskLifecycleCommand): PageRequest {
    teamItemSegment(command.source.workspaceId)
    teamItemSegment(command.source.actorId)
    val boardId = teamItemSegment(command.source.boardId)
    // The key must be 8 to 128 characters from letters, digits, underscore and hyphen, and only
    // "create" and "delete" are accepted.
    require(command.key.length in 8..128 && Regex("^[A-Za-z0-9_-]+$").matches(command.key) && command.action in setOf("create", "delete"))
    val board = requireNotNull(command.source.board)
    // The snapshot's board must be the addressed board, writable and not archived.
    require(board.id == boardId && board.canWrite && board.archivedAt == null)
    if (command.action == "delete") {
        // A delete needs a positive seq, a present item and no payload, and the seq becomes the
        // last path segment.
        require(command.source.seq > 0 && command.source.item != null && command.payload == null)
        return PageRequest("DELETE", "/api/lists/" + boardId + "/items/" + command.source.seq, null)
    }
    // A create command's source must carry seq 1.
    require(command.source.seq == 1)
    val data = JSONObject(requireNotNull(command.payload))
    // A single key outside this set rejects the whole payload.
    for (key in data.keys().asSequence()) {
        require(key in setOf("text", "description", "status", "priority", "due", "tags", "afterSeq"))
    }
    // A JSON null text fails the String cast and throws ClassCastException.
    if (data.has("text")) require((data.get("text") as String).length <= 100000)
    if (data.has("description")) {
        val description = data.lifecycleTaskNullable("description")
        require(description == null || description.length <= 100000)
    }
    // A non-null status must be the id of one of the board's statuses.
    data.lifecycleTaskNullable("status")?.let { status -> require(board.statuses.any { it.id == status }) }
    if (data.has("priority")) require(data.get("priority") in setOf("high", "normal", "low"))
    // Parsed only to reject a malformed due; the parsed result is discarded.
    data.lifecycleTaskNullable("due")?.let { Instant.parse(it) }
    if (data.has("tags")) {
        val tags = data.getJSONArray("tags")
        // Allows at most 50 tags, each 1 to 64 characters, so an empty tag is rejected.
        require(tags.length() <= 50)
        for (index in 0 until tags.length()) {
            require((tags.get(index) as String).length in 1..64)
        }
    }
    // A null afterSeq places the task at the head; a number must be a valid whole seq of an
    // existing item.
    if (data.has("afterSeq") && !data.isNull("afterSeq")) {
        val afterSeq = lifecycleTaskWhole(data.get("afterSeq"))
        require(board.items.any { it.seq == afterSeq })
    }
    return PageRequest("POST", "/api/lists/" + boardId + "/items", data)
}

/**
 * Compares identity only: workspace, actor, board and seq. Board contents are ignored.
 */
internal fun matchesNativeBoardTaskLifecycleSource(command: NativeBoardTaskLifecycleCommand, actual: NativeBoardTaskSnapshot): Boolean =
    actual.workspaceId == command.source.workspaceId &&
        actual.actorId == command.source.actorId &&
        actual.boardId == command.source.boardId && actual.seq == command.source.seq

/**
 * Also compares the boards after timestamp normalization, so ".5" and ".500" seconds compare
 * equal; a missing actual board gives false.
 */
internal fun sameNativeBoardTaskLifecycleSource(command: NativeBoardTaskLifecycleCommand, actual: NativeBoardTaskSnapshot): Boolean =
    matchesNativeBoardTaskLifecycleSource(command, actual) &&
        actual.board?.let { lifecycleTaskNormalized(it) == lifecycleTaskNormalized(requireNotNull(command.source.board)) } == true

/**
 * Rebuilds the validated payload and checks it against the item, using the defaults of absent keys
 * ("" text, "normal" priority, no tags); any exception yields false.
 */
internal fun matchesNativeBoardTaskCreateContent(command: NativeBoardTaskLifecycleCommand, item: NativeBoardTask): Boolean = runCatching {
    require(command.action == "create")
    val data = nativeBoardTaskLifecycleRequest(command).payload!!
    val tags = data.optJSONArray("tags")?.let { values -> (0 until values.length()).map { values.get(it) as String } } ?: emptyList()
    item.text == (if (data.has("text")) data.getString("text") else "") && item.description == data.lifecycleTaskNullable("description") && item.status == data.lifecycleTaskNullable("status") && item.priority == (if (data.has("priority")) data.getString("priority") else "normal") && item.due?.let { Instant.parse(it) } == data.lifecycleTaskNullable("due")?.let { Instant.parse(it) } && item.tags == tags
}.getOrDefault(false)

/**
 * Returns null on any failed check or parse instead of throwing.
 */
internal fun parseNativeBoardTaskLifecycleReceipt(
    response: ApiResponse,
    command: NativeBoardTaskLifecycleCommand
): NativeBoardTaskLifecycleReceipt? = runCatching {
    nativeBoardTaskLifecycleRequest(command)
    val root = response.body ?: throw IllegalArgumentException("Failed requirement.")
    require(root.opt("ok") == true)
    val data = root.getJSONObject("data")
    if (command.action == "delete") {
        // A delete needs status 200 and a data object holding only "deleted"; its boolean is
        // recorded whether true or false.
        require(response.status == 200 && data.keys().asSequence().toSet() == setOf("deleted"))
        val deleted = data.get("deleted") as Boolean
        NativeBoardTaskLifecycleReceipt(deleted = deleted)
    } else {
        // A create needs status 201, and the returned item must match the sent content and have no
        // assignees, watchers or opportunity.
        require(response.status == 201)
        val task = requireNotNull(data.getJSONObject("item").let(::parseNativeBoardTaskProjection))
        require(matchesNativeBoardTaskCreateContent(command, task))
        require(
            task.anonymousAssignees.isEmpty() &&
                task.assignees.isEmpty() &&
                task.invitedAssignees.isEmpty() &&
                task.watchers.isEmpty() &&
                task.opportunityId == null
        )
        val board = command.source.board!!
        // completedAt must be set exactly when the task's status is the one board status with
        // synonym "done"; an unknown or duplicated status id counts as not done.
        require((board.statuses.singleOrNull { it.id == task.status }?.synonym == "done") == (task.completedAt != null))
        NativeBoardTaskLifecycleReceipt(item = task)
    }
}.getOrNull()

internal fun satisfiesNativeBoardTaskLifecycleRead(
    need: NativeBoardTaskLifecycleReadNeed,
    actual: NativeBoardTaskSnapshot
): Boolean {
    // With no receipt yet, an identity match alone satisfies the read.
    if (!matchesNativeBoardTaskLifecycleSource(need.command, actual)) return false
    val receipt = need.receipt ?: return true
    if (need.command.action == "delete") {
        if (receipt.deleted == null) return false
        val item = actual.item
        // A delete is reflected when the slot is empty or now holds an item with a different
        // creation time.
        return item == null || Instant.parse(item.createdAt) != Instant.parse(requireNotNull(need.command.source.item).createdAt)
    }
    val expected = receipt.item ?: return false
    val board = actual.board ?: return false
    // A board with a different creation time is a recreated board and cannot reflect the receipt.
    if (Instant.parse(board.createdAt) != Instant.parse(requireNotNull(need.command.source.board).createdAt)) return false
    // An item updated at or after the receipt counts as current; an older one is stale.
    val current = board.items.singleOrNull { it.seq == expected.seq } ?: return false
    // A receipt updatedAt of t passes with a snapshot item updated at t plus one second and fails
    // with t minus one second.
    return Instant.parse(current.createdAt) == Instant.parse(expected.createdAt) &&
        Instant.parse(current.updatedAt) >= Instant.parse(expected.updatedAt)
}

/**
 * All checks must hold: a null token is never current, and both generation and access must equal
 * the token's values.
 */
internal fun currentNativeBoardTaskLifecycleReview(
    token: NativeBoardTaskLifecycleReview?,
    actual: NativeBoardTaskLifecycleReview?,
    visible: Boolean,
    generation: Long,
    access: Long
): Boolean = token != null && token == actual && visible && token.generation == generation && token.access == access
