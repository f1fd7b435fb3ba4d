/*
 * Turns server JSON for a task board and its workspace member roster into typed models, then
 * builds and checks a single-field PATCH edit to one task. Reads flow through parseNativeTaskBoard
 * and parseNativeBoardTaskSnapshot, and every parser returns null on any failure through
 * runCatching. captureNativeBoardTask turns an editor into a NativeBoardTaskCommand whose payload
 * is a one-key JSON string, and nativeBoardTaskRequest re-checks that command before producing the
 * PATCH. parseNativeBoardTaskReceipt accepts a response only if it equals the captured task with
 * that one edit applied, while sameNativeBoardTaskSource and satisfiesNativeBoardTaskRead compare
 * later reads with the command. The small guards at the end gate dispatch on visibility,
 * generation and revision counters.
 */
package ch.forwardslash.android.data

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * Upper bound in characters for text and description, enforced both when capturing and when
 * building the request.
 */
private const val maxText = 100_000

/**
 * At most this many tags per tags edit; an empty list passes the limit.
 */
private const val maxTags = 50

/**
 * Each tag must be 1 to this many characters, so a single empty tag rejects the whole edit.
 */
private const val maxTag = 64

/**
 * Only these fields are accepted by captureNativeBoardTask and nativeBoardTaskRequest, and each
 * command carries exactly one of them as its only payload key.
 */
val nativeBoardTaskFields = listOf(
    "text",
    "description",
    "status",
    "priority",
    "due",
    "tags",
    "addAssignee",
    "removeAssignee",
    "addWatcher",
    "removeWatcher",
)

/**
 * Only the four roster fields have labels, so a lookup for any other field returns null.
 */
val nativeBoardTaskFieldLabels =
    mapOf(
        "addAssignee" to "Assign workspace member",
        "removeAssignee" to "Remove assigned member",
        "addWatcher" to "Watch this task",
        "removeWatcher" to "Stop watching this task",
    )

/**
 * These four fields take a member id as their value, so they must be checked against a
 * NativeBoardMemberRoster.
 */
fun nativeBoardTaskNeedsRoster(field: String): Boolean =
    field in setOf("addAssignee", "removeAssignee", "addWatcher", "removeWatcher")

/**
 * Requires ok to be true, currentUserId to equal actorId, every member id to pass teamItemSegment,
 * a name key on each member (JSON null allowed), a non-blank email and unique ids; any failure
 * gives null.
 */
fun parseNativeBoardMemberRoster(
    response: ApiResponse,
    workspaceId: String,
    actorId: String,
): NativeBoardMemberRoster? =
    runCatching {
        // The return values are ignored, so these calls matter only when they throw, which
        // runCatching turns into a null roster.
        teamItemSegment(workspaceId)
        teamItemSegment(actorId)
        // opt("ok") == true holds only for a JSON boolean true; the string "true" fails.
        require(response.isSuccess && response.body?.opt("ok") == true)
        val data = response.body!!.getJSONObject("data")
        // A roster fetched for another signed-in user is rejected, so later checks can rely on
        // roster.actorId.
        require(data.opt("currentUserId") == actorId)
        val items = data.getJSONArray("items")
        val members =
            (0 until items.length()).map { index ->
                val member = items.getJSONObject(index)
                NativeBoardMember(
                    id = teamItemSegment(member.get("id") as String),
                    name =
                        member.run {
                            // The key must be present even when no name is known: a missing key
                            // fails the whole roster, while an explicit null becomes a null name.
                            require(has("name"))
                            if (isNull("name")) null else get("name") as String
                        },
                    email = (member.get("email") as String).also { require(it.isNotBlank()) },
                )
            }
        // Duplicate ids reject the roster; two members both with id "u1" give a distinct count of
        // 1 against a size of 2.
        require(members.map(NativeBoardMember::id).distinct().size == members.size)
        NativeBoardMemberRoster(workspaceId, actorId, members)
    }.getOrNull()

/**
 * Non-roster fields always pass. For roster fields, the roster must exist and belong to the same
 * workspace and actor as the snapshot, or the result is false.
 */
fun nativeBoardTaskRosterPermits(
    source: NativeBoardTaskSnapshot,
    field: String,
    value: String,
    roster: NativeBoardMemberRoster?,
): Boolean {
    if (!nativeBoardTaskNeedsRoster(field)) return true
    if (
        roster == null ||
        roster.workspaceId != source.workspaceId ||
        roster.actorId != source.actorId
    ) {
        return false
    }
    // A snapshot with no task, because the board is gone or no task has that seq, permits nothing.
    val task = source.item ?: return false
    // An assignee can be added only if listed on the roster and not yet assigned, and removed only
    // if currently assigned. Watch changes are limited to the actor's own id; with actorId "a",
    // addWatcher with value "b" is false.
    return when (field) {
        "addAssignee" ->
            value in roster.members.map(NativeBoardMember::id) &&
                value !in task.assignees
        "removeAssignee" -> value in task.assignees
        "addWatcher" ->
            value == source.actorId &&
                value in roster.members.map(NativeBoardMember::id) &&
                value !in task.watchers
        "removeWatcher" ->
            value == source.actorId &&
                value in roster.members.map(NativeBoardMember::id) &&
                value in task.watchers
        else -> false
    }
}

/**
 * Re-checks a roster command against a newly fetched roster and reads the target id from the
 * payload under the field key. The task state checked is the captured command.source, not a fresh
 * read.
 */
fun nativeBoardTaskFreshRoster(
    command: NativeBoardTaskCommand,
    actual: NativeBoardMemberRoster?,
): Boolean {
    if (nativeBoardTaskNeedsRoster(command.field)) {
        val target = JSONObject(command.payload).getString(command.field)
        if (
            !nativeBoardTaskRosterPermits(
                command.source,
                command.field,
                target,
                actual,
            )
        ) return false
    }
    return true
}

/**
 * The key must exist. JSON null maps to null, and a non-string value throws ClassCastException,
 * which the callers' runCatching turns into a failed parse.
 */
private fun JSONObject.boardNullable(key: String): String? {
    require(has(key))
    return if (isNull(key)) null else get(key) as String
}

/**
 * Returns the id unchanged once teamItemSegment accepts it; a throw propagates to the caller.
 */
private fun requireBoardTaskId(id: String): String = id.also { teamItemSegment(it) }

/**
 * Returns the original text, not a reformatted one; Instant.parse only confirms that it parses.
 */
private fun requireBoardTaskDate(value: String): String =
    value.also { Instant.parse(it) }

/**
 * Accepts a JSON Number with a non-negative whole value, so 3 or 3.0 give 3, while 3.5, -1, NaN or
 * a string throw. Values beyond Int also throw, because toInt clamps or wraps them and the double
 * comparison then fails.
 */
private fun Any?.boardWhole(): Int {
    val number = this as? Number
    require(number != null)
    require(number.toDouble().isFinite())
    val whole = number.toInt()
    require(number.toDouble() == whole.toDouble() && whole >= 0)
    return whole
}

/**
 * A missing key throws, an empty array gives an empty list, and any element that is not a string
 * throws.
 */
private fun JSONObject.boardStrings(key: String): List<String> {
    val array = getJSONArray(key)
    return (0 until array.length()).map { array.get(it) as String }
}

/**
 * Nullable fields must still be present as keys. Dates must parse but keep their original text.
 */
private fun JSONObject.boardTask(): NativeBoardTask {
    val seq = get("seq").boardWhole()
    // seq identifies the task in the PATCH path and must be unique on a board, so 0 is rejected
    // along with negatives.
    require(seq > 0)
    val priority = get("priority") as String
    require(priority in setOf("high", "normal", "low"))
    return NativeBoardTask(
        seq = seq,
        text = get("text") as String,
        description = boardNullable("description"),
        status = boardNullable("status"),
        priority = priority,
        due = boardNullable("due")?.let(::requireBoardTaskDate),
        tags = boardStrings("tags"),
        anonymousAssignees = boardStrings("anonymousAssignees"),
        assignees = boardStrings("assignees"),
        invitedAssignees = boardStrings("invitedAssignees"),
        watchers = boardStrings("watchers"),
        opportunityId = boardNullable("opportunityId")?.let(::requireBoardTaskId),
        completedAt = boardNullable("completedAt")?.let(::requireBoardTaskDate),
        createdAt = requireBoardTaskDate(get("createdAt") as String),
        updatedAt = requireBoardTaskDate(get("updatedAt") as String),
    )
}

/**
 * A malformed row yields null instead of throwing.
 */
fun parseNativeBoardTaskProjection(row: JSONObject): NativeBoardTask? =
    runCatching { row.boardTask() }.getOrNull()

/**
 * Checks that list.id equals expectedId, privacy and permission take known values, status ids are
 * non-empty and unique, item seqs are unique and access.read is true; any failure gives null.
 */
fun parseNativeTaskBoard(response: ApiResponse, expectedId: String): NativeTaskBoard? =
    runCatching {
        requireBoardTaskId(expectedId)
        require(response.isSuccess && response.body?.opt("ok") == true)
        val data = response.body!!.getJSONObject("data")
        val list = data.getJSONObject("list")
        require(list.opt("id") == expectedId)
        val privacy = list.get("privacy") as String
        val permission = list.get("permission") as String
        require(privacy in setOf("public", "private"))
        require(permission in setOf("r", "rw"))
        val statusSet = list.getJSONArray("statusSet")
        val statuses =
            (0 until statusSet.length()).map { index ->
                val value = statusSet.getJSONObject(index)
                // synonym is the only nullable field allowed to be absent; absence and JSON null
                // both give null.
                NativeBoardStatus(
                    id = (value.get("id") as String).also { require(it.isNotEmpty()) },
                    title = value.get("title") as String,
                    synonym =
                        if (value.has("synonym")) value.boardNullable("synonym") else null,
                )
            }
        val itemsRow = data.getJSONArray("items")
        // A single malformed item fails the whole board rather than being skipped.
        val items = (0 until itemsRow.length()).map { itemsRow.getJSONObject(it).boardTask() }
        require(statuses.map(NativeBoardStatus::id).distinct().size == statuses.size)
        require(items.map(NativeBoardTask::seq).distinct().size == items.size)
        val access = data.getJSONObject("access")
        // A false read flag throws via require, so an unreadable board is rejected even when
        // well-formed.
        require(access.get("read") as Boolean)
        // archivedAt is read first because canWrite depends on it.
        val archivedAt = list.boardNullable("archivedAt")?.let(::requireBoardTaskDate)
        NativeTaskBoard(
            id = expectedId,
            publicId = requireBoardTaskId(list.get("publicId") as String),
            title = list.get("title") as String,
            privacy = privacy,
            permission = permission,
            itemCount = list.get("itemCount").boardWhole(),
            archivedAt = archivedAt,
            createdAt = requireBoardTaskDate(list.get("createdAt") as String),
            updatedAt = requireBoardTaskDate(list.get("updatedAt") as String),
            statuses = statuses,
            items = items,
            // Archived boards are never writable.
            canWrite = access.get("write") as Boolean && archivedAt == null,
            canManage = access.get("owner") as Boolean,
        )
    }.getOrNull()

/**
 * seq must be positive. A 404 yields a snapshot with a null board, while any other response must
 * parse as the expected board or the whole snapshot becomes null.
 */
fun parseNativeBoardTaskSnapshot(
    response: ApiResponse,
    workspaceId: String,
    actorId: String,
    boardId: String,
    seq: Int,
): NativeBoardTaskSnapshot? =
    runCatching {
        teamItemSegment(workspaceId)
        teamItemSegment(actorId)
        teamItemSegment(boardId)
        require(seq > 0)
        // A 404 counts as a valid "board gone" answer. A 500, by contrast, makes
        // parseNativeTaskBoard return null, requireNotNull throws, and the caller gets no
        // snapshot.
        val board = if (response.status == 404) null else requireNotNull(parseNativeTaskBoard(response, boardId))
        NativeBoardTaskSnapshot(workspaceId, actorId, boardId, seq, board)
    }.getOrNull()

/**
 * Rewrites dates into Instant.toString form so equal moments written differently, for example with
 * a trailing ".000" fraction, compare equal.
 */
private fun NativeBoardTask.normalized(): NativeBoardTask =
    copy(
        due = due?.let { Instant.parse(it).toString() },
        completedAt = completedAt?.let { Instant.parse(it).toString() },
        createdAt = Instant.parse(createdAt).toString(),
        updatedAt = Instant.parse(updatedAt).toString(),
    )

// Items are left out; the edited task is compared on its own.
private fun NativeTaskBoard.normalizedBaseline(): NativeTaskBoard =
    copy(
        archivedAt = archivedAt?.let { Instant.parse(it).toString() },
        createdAt = Instant.parse(createdAt).toString(),
        updatedAt = Instant.parse(updatedAt).toString(),
        items = emptyList(),
    )

/**
 * Throws on any invalid edit, including one that leaves the value unchanged. It snapshots the
 * lists, then calls nativeBoardTaskRequest once, so any command returned is known to pass that
 * check.
 */
fun captureNativeBoardTask(editor: NativeBoardTaskEditor): NativeBoardTaskCommand {
    val source = editor.source
    val board = requireNotNull(source.board)
    val item = requireNotNull(source.item)
    // A write needs a writable, unarchived board whose id matches the snapshot's boardId, plus a
    // known field.
    require(
        board.canWrite &&
            board.archivedAt == null &&
            board.id == source.boardId &&
            editor.field in nativeBoardTaskFields,
    )
    // Cleared values are sent as an explicit JSON null.
    val value: Any =
        when (editor.field) {
            "text" -> editor.value.also { require(it.length <= maxText && it != item.text) }
            "description" ->
                (if (editor.isNull) null else editor.value).also {
                    // With isNull set the description is cleared; otherwise the text must fit
                    // maxText. Either way the result must differ from the current description.
                    require(!(editor.value.length > maxText && !editor.isNull) && it != item.description)
                } ?: JSONObject.NULL
            "status" ->
                (if (editor.isNull) null else editor.value).also {
                    // The status must be one of the board's status ids, or null to clear it;
                    // resending the current status is rejected.
                    require(
                        it == null ||
                            board.statuses.any { status -> status.id == it },
                    )
                    require(it != item.status)
                } ?: JSONObject.NULL
            "priority" ->
                editor.value.also {
                    require(
                        it in setOf("high", "normal", "low") &&
                            it != item.priority,
                    )
                }
            "due" ->
                (if (editor.isNull) null else Instant.parse(editor.value).toString()).also {
                    // Due dates are compared as instants, so the same moment in another format
                    // counts as unchanged, and clearing an already empty date is rejected. The
                    // value sent is in Instant.toString form.
                    require(
                        (it?.let(Instant::parse)) !=
                            item.due?.let(Instant::parse),
                    )
                } ?: JSONObject.NULL
            "tags" ->
                editor.tags.also {
                    // Tags are compared as ordered lists, so reordering alone counts as a change.
                    require(
                        it.size <= maxTags &&
                            it.all { tag -> tag.length in 1..maxTag } &&
                            it != item.tags,
                    )
                }.let { JSONArray(it) }
            "removeWatcher" -> editor.value.also(::requireBoardTaskId)
            "addWatcher" -> editor.value.also(::requireBoardTaskId)
            "removeAssignee" -> editor.value.also(::requireBoardTaskId)
            "addAssignee" -> editor.value.also(::requireBoardTaskId)
            else -> error("Choose one supported task field.")
        }.also {
            // Non-roster fields always pass this check, so the "" fallback for JSONArray or
            // JSONObject.NULL values never affects the result.
            require(
                nativeBoardTaskRosterPermits(
                    source,
                    editor.field,
                    it as? String ?: "",
                    editor.roster,
                ),
            )
        }
    // toList rebuilds the status, item and per-item lists so the command does not share those list
    // instances with the editor's snapshot.
    val snapshot =
        source.copy(
            board =
                board.copy(
                    statuses = board.statuses.toList(),
                    items = board.items.map { it.copy(tags = it.tags.toList(), anonymousAssignees = it.anonymousAssignees.toList(), assignees = it.assignees.toList(), invitedAssignees = it.invitedAssignees.toList(), watchers = it.watchers.toList()) },
                ),
        )
    // A roster is kept only for roster fields. The trailing nativeBoardTaskRequest result is
    // discarded and acts only as a final check that throws.
    return NativeBoardTaskCommand(
        source = snapshot,
        field = editor.field,
        payload = JSONObject().put(editor.field, value).toString(),
        roster = if (nativeBoardTaskNeedsRoster(editor.field)) editor.roster?.let { it.copy(members = it.members.toList()) } else null,
    ).also { nativeBoardTaskRequest(it) }
}

/**
 * Re-validates a command from its payload string alone, independently of captureNativeBoardTask.
 * The path is built from teamItemSegment's result for the board and from seq.
 */
fun nativeBoardTaskRequest(command: NativeBoardTaskCommand): PageRequest {
    teamItemSegment(command.source.workspaceId)
    teamItemSegment(command.source.actorId)
    val boardSegment = teamItemSegment(command.source.boardId)
    require(command.source.seq > 0 && command.field in nativeBoardTaskFields)
    // The key must be 8 to 128 characters drawn only from letters, digits, underscore and hyphen;
    // 7 characters or a space fails.
    require(
        command.key.length in 8..128 &&
            Regex("^[A-Za-z0-9_-]+$").matches(command.key),
    )
    val board = requireNotNull(command.source.board)
    require(
        board.id == command.source.boardId &&
            board.canWrite &&
            board.archivedAt == null &&
            command.source.item != null,
    )
    val payload = JSONObject(command.payload)
    // The payload must hold exactly the one field key; an extra or missing key throws.
    require(payload.keys().asSequence().toSet() == setOf(command.field))
    // Only shape and board rules are checked here; whether the value differs from the current task
    // is checked only at capture.
    if (command.field == "tags") {
        val tags = payload.boardStrings("tags")
        require(tags.size <= maxTags && tags.all { it.length in 1..maxTag })
    } else {
        // boardNullable requires the key and a string or null, so a numeric value throws.
        val value = payload.boardNullable(command.field)
        when (command.field) {
            "text" -> require(value != null && value.length <= maxText)
            "description" -> require(value == null || value.length <= maxText)
            "status" ->
                if (value != null) require(board.statuses.any { it.id == value })
            "priority" -> require(value != null && value in setOf("high", "normal", "low"))
            "due" ->
                if (value != null) requireBoardTaskDate(value)
            "addAssignee", "removeAssignee", "addWatcher", "removeWatcher" ->
                requireBoardTaskId(requireNotNull(value)).also {
                    // command.roster is non-null only for roster fields, and
                    // nativeBoardTaskRosterPermits needs it there.
                    require(
                        nativeBoardTaskRosterPermits(command.source, command.field, it, command.roster),
                    )
                }
        }
    }
    return PageRequest(
        "PATCH",
        "/api/lists/$boardSegment/items/${command.source.seq}",
        payload,
    )
}

/**
 * Matches identity only, meaning workspace, actor, board and seq, regardless of contents.
 */
fun matchesNativeBoardTaskSource(
    command: NativeBoardTaskCommand,
    actual: NativeBoardTaskSnapshot,
): Boolean =
    actual.workspaceId == command.source.workspaceId &&
        actual.actorId == command.source.actorId &&
        actual.boardId == command.source.boardId &&
        actual.seq == command.source.seq

/**
 * The board metadata and the task itself must also equal the captured ones after date
 * normalization; a gone board, a missing task or a changed updatedAt on either gives false.
 */
fun sameNativeBoardTaskSource(
    command: NativeBoardTaskCommand,
    actual: NativeBoardTaskSnapshot,
): Boolean =
    matchesNativeBoardTaskSource(command, actual) &&
        actual.board?.let { board ->
            command.source.board?.let { it.normalizedBaseline() == board.normalizedBaseline() }
        } == true &&
        actual.item?.let { item ->
            item.normalized() == requireNotNull(command.source.item).normalized()
        } == true

/**
 * Returns null if the command fails nativeBoardTaskRequest, the status is not 200, or the returned
 * task differs from the expected one. The receipt keeps only seq and the two timestamps.
 */
fun parseNativeBoardTaskReceipt(
    response: ApiResponse,
    command: NativeBoardTaskCommand,
): NativeBoardTaskReceipt? =
    runCatching {
        // The rebuilt request supplies the already validated payload.
        val request = nativeBoardTaskRequest(command)
        require(
            response.status == 200 &&
                response.body?.opt("ok") == true,
        )
        val returned =
            response.body!!
                .getJSONObject("data")
                .getJSONObject("item")
                .boardTask()
        val before = requireNotNull(command.source.item)
        require(returned.seq == command.source.seq)
        val payload = request.payload!!
        // Tags are read separately because boardNullable would throw on an array.
        val actual = if (command.field == "tags") null else payload.boardNullable(command.field)
        // Adding appends and removes duplicates, while removing drops every occurrence. Order
        // matters: with assignees ["a"], adding "b" expects ["a","b"], so a response of ["b","a"]
        // fails.
        val expected =
            when (command.field) {
                "text" -> before.copy(text = actual!!)
                "description" -> before.copy(description = actual)
                "status" ->
                    before.copy(
                        status = actual,
                        completedAt = returned.completedAt,
                    ).also {
                        // A null or unmatched status gives a null synonym, which then requires
                        // completedAt to be null.
                        val synonym =
                            command.source.board!!
                                .statuses
                                .singleOrNull { status -> status.id == actual }
                                ?.synonym
                        // Only a "done" status may leave the task completed.
                        require((returned.completedAt != null) == (synonym == "done"))
                    }
                "priority" -> before.copy(priority = actual!!)
                "due" -> before.copy(due = actual)
                "tags" -> before.copy(tags = payload.boardStrings("tags"))
                "addAssignee" -> before.copy(assignees = (before.assignees + actual!!).distinct())
                "removeAssignee" -> before.copy(assignees = before.assignees.filter { it != actual })
                "addWatcher" -> before.copy(watchers = (before.watchers + actual!!).distinct())
                "removeWatcher" -> before.copy(watchers = before.watchers.filter { it != actual })
                else -> error("Unsupported field.")
            }
        // Only updatedAt may differ from the expected task, so createdAt and every edited or
        // untouched field must match after normalization.
        require(
            expected.copy(updatedAt = returned.updatedAt).normalized() ==
                returned.normalized(),
        )
        NativeBoardTaskReceipt(returned.seq, returned.createdAt, returned.updatedAt)
    }.getOrNull()

/**
 * Without a receipt, any read of the same task suffices. With one, the seq and createdAt must
 * match and updatedAt must be no older, so a read one second older than the receipt fails.
 */
fun satisfiesNativeBoardTaskRead(need: NativeBoardTaskReadNeed, actual: NativeBoardTaskSnapshot): Boolean {
    if (!matchesNativeBoardTaskSource(need.command, actual)) return false
    val required = need.receipt ?: return true
    val returned = actual.item ?: return false
    return returned.seq == required.seq &&
        Instant.parse(returned.createdAt) == Instant.parse(required.createdAt) &&
        Instant.parse(returned.updatedAt) >= Instant.parse(required.updatedAt)
}

/**
 * A later change to either counter, or the review becoming hidden or replaced, makes the token
 * stale.
 */
fun currentNativeBoardTaskReview(
    token: NativeBoardTaskReview?,
    actual: NativeBoardTaskReview?,
    visible: Boolean,
    generation: Long,
    access: Long,
): Boolean =
    token != null &&
        token == actual &&
        visible &&
        token.generation == generation &&
        token.access == access

/**
 * Exactly one of the two lambdas runs; request is never evaluated when blocked returns true.
 */
inline fun <T> dispatchNativeBoardLegacy(
    blocked: () -> Boolean,
    request: () -> T,
    refused: () -> T,
): T = if (blocked()) refused() else request()

/**
 * current is evaluated once, and request runs only when it is true; otherwise the result is null.
 */
inline fun <T> dispatchNativeBoardTask(
    current: () -> Boolean,
    request: () -> T,
): T? = if (current()) request() else null

/**
 * A parent write is allowed only while mounted and allowed, with the revision unchanged since it
 * was captured.
 */
fun currentNativeBoardParentWrite(
    mounted: Boolean,
    allowed: Boolean,
    revision: Long,
    captured: Long,
): Boolean =
    mounted && allowed && revision == captured
