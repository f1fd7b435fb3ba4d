/*
 * Validates board directory pages and board lifecycle changes (rename, privacy, permission,
 * archive, delete) against strict shapes, returning null or throwing rather than accepting
 * anything unexpected. A change starts in captureNativeBoardLifecycle, which freezes the snapshot
 * into a command, and nativeBoardLifecycleRequest turns that command into a PATCH or DELETE. The
 * receipt parser reruns that request builder to recover the parsed payload, then checks the
 * server's reply against the board the change should produce. satisfiesNativeBoardLifecycleRead
 * then decides whether a later snapshot reflects that receipt. Directory pages are keyset-paged by
 * board id through base64url cursors.
 */
package ch.forwardslash.android.data

import java.net.URLEncoder
import java.time.Instant
import java.util.Base64
import org.json.JSONObject

/**
 * Actions accepted by both capture and request building; "delete" is the only one that carries no
 * payload.
 */
val nativeBoardLifecycleFields = listOf("title", "privacy", "permission", "archived", "delete")

/**
 * Runs teamItemSegment only for its checking effect and hands back the same string.
 */
private fun metadataId(value: String) = value.also(::teamItemSegment)

/**
 * Instant.parse throws on text that is not an ISO-8601 instant; the original string is returned
 * unchanged, not normalised.
 */
private fun metadataDate(value: String): String {
    Instant.parse(value)
    return value
}
/**
 * The key must be present: a JSON null maps to Kotlin null, and any non-string value fails the
 * cast.
 */
private fun metadataNullable(json: JSONObject, key: String) = json.run {
    require(has(key))
    if (isNull(key)) null else get(key) as String
}

/**
 * Accepts only finite, whole, non-negative numbers that survive a round trip through Int: 2.5
 * truncates to 2 and fails, -1 fails, and 5000000000 wraps to another Int and fails.
 */
private fun metadataWhole(value: Any): Int = (value as? Number)
    ?.takeIf { it.toDouble().isFinite() && it.toDouble() == it.toInt().toDouble() && it.toInt() >= 0 }
    ?.toInt() ?: throw IllegalArgumentException("Failed requirement.")

/**
 * The cursor may use only base64url characters, so URL encoding leaves it unchanged; the limit of
 * 50 matches the row cap checked in parseNativeBoardDirectory.
 */
fun nativeBoardsPath(includeArchived: Boolean, cursor: String? = null): String {
    require(cursor == null || cursor.matches(Regex("^[A-Za-z0-9_-]{1,4096}$")))
    return "/api/boards?limit=50&archived=$includeArchived${cursor?.let { "&cursor=${URLEncoder.encode(it, "UTF-8")}" }.orEmpty()}"
}

/**
 * Any failed check or cast inside runCatching makes the whole page null rather than partial.
 */
fun parseNativeBoardDirectory(response: ApiResponse, workspaceId: String, includeArchived: Boolean, cursor: String? = null) = runCatching {
    // The inputs are rechecked here so that a bad workspace id or cursor also yields null.
    metadataId(workspaceId)
    nativeBoardsPath(includeArchived, cursor)
    require(response.status == 200 && response.body?.opt("ok") == true)
    val data = response.body.getJSONObject("data")
    val boards = data.getJSONArray("boards")
    val rows = (0 until boards.length()).map { index ->
        val row = boards.getJSONObject(index)
        // Every row must belong to the requested workspace.
        require(row.get("tenantId") == workspaceId)
        val privacy = row.get("privacy") as String
        val permission = row.get("permission") as String
        require(privacy in setOf("private", "public") && permission in setOf("r", "rw"))
        val archivedAt = metadataNullable(row, "archivedAt")?.let(::metadataDate)
        // Archived rows are rejected unless the caller asked for them.
        require(includeArchived || archivedAt == null)
        NativeBoardDirectoryRow(
            id = metadataId(row.get("id") as String),
            title = row.get("title") as String,
            projectId = metadataNullable(row, "projectId")?.let(::metadataId),
            version = metadataWhole(row.get("version")),
            itemCount = metadataWhole(row.get("itemCount")),
            privacy = privacy,
            permission = permission,
            archivedAt = archivedAt,
            createdAt = metadataDate(row.get("createdAt") as String),
            updatedAt = metadataDate(row.get("updatedAt") as String),
        )
    }
    // Strictly ascending ids also rule out duplicates, and ordering by id is what the cursors page
    // by.
    require(rows.size <= 50 && rows.map { it.id }.let { ids -> ids == ids.distinct() && ids.zipWithNext { a, b -> a < b }.all { it } })
    // A cursor decodes to JSON whose "id" is the last board of the previous page, so this page
    // must start after it.
    val previous = cursor?.let { Base64.getUrlDecoder().decode(it).toString(Charsets.UTF_8).let(::JSONObject).get("id") as String }
    require(previous == null || rows.all { it.id > previous })
    val next = metadataNullable(data, "next_cursor")
    if (next != null) {
        nativeBoardsPath(includeArchived, next)
        // The next cursor must point at this page's last row and must not repeat the current
        // cursor, so paging cannot loop or stall.
        require(rows.isNotEmpty() && next != cursor && Base64.getUrlDecoder().decode(next).toString(Charsets.UTF_8).let(::JSONObject).get("id") as String == rows.last().id)
    }
    NativeBoardDirectoryPage(rows, next)
}.getOrNull()

/**
 * Copies the board's lists with toList so the command holds its own list instances; the elements
 * themselves are shared.
 */
private fun freezeLifecycleSource(source: NativeBoardTaskSnapshot) = source.copy(
    board = source.board?.copy(
        statuses = source.board.statuses.toList(),
        items = source.board.items.map { item ->
            item.copy(
                tags = item.tags.toList(),
                anonymousAssignees = item.anonymousAssignees.toList(),
                assignees = item.assignees.toList(),
                invitedAssignees = item.invitedAssignees.toList(),
                watchers = item.watchers.toList(),
            )
        },
    ),
)

/**
 * Non-title actions need canManage, and each payload must change the current value: for example,
 * "archived" with "true" is rejected when archivedAt is already set. For "delete", value is
 * ignored and no payload is sent.
 */
fun captureNativeBoardLifecycle(source: NativeBoardTaskSnapshot, action: String, value: String = "") = requireNotNull(source.board).run {
    require(id == source.boardId && action in nativeBoardLifecycleFields && (action == "title" || canManage))
    val payload = when (action) {
        "title" -> JSONObject().also { require(value.length <= 200 && value != title); it.put("title", value) }
        "privacy" -> JSONObject().also { require(value in setOf("private", "public") && value != privacy); it.put("privacy", value) }
        "permission" -> JSONObject().also { require(value in setOf("r", "rw") && value != permission); it.put("permission", value) }
        "archived" -> JSONObject().also { require(value in setOf("true", "false")); val archived = value == "true"; require(archived != (archivedAt != null)); it.put("archived", archived) }
        else -> null
    }
    // The trailing also runs the request builder only to throw on a command it would reject; the
    // command itself is returned.
    NativeBoardLifecycleCommand(freezeLifecycleSource(source), action, payload?.toString())
}.also(::nativeBoardLifecycleRequest)

fun nativeBoardLifecycleRequest(command: NativeBoardLifecycleCommand): PageRequest {
    metadataId(command.source.workspaceId)
    metadataId(command.source.actorId)
    val id = metadataId(command.source.boardId)
    val board = requireNotNull(command.source.board)
    // seq must be 1, and the key must be 8 to 128 base64url characters.
    require(board.id == id && command.source.seq == 1 && command.action in nativeBoardLifecycleFields && command.key.length in 8..128 && Regex("^[A-Za-z0-9_-]+$").matches(command.key) && (command.action == "title" || board.canManage))
    val body = command.payload?.let(::JSONObject)
    if (command.action == "delete") require(body == null) else {
        // The body must hold exactly one key, named after the action.
        require(body != null && body.keys().asSequence().toSet() == setOf(command.action))
        when (command.action) {
            "title" -> require((body.get("title") as String).length <= 200)
            "privacy" -> require(body.get("privacy") in setOf("private", "public"))
            "permission" -> require(body.get("permission") in setOf("r", "rw"))
            "archived" -> require(body.get("archived") is Boolean)
        }
    }
    // For example, an "archived" command sends PATCH /api/lists/{id} with {"archived":true}.
    return PageRequest(if (command.action == "delete") "DELETE" else "PATCH", "/api/lists/$id", body)
}

/**
 * Compares only identity fields, not board contents.
 */
fun matchesNativeBoardLifecycleSource(command: NativeBoardLifecycleCommand, actual: NativeBoardTaskSnapshot) = command.source.workspaceId == actual.workspaceId && command.source.actorId == actual.actorId && command.source.boardId == actual.boardId && actual.seq == 1

/**
 * Also requires the board to equal the one frozen in the command, so any concurrent edit breaks
 * the match.
 */
fun sameNativeBoardLifecycleSource(command: NativeBoardLifecycleCommand, actual: NativeBoardTaskSnapshot) = matchesNativeBoardLifecycleSource(command, actual) && actual.board != null && actual.board == command.source.board

/**
 * Builds the returned board as a copy of the local one, so fields not read here, such as id and
 * canManage, always match and later equality checks only the parsed ones.
 */
private fun publicReceiptBoard(row: JSONObject, context: NativeTaskBoard) = row.run {
    val nextPrivacy = get("privacy") as String
    val nextPermission = get("permission") as String
    require(nextPrivacy in setOf("private", "public") && nextPermission in setOf("r", "rw"))
    val statusSet = getJSONArray("statusSet")
    val statuses = (0 until statusSet.length()).map { index ->
        val status = statusSet.getJSONObject(index)
        val statusId = status.get("id") as String
        require(statusId.isNotEmpty())
        // An absent synonym becomes null; a present one must be null or a string.
        NativeBoardStatus(statusId, status.get("title") as String, if (status.has("synonym")) metadataNullable(status, "synonym") else null)
    }
    require(statuses.map { it.id }.let { ids -> ids == ids.distinct() })
    context.copy(
        publicId = metadataId(get("publicId") as String),
        title = get("title") as String,
        privacy = nextPrivacy,
        permission = nextPermission,
        itemCount = metadataWhole(get("itemCount")),
        archivedAt = metadataNullable(this, "archivedAt")?.let(::metadataDate),
        createdAt = metadataDate(get("createdAt") as String),
        updatedAt = metadataDate(get("updatedAt") as String),
        statuses = statuses,
        items = emptyList(),
    )
}

/**
 * Rebuilding the request recheck the command and yields the parsed payload used below.
 */
fun parseNativeBoardLifecycleReceipt(response: ApiResponse, command: NativeBoardLifecycleCommand) = runCatching {
    val request = nativeBoardLifecycleRequest(command)
    require(response.status == 200 && response.body?.opt("ok") == true)
    if (command.action == "delete") {
        // A delete reply must be exactly {"deleted": true}.
        require(response.body.getJSONObject("data").keys().asSequence().toSet() == setOf("deleted") && response.body.getJSONObject("data").get("deleted") == true)
        NativeBoardLifecycleReceipt(true, null, null)
    } else {
        val board = requireNotNull(command.source.board)
        val returned = response.body.getJSONObject("data").getJSONObject("list").let { publicReceiptBoard(it, board) }
        // Turning a public board private must drop its public id; every other change keeps it.
        require(if (command.action == "privacy" && board.privacy == "public" && request.payload!!.getString("privacy") == "private") returned.publicId != board.publicId else returned.publicId == board.publicId)
        // Archiving must return a timestamp, unarchiving expects null, and every other action
        // keeps the old value.
        val archivedAt = if (command.action == "archived") if (request.payload!!.getBoolean("archived")) returned.archivedAt.also { require(it != null) } else null else board.archivedAt
        // Besides the changed field, only itemCount, updatedAt and publicId may differ, so
        // createdAt and statuses must come back unchanged. A privacy change on a board that was
        // private also expects permission "r".
        require(board.copy(
            publicId = returned.publicId,
            title = if (command.action == "title") request.payload!!.getString("title") else board.title,
            privacy = if (command.action == "privacy") request.payload!!.getString("privacy") else board.privacy,
            permission = if (command.action == "permission") request.payload!!.getString("permission") else if (command.action == "privacy" && board.privacy == "private") "r" else board.permission,
            itemCount = returned.itemCount,
            archivedAt = archivedAt,
            updatedAt = returned.updatedAt,
            items = emptyList(),
        ) == returned)
        NativeBoardLifecycleReceipt(false, returned.createdAt, returned.updatedAt)
    }
}.getOrNull()

/**
 * A delete receipt needs the board gone; otherwise the board must have the same creation time and
 * be no older than the receipt. Times are compared as instants, not strings.
 */
fun satisfiesNativeBoardLifecycleRead(need: NativeBoardLifecycleReadNeed, actual: NativeBoardTaskSnapshot) = matchesNativeBoardLifecycleSource(need.command, actual) && (need.receipt == null || if (need.receipt.deleted) actual.board == null else actual.board != null && Instant.parse(actual.board.createdAt) == Instant.parse(need.receipt.createdAt) && Instant.parse(actual.board.updatedAt) >= Instant.parse(need.receipt.updatedAt))

/**
 * A review is current only while it is the live one, is visible, and matches both the current
 * generation and access counters.
 */
fun currentNativeBoardLifecycleReview(
    token: NativeBoardLifecycleReview?,
    actual: NativeBoardLifecycleReview?,
    visible: Boolean,
    generation: Long,
    access: Long,
) = token != null && token == actual && visible && token.generation == generation && token.access == access
