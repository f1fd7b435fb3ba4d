/*
 * Builds request paths for team chat search and history, and turns raw chat API responses into
 * immutable lists of conversations, messages and search hits. Each parser first passes the
 * response through data, which checks the status and the ok/data/requestId envelope. It then walks
 * the payload with small cast helpers that throw on any wrong type. Objects must carry exactly the
 * expected keys, enumerated fields must hold known values and ids must be unique, and any breach
 * throws rather than returning partial results. nativeTeamChatAuthority yields the authority whose
 * actor and workspace parseNativeTeamChatRail requires the payload to match.
 */
package ch.forwardslash.android.data

import java.net.URLEncoder
import java.util.Collections
import org.json.JSONObject

/**
 * Copies into a new ArrayList before wrapping, so later changes to the source collection do not
 * show through, and callers cannot modify the result.
 */
internal fun <T> frozen(values: Collection<T>): List<T> =
    Collections.unmodifiableList(ArrayList(values))

fun nativeTeamChatSearchQuery(raw: String): String {
    // Trims only this fixed set of whitespace characters.
    val query = raw.trim {
        it in "\t\n\u000B\u000C\r \u00A0\u1680\u2000\u2001\u2002\u2003\u2004\u2005\u2006" +
            "\u2007\u2008\u2009\u200A\u2028\u2029\u202F\u205F\u3000\uFEFF"
    }
    // Length is counted in UTF-16 units after trimming, so "  x " trims to "x" of length 1 and is
    // rejected.
    require(query.length in 2..200)
    // Rejects unpaired surrogates.
    var index = 0
    while (index < query.length) {
        val c = query[index]
        if (c.isHighSurrogate()) {
            require(index + 1 < query.length && query[index + 1].isLowSurrogate())
            index += 2
        } else {
            require(!c.isLowSurrogate())
            index++
        }
    }
    return query
}

fun nativeTeamChatSearchPath(query: String, limit: Int = 20): String {
    require(limit in 1..50)
    // The query is validated again here, so the path never carries an untrimmed or out-of-range
    // query.
    val encoded = URLEncoder.encode(
        nativeTeamChatSearchQuery(query),
        Charsets.UTF_8.name(),
    ).replace("+", "%20")
    return "/api/chat/search?q=$encoded&limit=$limit"
}

fun nativeTeamChatHistoryPath(id: String, after: Long, limit: Int = 50): String {
    // Rejects empty ids, the dot segments "." and "..", and ids containing control characters
    // before the id is placed inside a path segment.
    require(
        id.isNotEmpty() &&
                id !in setOf(".", "..") &&
                id.none(Char::isISOControl),
    )
    // Rejects unpaired surrogates.
    var index = 0
    while (index < id.length) {
        val c = id[index]
        if (c.isHighSurrogate()) {
            require(index + 1 < id.length && id[index + 1].isLowSurrogate())
            index += 2
        } else {
            require(!c.isLowSurrogate())
            index++
        }
    }
    // The upper bound 2^53 keeps after within the integers a double represents exactly.
    require(after in 0 until (1L shl 53) && limit in 1..200)
    val encoded = URLEncoder.encode(id, Charsets.UTF_8.name())
        .replace("+", "%20")
    return "/api/chat/conversations/$encoded/messages" +
            "?afterSequence=$after&limit=$limit"
}

@Suppress("UNCHECKED_CAST")
private fun obj(value: Any?) = value as? Map<String, Any?>
    ?: error("Expected object")

private fun exact(value: Any?, keys: String) = obj(value).also {
    // Keys are compared as sets, so order in the list does not matter, but a missing or extra key
    // throws, and a key whose value is null still counts as present.
    require(it.keys == keys.split(',').toSet())
}

@Suppress("UNCHECKED_CAST")
private fun arr(value: Any?) = value as? List<*>
    ?: error("Expected array")

private fun str(value: Any?) = value as? String
    ?: error("Expected string")

/**
 * Null passes through as null; any other non-string value throws.
 */
private fun nullable(value: Any?) = value?.let(::str)
private fun bool(value: Any?) = value as? Boolean
    ?: error("Expected Boolean")
/**
 * Only ChatNumber tokens are accepted, and the result is whatever their natural() yields.
 */
private fun natural(value: Any?) = (value as? ChatNumber)?.natural()
    ?: error("Expected numeric token")

private fun data(response: ApiResponse): Map<String, Any?> {
    // Requires status 200, rawText, an envelope with exactly ok, data and requestId, ok equal to
    // true, and a requestId of at most 200 characters.
    require(response.status == 200)
    val envelope = exact(
        ChatJson(response.rawText ?: error("Missing raw provenance")).parse(),
        "ok,data,requestId",
    )
    require(envelope["ok"] == true && str(envelope["requestId"]).length <= 200)
    return obj(envelope["data"])
}

fun nativeTeamChatAuthority(
    response: ApiResponse,
    workspace: String,
    actor: String? = null,
): NativeWorkspaceAuthority {
    // The result is discarded; the call only validates the envelope and throws before any
    // authority is built from a malformed or unsuccessful response.
    data(response)
    return nativeWorkspaceAuthority(
        response.copy(body = JSONObject(checkNotNull(response.rawText))),
        workspace,
        actor,
    ) ?: error("Unconfirmed workspace authority")
}

fun parseNativeTeamChatRail(
    response: ApiResponse,
    authority: NativeWorkspaceAuthority,
): List<NativeTeamChatConversation> {
    val top = data(response)
    // The payload must belong to the confirmed actor and workspace; a rail for another user or
    // tenant throws.
    require(top.keys == setOf("conversations", "currentUserId", "tenantId"))
    require(
        str(top["currentUserId"]) == authority.actorId &&
                str(top["tenantId"]) == authority.workspaceId,
    )
    val rawItems = arr(top["conversations"])
    require(rawItems.size <= 2000)
    val items = rawItems.map {
        val o = exact(
            it,
            "id,type,title,privacy,lastSequence,lastMessageAt," +
                    "lastReadSequence,unread,members,notificationLevel,mutedUntil",
        )
        val members = arr(o["members"]).map { m ->
            val member = exact(m, "userId,name")
            NativeTeamChatMember(str(member["userId"]), nullable(member["name"]))
        }
        // Member user ids must be distinct, and the current actor must appear exactly once in
        // every conversation.
        require(
            members.map { it.userId }.distinct().size == members.size &&
                    members.count { it.userId == authority.actorId } == 1,
        )
        val type = str(o["type"])
        require(type in setOf("direct", "group_direct", "channel", "call_room"))
        val privacy = nullable(o["privacy"])
        require(privacy in setOf(null, "public_workspace", "private"))
        val notificationLevel = str(o["notificationLevel"])
        require(notificationLevel in setOf("all", "mentions_only", "none"))
        NativeTeamChatConversation(
            id = str(o["id"]),
            type = type,
            title = nullable(o["title"]),
            privacy = privacy,
            lastSequence = natural(o["lastSequence"]),
            lastMessageAt = nullable(o["lastMessageAt"]),
            lastReadSequence = natural(o["lastReadSequence"]),
            unread = natural(o["unread"]),
            members = frozen(members),
            notificationLevel = notificationLevel,
            mutedUntil = nullable(o["mutedUntil"]),
        )
    }
    // Conversation ids must be unique across the whole rail.
    require(items.map { it.id }.distinct().size == items.size)
    return frozen(items)
}

fun parseNativeTeamChatHistory(
    response: ApiResponse,
    after: Long,
    limit: Int = 50,
): NativeTeamChatPage {
    // Uses the same bounds as nativeTeamChatHistoryPath, so the caller should pass the after and
    // limit it requested.
    require(after in 0 until (1L shl 53) && limit in 1..200)
    val top = data(response)
    require(top.keys == setOf("messages", "nextAfterSequence"))
    val rawItems = arr(top["messages"])
    require(rawItems.size <= limit)
    val messages = rawItems.map {
        val o = exact(
            it,
            "id,sequence,authorUserId,body,deleted,createdAt," +
                    "replyTo,reactions,attachments",
        )
        val reply = o["replyTo"]?.let { value ->
            exact(value, "id,authorUserId,excerpt,deleted").let { r ->
                NativeTeamChatReply(
                    str(r["id"]),
                    nullable(r["authorUserId"]),
                    nullable(r["excerpt"]),
                    bool(r["deleted"]),
                )
            }
        }
        // A deleted reply target may not carry an excerpt.
        require(reply == null || !reply.deleted || reply.excerpt == null)
        val reactions = arr(o["reactions"]).map { r ->
            val reaction = exact(r, "emoji,userIds")
            val actors = arr(reaction["userIds"]).map(::str)
            require(actors.distinct().size == actors.size)
            NativeTeamChatReaction(str(reaction["emoji"]), frozen(actors))
        }
        // Each emoji appears at most once per message, and each reaction lists every user only
        // once.
        require(reactions.map { it.emoji }.distinct().size == reactions.size)
        val attachments = arr(o["attachments"]).map { a ->
            val attachment = exact(a, "id,name,sizeBytes,scanState,downloadable")
            val scanState = str(attachment["scanState"])
            require(scanState in setOf("pending", "clean", "failed"))
            NativeTeamChatAttachment(
                str(attachment["id"]),
                str(attachment["name"]),
                natural(attachment["sizeBytes"]),
                scanState,
                bool(attachment["downloadable"]),
            )
        }
        require(attachments.map { it.id }.distinct().size == attachments.size)
        val deleted = bool(o["deleted"])
        val body = nullable(o["body"])
        // Since && binds tighter than ||, a deleted message must have both a null body and no
        // attachments, while non-deleted messages are unconstrained here.
        require(!deleted || body == null && attachments.isEmpty())
        NativeTeamChatMessage(
            id = str(o["id"]),
            sequence = natural(o["sequence"]),
            authorUserId = str(o["authorUserId"]),
            body = body,
            deleted = deleted,
            createdAt = str(o["createdAt"]),
            replyTo = reply,
            reactions = frozen(reactions),
            attachments = frozen(attachments),
        )
    }
    require(messages.map { it.id }.distinct().size == messages.size)
    // Sequences must strictly increase, starting above after: with after 10, the sequence 11, 13,
    // 14 passes, while 10 or 13, 12 throws.
    messages.fold(after) { previous, m ->
        require(m.sequence > previous)
        m.sequence
    }
    val next = top["nextAfterSequence"]?.let(::natural)
    // A full page must report its last sequence as the next cursor, and a shorter page must report
    // none: with limit 50, fifty messages ending at 120 need 120, while thirty messages need null.
    require(next == messages.takeIf { it.size == limit }?.last()?.sequence)
    return NativeTeamChatPage(frozen(messages), next)
}

fun parseNativeTeamChatSearch(
    response: ApiResponse,
    limit: Int = 20,
): List<NativeTeamChatSearchHit> {
    require(limit in 1..50)
    val top = data(response)
    require(top.keys == setOf("results"))
    val rawItems = arr(top["results"])
    require(rawItems.size <= limit)
    val results = rawItems.map {
        val o = exact(
            it,
            "messageId,conversationId,conversationLabel," +
                    "authorUserId,sequence,snippet",
        )
        val sequence = natural(o["sequence"])
        // Search hits need a sequence of at least 1, which is stricter than the history parser
        // applies.
        require(sequence >= 1)
        NativeTeamChatSearchHit(
            str(o["messageId"]),
            str(o["conversationId"]),
            nullable(o["conversationLabel"]),
            str(o["authorUserId"]),
            sequence,
            nullable(o["snippet"]),
        )
    }
    require(results.map { it.messageId }.distinct().size == results.size)
    // Besides unique message ids, no two hits may share both conversation and sequence.
    require(results.map { it.conversationId to it.sequence }.distinct().size == results.size)
    return frozen(results)
}
