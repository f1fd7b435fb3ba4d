/*
 * Turns task snapshots into the comment and activity feed of a board item, and carries a new
 * comment from draft to confirmed read. A draft becomes a command through
 * captureNativeBoardComment, which freezes the conversation and checks the body, roster and
 * mentions. nativeBoardCommentRequest re-checks the command every time it is built.
 * dispatchNativeBoardComment sends only while the live conversation and roster still match the
 * command. The server reply becomes a receipt through parseNativeBoardCommentReceipt, and
 * satisfiesNativeBoardCommentRead waits until a later read shows that exact comment.
 */
package ch.forwardslash.android.data

import java.time.Instant
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * Returns null when the board or item is absent, but a malformed board or item creation time makes
 * Instant.parse throw here instead of returning null.
 */
internal fun nativeBoardComposerSource(source: NativeBoardTaskSnapshot): NativeBoardComposerSource? {
    val board = source.board ?: return null
    val item = source.item ?: return null
    return NativeBoardComposerSource(
        source.workspaceId,
        source.actorId,
        source.boardId,
        board.publicId,
        Instant.parse(board.createdAt),
        source.seq,
        Instant.parse(item.createdAt),
    )
}

/**
 * A seq of zero or below throws IllegalArgumentException; seq 7 gives a path ending in
 * /items/7/comments.
 */
internal fun nativeBoardCommentPath(publicId: String, seq: Int): String {
    require(seq > 0)
    return "/api/l/${teamItemSegment(publicId)}/items/$seq/comments"
}

internal fun nativeBoardActivityPath(publicId: String): String =
    "/api/l/${teamItemSegment(publicId)}/activity"

/**
 * Accepts 8 to 128 characters drawn only from ASCII letters, digits, underscore and hyphen, and
 * returns the input unchanged; anything else throws.
 */
internal fun validateNativeBoardCommentMutationId(value: String): String {
    require(value.length in 8..128 && value.matches(Regex("[A-Za-z0-9_-]+")))
    return value
}

/**
 * Instant.parse is called only to reject strings that are not ISO-8601 instants; the original text
 * is kept so that stored values are not reformatted.
 */
private fun commentDate(value: String): String {
    Instant.parse(value)
    return value
}

private fun commentRow(row: JSONObject): NativeBoardComment =
    NativeBoardComment(
        teamItemSegment(row.get("id") as String),
        row.get("author") as String,
        row.get("body") as String,
        commentDate(row.get("createdAt") as String),
    )

internal fun parseNativeBoardComments(response: ApiResponse): List<NativeBoardComment>? =
    runCatching {
        require(response.status == 200 && response.body?.opt("ok") == true)
        val rows = response.body!!.getJSONObject("data").getJSONArray("comments")
        val result = (0 until rows.length()).map { commentRow(rows.getJSONObject(it)) }
        // A single duplicated comment id rejects the whole list rather than dropping the repeat.
        require(result.map { it.id }.distinct().size == result.size)
        result
    }.getOrNull()

internal fun parseNativeBoardActivity(response: ApiResponse): List<NativeBoardActivity>? =
    runCatching {
        require(response.status == 200 && response.body?.opt("ok") == true)
        val rows = response.body!!.getJSONObject("data").getJSONArray("activity")
        // More than 50 rows rejects the whole response.
        require(rows.length() <= 50)
        (0 until rows.length()).map { index ->
            val row = rows.getJSONObject(index)
            // Both keys must be present even when their value is JSON null; only an absent key
            // fails here.
            require(row.has("field") && row.has("itemSeq"))
            NativeBoardActivity(
                row.get("actor") as String,
                row.get("action") as String,
                if (row.isNull("field")) null else row.get("field") as String,
                if (row.isNull("itemSeq")) {
                    null
                } else {
                    // A value of 3.0 passes as 3, and 2.5 fails because toInt gives 2. NaN fails
                    // the abs check, and 0 or negative values fail. 3e9 fails because toInt
                    // saturates to 2147483647, which no longer equals the double.
                    row.get("itemSeq").let { seq ->
                        // Must be a finite, positive whole number.
                        require(
                            seq is Number &&
                                abs(seq.toDouble()) <= Double.MAX_VALUE &&
                                seq.toInt() > 0 &&
                                seq.toDouble() == seq.toInt().toDouble(),
                        )
                        seq.toInt()
                    }
                },
                commentDate(row.get("createdAt") as String),
            )
        }
    }.getOrNull()

/**
 * Rebuilds every list in the snapshot with toList, including each item's tag and assignee lists,
 * so the command holds its own lists. The element objects themselves are shared, not deep-copied.
 */
private fun freezeConversation(source: NativeBoardConversationSnapshot): NativeBoardConversationSnapshot {
    val task = source.source
    return source.copy(
        source = task.copy(
            board = task.board?.copy(
                statuses = task.board.statuses.toList(),
                items = task.board.items.map {
                    it.copy(
                        tags = it.tags.toList(),
                        anonymousAssignees = it.anonymousAssignees.toList(),
                        assignees = it.assignees.toList(),
                        invitedAssignees = it.invitedAssignees.toList(),
                        watchers = it.watchers.toList(),
                    )
                },
            ),
        ),
        comments = source.comments?.toList(),
        activity = source.activity?.toList(),
    )
}

internal fun captureNativeBoardComment(
    source: NativeBoardConversationSnapshot,
    draft: String,
    mentions: List<String>,
    roster: NativeBoardMemberRoster,
): NativeBoardCommentCommand {
    // The length limit applies after trimming, so a draft of only whitespace fails the 1 to 5,000
    // check if trimming removes it.
    val body = nativeBoardCsvTrim(draft)
    require(body.length in 1..5_000)
    // Mentions must be distinct, number at most 20, and each be a member id of a roster for the
    // same workspace and actor.
    require(
        roster.workspaceId == source.source.workspaceId &&
            roster.actorId == source.source.actorId &&
            mentions.size <= 20 &&
            mentions.distinct().size == mentions.size &&
            mentions.all { mention -> roster.members.any { it.id == mention } },
    )
    // The also call builds the request only to run its checks, so a command that could never be
    // sent throws at capture time; the built request is discarded.
    return NativeBoardCommentCommand(
        freezeConversation(source),
        JSONObject()
            .put("body", body)
            .put("mentionUserIds", JSONArray(mentions))
            .toString(),
    ).also(::nativeBoardCommentRequest)
}

internal fun nativeBoardCommentRequest(command: NativeBoardCommentCommand): PageRequest {
    val task = command.source.source
    // The results are discarded; these calls matter only for any exception they throw.
    teamItemSegment(task.workspaceId)
    teamItemSegment(task.actorId)
    teamItemSegment(task.boardId)
    val board = requireNotNull(task.board)
    require(
        board.id == task.boardId &&
            board.canWrite &&
            task.item != null &&
            command.source.comments != null,
    )
    validateNativeBoardCommentMutationId(command.mutationId)
    val payload = JSONObject(command.payload)
    // The payload must have exactly these two keys, no more and no fewer.
    require(payload.keys().asSequence().toSet() == setOf("body", "mentionUserIds"))
    require((payload.get("body") as String).length in 1..5_000)
    val mentionIds = payload.getJSONArray("mentionUserIds")
    val mentions = (0 until mentionIds.length()).map {
        teamItemSegment(mentionIds.get(it) as String)
    }
    require(mentions.size <= 20 && mentions.distinct().size == mentions.size)
    return PageRequest(
        "POST",
        nativeBoardCommentPath(board.publicId, task.seq),
        payload,
    )
}

/**
 * Assumes the payload already passed nativeBoardCommentRequest; a missing array or a non-string
 * entry throws here.
 */
internal fun nativeBoardCommentMentions(command: NativeBoardCommentCommand): List<String> {
    val mentionIds = JSONObject(command.payload).getJSONArray("mentionUserIds")
    return (0 until mentionIds.length()).map { mentionIds.get(it) as String }
}

/**
 * Compares only the identity of the conversation, not its contents.
 */
internal fun matchesNativeBoardConversation(
    source: NativeBoardTaskSnapshot,
    actual: NativeBoardTaskSnapshot,
): Boolean =
    source.workspaceId == actual.workspaceId &&
        source.actorId == actual.actorId &&
        source.boardId == actual.boardId &&
        source.seq == actual.seq

/**
 * Item creation times are compared as instants, so two spellings of the same moment with different
 * offsets count as equal.
 */
internal fun originalNativeBoardConversation(
    source: NativeBoardTaskSnapshot,
    actual: NativeBoardTaskSnapshot,
): Boolean =
    matchesNativeBoardConversation(source, actual) &&
        originalNativeBoardCsvCreation(source, actual) &&
        source.item != null &&
        actual.item != null &&
        Instant.parse(source.item!!.createdAt) == Instant.parse(actual.item!!.createdAt)

/**
 * Any change to the board or to the comment list since capture counts as a different conversation,
 * so the dispatch that relies on this will not send.
 */
internal fun sameNativeBoardConversation(
    command: NativeBoardCommentCommand,
    actual: NativeBoardConversationSnapshot,
): Boolean =
    matchesNativeBoardConversation(command.source.source, actual.source) &&
        command.source.source.board == actual.source.board &&
        command.source.comments == actual.comments

internal fun nativeBoardCommentRosterPermits(
    command: NativeBoardCommentCommand,
    roster: NativeBoardMemberRoster?,
): Boolean =
    roster != null &&
        roster.workspaceId == command.source.source.workspaceId &&
        roster.actorId == command.source.source.actorId &&
        nativeBoardCommentMentions(command).all { mention ->
            roster.members.any { it.id == mention }
        }

/**
 * Rebuilding the request re-validates the command and supplies the exact body that was sent.
 */
internal fun parseNativeBoardCommentReceipt(
    response: ApiResponse,
    command: NativeBoardCommentCommand,
): NativeBoardCommentReceipt? =
    runCatching {
        val request = nativeBoardCommentRequest(command)
        require(response.status == 200 && response.body?.opt("ok") == true)
        val data = response.body!!.getJSONObject("data")
        // The data object must hold exactly these two keys.
        require(data.keys().asSequence().toSet() == setOf("comment", "withheldMentionCount"))
        val comment = commentRow(data.getJSONObject("comment"))
        val payload = command.source.comments ?: emptyList()
        // The returned comment must echo the sent body and must have an id that was not already in
        // the frozen comments.
        require(
            comment.body == request.payload!!.get("body") &&
                payload.none { it.id == comment.id },
        )
        // With 3 mentions, the accepted values are 0 through 3; a value of 4 or 1.5 makes the
        // receipt null.
        val withheld = data.get("withheldMentionCount")
        // Must be a finite whole number no larger than the number of requested mentions.
        require(
            withheld is Number &&
                abs(withheld.toDouble()) <= Double.MAX_VALUE &&
                withheld.toDouble() == withheld.toInt().toDouble() &&
                withheld.toInt() in 0..nativeBoardCommentMentions(command).size,
        )
        NativeBoardCommentReceipt(comment, withheld.toInt())
    }.getOrNull()

internal fun satisfiesNativeBoardCommentRead(
    need: NativeBoardCommentReadNeed,
    actual: NativeBoardConversationSnapshot,
): Boolean {
    if (!matchesNativeBoardConversation(need.command.source.source, actual.source)) {
        return false
    }
    // Without a receipt, any read of the matching conversation is enough.
    val receipt = need.receipt ?: return true
    if (!originalNativeBoardConversation(need.command.source.source, actual.source)) {
        return false
    }
    // singleOrNull gives null for both zero and multiple matches, so a duplicated id also fails.
    val durable = actual.comments?.singleOrNull { it.id == receipt.comment.id }
    return durable != null &&
        durable.body == receipt.comment.body &&
        Instant.parse(durable.createdAt) == Instant.parse(receipt.comment.createdAt)
}

/**
 * True only when the token is the active review, the view is mounted and visible, and both
 * counters still equal the current generation and access values.
 */
internal fun currentNativeBoardCommentReview(
    token: NativeBoardCommentReview?,
    actual: NativeBoardCommentReview?,
    mounted: Boolean,
    visible: Boolean,
    generation: Long,
    access: Long,
): Boolean =
    token != null &&
        token == actual &&
        mounted &&
        visible &&
        token.generation == generation &&
        token.access == access

internal fun <T> dispatchNativeBoardComment(
    profile: ApiResponse,
    command: NativeBoardCommentCommand,
    actual: NativeBoardConversationSnapshot,
    roster: NativeBoardMemberRoster?,
    current: () -> Boolean,
    send: () -> T,
): T? {
    // Returns null without calling send when the conversation changed since capture or the roster
    // no longer covers every mention.
    if (!sameNativeBoardConversation(command, actual) ||
        !nativeBoardCommentRosterPermits(command, roster)
    ) {
        return null
    }
    return dispatchNativeBoardWrite(
        profile,
        command.source.source.workspaceId,
        command.source.source.actorId,
        current,
        send,
    )
}
