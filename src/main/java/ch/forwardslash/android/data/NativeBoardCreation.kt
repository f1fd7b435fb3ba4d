/*
 * Validates and tracks the creation of a native task board through `POST /api/lists`.
 * `captureNativeBoardCreate` builds a command, and `nativeBoardCreateRequest` re-checks it every
 * time it is used. `parseNativeBoardCreateReceipt` accepts only a server reply that echoes the
 * request exactly. The board index pages are then searched, and `nativeBoardCreatedDetail`
 * confirms the created board against the receipt. The remaining helpers gate dispatch, reads,
 * reviews and reloads on caller-supplied liveness flags, generation and access values.
 */
package ch.forwardslash.android.data

import java.time.Instant
import java.util.UUID
import org.json.JSONObject

internal const val NATIVE_BOARD_CREATE_RESOLVE_LIMIT = 1_000
internal const val NATIVE_BOARD_CREATE_REVIEW_LIMIT = 200

/**
 * The receipt check compares against this list with `==`, so ids, titles, synonyms and their order
 * must all match.
 */
private val nativeBoardInitialStatuses = listOf(
    NativeBoardStatus("todo", "To do", "todo"),
    NativeBoardStatus("doing", "Doing", "pending"),
    NativeBoardStatus("done", "Done", "done")
)

/**
 * Pairs each parsed directory row with the raw board at the same index. Any cast, missing key or
 * failed check makes the whole page null.
 */
internal fun parseNativeBoardIndex(
    response: ApiResponse,
    workspaceId: String,
    cursor: String? = null
): NativeBoardIndexPage? = runCatching {
    val directory = requireNotNull(parseNativeBoardDirectory(response, workspaceId, true, cursor))
    val boards = response.body!!.getJSONObject("data").getJSONArray("boards")

    NativeBoardIndexPage(
        rows = directory.rows.mapIndexed { index, row ->
            val board = boards.getJSONObject(index)
            val publicId = board["publicId"] as String
            // The result is discarded; the call is kept only for the check it runs.
            teamItemSegment(publicId)
            // The key must be present. An explicit null gives `ownerId` null, but a missing key
            // rejects the page.
            require(board.has("ownerUserId"))
            val ownerId = if (board.isNull("ownerUserId")) {
                null
            } else {
                (board["ownerUserId"] as String).also(::teamItemSegment)
            }
            NativeBoardIndexRow(
                board = row,
                publicId = publicId,
                ownerId = ownerId
            )
        },
        next = directory.next
    ).also { page ->
        require(page.rows.map { it.publicId }.distinct().size == page.rows.size)
    }
}.getOrNull()

/**
 * Returns null unless the combined list has unique board ids and public ids, and board ids
 * strictly ascending. For example, if the kept rows end at id 5 and the page starts at 5, the
 * result is null.
 */
internal fun appendNativeBoardIndex(
    rows: List<NativeBoardIndexRow>,
    page: NativeBoardIndexPage
): List<NativeBoardIndexRow>? = runCatching {
    val appended = rows + page.rows
    require(appended.map { it.board.id }.distinct().size == appended.size)
    require(appended.map { it.publicId }.distinct().size == appended.size)
    require(appended.zipWithNext().all { (left, right) ->
        left.board.id < right.board.id
    })
    appended
}.getOrNull()

/**
 * Running `nativeBoardCreateRequest` here makes an invalid title, privacy or permission throw at
 * capture time. The call is outside `runCatching`, so the exception propagates.
 */
internal fun captureNativeBoardCreate(
    workspaceId: String,
    actorId: String,
    title: String,
    privacy: String,
    permission: String
): NativeBoardCreateCommand = NativeBoardCreateCommand(
    workspaceId = workspaceId,
    actorId = actorId,
    payload = JSONObject()
        .put("title", nativeBoardCsvTrim(title))
        .put("privacy", privacy)
        .put("permission", permission)
        .toString()
).also(::nativeBoardCreateRequest)

/**
 * Rebuilds the request from the stored payload. `command.id` must parse as a UUID, and the payload
 * must have exactly these three keys. For example, privacy "shared" or permission "w" throws.
 */
internal fun nativeBoardCreateRequest(command: NativeBoardCreateCommand): PageRequest {
    teamItemSegment(command.workspaceId)
    teamItemSegment(command.actorId)
    UUID.fromString(command.id)
    val payload = JSONObject(command.payload)
    require(payload.keys().asSequence().toSet() == setOf("title", "privacy", "permission"))
    val title = payload["title"] as String
    require(
        title.length <= 200 &&
            title == nativeBoardCsvTrim(title) &&
            payload["privacy"] in setOf("private", "public") &&
            payload["permission"] in setOf("r", "rw")
    )
    return PageRequest(method = "POST", path = "/api/lists", payload = payload)
}

/**
 * Revalidates the command first, then requires an exact echo of it. Any mismatch yields null.
 */
internal fun parseNativeBoardCreateReceipt(
    response: ApiResponse,
    command: NativeBoardCreateCommand
): NativeBoardCreateReceipt? = runCatching {
    val request = nativeBoardCreateRequest(command)
    require(response.status == 200 && response.body?.opt("ok") == true)
    val data = response.body!!.getJSONObject("data")
    // Exact key sets reject both missing and extra fields.
    require(data.keys().asSequence().toSet() == setOf("publicId", "list"))
    val publicId = data["publicId"] as String
    teamItemSegment(publicId)
    val board = data.getJSONObject("list")
    require(
        board.keys().asSequence().toSet() == setOf(
            "publicId", "title", "privacy", "permission", "statusSet", "itemCount",
            "archivedAt", "createdAt", "updatedAt"
        )
    )
    val target = request.payload!!
    require(
        board["publicId"] == publicId &&
            board["title"] == target["title"] &&
            board["privacy"] == target["privacy"] &&
            board["permission"] == target["permission"] &&
            board["itemCount"].let { it is Number && it.toDouble() == 0.0 } &&
            board.isNull("archivedAt")
    )
    val statuses = board.getJSONArray("statusSet").let { json ->
        List(json.length()) { index ->
            val status = json.getJSONObject(index)
            require(status.keys().asSequence().toSet() == setOf("id", "title", "synonym"))
            NativeBoardStatus(
                id = status["id"] as String,
                title = status["title"] as String,
                synonym = status["synonym"] as String
            )
        }
    }
    require(statuses == nativeBoardInitialStatuses)
    val createdAt = board["createdAt"] as String
    val updatedAt = board["updatedAt"] as String
    // Timestamps are compared as parsed instants, not as strings.
    require(!Instant.parse(updatedAt).isBefore(Instant.parse(createdAt)))
    NativeBoardCreateReceipt(publicId, createdAt, updatedAt)
}.getOrNull()

internal fun matchesNativeBoardCreateSource(
    command: NativeBoardCreateCommand,
    source: NativeBoardCreateSource
): Boolean = source.workspaceId == command.workspaceId && source.actorId == command.actorId

// Only an unambiguous single match counts as the created board.
internal fun nativeBoardCreatedCandidate(
    command: NativeBoardCreateCommand,
    receipt: NativeBoardCreateReceipt,
    source: NativeBoardCreateSource
): NativeBoardIndexRow? = source.rows.singleOrNull {
    // This source check does not depend on the row. If it fails, no row matches and the result is
    // null. The row's `updatedAt` may equal or follow the receipt's.
    matchesNativeBoardCreateSource(command, source) &&
        it.publicId == receipt.publicId &&
        it.ownerId == command.actorId &&
        Instant.parse(it.board.createdAt) == Instant.parse(receipt.createdAt) &&
        !Instant.parse(it.board.updatedAt).isBefore(Instant.parse(receipt.updatedAt))
}

/**
 * Returns the detail only if there is a unique candidate row and the detail was read for the same
 * workspace, actor and board id. The detail must also agree with the receipt, and `canManage` must
 * be true.
 */
internal fun nativeBoardCreatedDetail(
    command: NativeBoardCreateCommand,
    receipt: NativeBoardCreateReceipt,
    source: NativeBoardCreateSource
): NativeTaskBoard? {
    val row = nativeBoardCreatedCandidate(command, receipt, source) ?: return null
    val detail = source.detail?.takeIf {
        it.workspaceId == command.workspaceId &&
            it.actorId == command.actorId &&
            it.boardId == row.board.id
    }?.board ?: return null
    return detail.takeIf {
        it.id == row.board.id &&
            it.publicId == receipt.publicId &&
            Instant.parse(it.createdAt) == Instant.parse(receipt.createdAt) &&
            !Instant.parse(it.updatedAt).isBefore(Instant.parse(receipt.updatedAt)) &&
            it.canManage
    }
}

/**
 * With no receipt yet, a source for the same workspace and actor is enough. Otherwise the created
 * detail must resolve.
 */
internal fun satisfiesNativeBoardCreateRead(
    need: NativeBoardCreateNeed,
    source: NativeBoardCreateSource
): Boolean = matchesNativeBoardCreateSource(need.command, source) &&
    (need.receipt == null || nativeBoardCreatedDetail(need.command, need.receipt, source) != null)

/**
 * For example, a token stamped with generation 3 is stale once generation is 4, even if everything
 * else matches.
 */
internal fun currentNativeBoardCreateReview(
    token: NativeBoardCreateReview?,
    actual: NativeBoardCreateReview?,
    mounted: Boolean,
    visible: Boolean,
    generation: Long,
    access: Long
): Boolean = token != null &&
    token == actual &&
    mounted &&
    visible &&
    token.generation == generation &&
    token.access == access

internal fun <T> dispatchNativeBoardCreate(
    profile: ApiResponse,
    command: NativeBoardCreateCommand,
    current: () -> Boolean,
    send: () -> T
): T? {
    // Validation runs first, so an invalid command throws before any write is dispatched.
    nativeBoardCreateRequest(command)
    return dispatchNativeBoardWrite(profile, command.workspaceId, command.actorId, current, send)
}

/**
 * `current` is checked once, before sending. When it is false, `send` never runs and null is
 * returned.
 */
internal fun <T> dispatchNativeBoardCreateRead(
    current: () -> Boolean,
    send: () -> T
): T? = send.takeIf { current() }?.invoke()

/**
 * `mounted` is checked here; the other flags are passed through unchanged.
 */
internal fun reloadNativeBoardCreation(
    queued: Boolean,
    busy: Boolean,
    mounted: Boolean,
    visible: Boolean,
    generation: Long,
    stamp: Long,
    access: Long,
    originalAccess: Long
): Boolean = mounted && reloadNativeMeetingNotes(
    queued,
    busy,
    visible,
    generation,
    stamp,
    access,
    originalAccess
)
