/*
 * Builds, checks and reads back the HTTP calls that create and revoke email shares on a private
 * board. The flow: parseNativeBoardShares reads the share list into a snapshot. A capture function
 * freezes that snapshot into a NativeBoardShareCommand and checks it through
 * nativeBoardShareRequest. dispatchNativeBoardShareWrite sends it only while the actual snapshot
 * still grants authority. parseNativeBoardShareReceipt then checks the reply against the same
 * command. satisfiesNativeBoardShareRead decides whether a later read reflects that receipt. Every
 * path re-runs nativeBoardShareRequest, so a command that fails its rules can never be sent or
 * accepted.
 */
package ch.forwardslash.android.data

import java.time.Instant

import org.json.JSONObject

/**
 * The key must be present, even if its value is JSON null. Any non-string value fails the cast and
 * throws, so the caller's catch turns the whole parse into null.
 */
private fun shareNullable(json: JSONObject, key: String): String? {
    require(json.has(key))
    if (json.isNull(key)) return null
    return json.get(key) as String
}
/**
 * Parsing only rejects text that is not an ISO-8601 instant; the original string is returned
 * unchanged.
 */
private fun shareDate(value: String) = Instant.parse(value).let { value }

fun nativeBoardSharesPath(boardId: String) =
    "/api/lists/${teamItemSegment(boardId)}/shares"

/**
 * Any failure (bad status, missing field, wrong type, unknown permission, duplicate id) yields
 * null rather than a partial list.
 */
fun parseNativeBoardShares(response: ApiResponse): List<NativeBoardShare>? = try {
    // A body without "ok", or with a non-boolean "ok", is rejected as well as ok=false.
    require(response.status == 200 && response.body?.opt("ok") == true)
    val data = response.body.getJSONObject("data")
    val shares = data.getJSONArray("shares")
    buildList(shares.length()) {
        for (index in 0 until shares.length()) {
            val json = shares.getJSONObject(index)
            val permission = json.get("permission") as String
            require(permission in setOf("r", "rw"))
            add(NativeBoardShare(
                id = teamItemSegment(json.get("id") as String),
                email = shareNullable(json, "email"),
                permission = permission,
                expiresAt = shareNullable(json, "expiresAt")?.let(::shareDate),
                revokedAt = shareNullable(json, "revokedAt")?.let(::shareDate)))
        }
    }.also {
        // Two entries with one id reject the whole response, so later lookups by id with
        // singleOrNull can rely on at most one match.
        require(it.map(NativeBoardShare::id).distinct().size == it.size)
    }.sortedBy(NativeBoardShare::id)
} catch (_: Throwable) { null }

/**
 * Rebuilds the board's list fields with toList and orders shares by id, so the stored snapshot
 * uses the same share order that sameNativeBoardShareSource compares against.
 */
private fun freezeShareSource(value: NativeBoardShareSnapshot) =
    value.copy(
        source = value.source.copy(board = value.source.board?.copy(
            statuses = value.source.board.statuses.toList(),
            items = value.source.board.items.map { task ->
                task.copy(
                    tags = task.tags.toList(),
                    anonymousAssignees = task.anonymousAssignees.toList(),
                    assignees = task.assignees.toList(),
                    invitedAssignees = task.invitedAssignees.toList(),
                    watchers = task.watchers.toList())
            })), shares = value.shares
            ?.sortedBy(NativeBoardShare::id)?.toList())

/**
 * The value is lowercased before checking, so addresses differing only in case yield one stored
 * value. The length must be 3 to 320 after trimming. The pattern needs exactly one "@" and a dot
 * after it, with no whitespace.
 */
private fun shareEmail(value: String): String {
    val normalized = nativeBoardCsvTrim(value).lowercase()
    require(normalized.length in 3 until 321 &&
        normalized.matches(Regex("[^\\s@]+@[^\\s@]+\\.[^\\s@]+")) &&
        normalized.none(Char::isISOControl))
    return normalized
}

/**
 * Only an owned private board accepts a share. ttlDays must be 1 to 365, and the permission must
 * be "r" or "rw".
 */
fun captureNativeBoardShare(
    source: NativeBoardShareSnapshot,
    email: String,
    permission: String,
    ttlDays: Int
): NativeBoardShareCommand {
    require(source.owned && source.source.board?.privacy == "private" &&
        permission in setOf("r", "rw") && ttlDays in 1 until 366)
    val command = NativeBoardShareCommand(freezeShareSource(source), "create",
        JSONObject()
            .put("email", shareEmail(email))
            .put("permission", permission)
            .put("ttlDays", ttlDays).toString())
    // The result is discarded; the call runs the same checks the send path will use, so an invalid
    // command throws here instead of at dispatch.
    nativeBoardShareRequest(command)
    return command
}

fun captureNativeBoardShareRevoke(
    source: NativeBoardShareSnapshot,
    target: NativeBoardShare
): NativeBoardShareCommand {
    // singleOrNull gives null for zero or for several matches, so the target must be the one share
    // with its id and equal in every field.
    require(source.owned && source.shares
        ?.singleOrNull { it.id == target.id } == target)
    val command = NativeBoardShareCommand(freezeShareSource(source), "revoke",
        null, target = target)
    nativeBoardShareRequest(command)
    return command
}

fun nativeBoardShareRequest(command: NativeBoardShareCommand): PageRequest {
    val source = command.source.source
    val board = requireNotNull(source.board)
    // Both results are discarded; the calls only let teamItemSegment reject these ids before a
    // request is built.
    teamItemSegment(source.workspaceId)
    teamItemSegment(source.actorId)
    val path = nativeBoardSharesPath(source.boardId)
    // The key must be 8 to 128 characters from letters, digits, "_" and "-".
    require(source.seq == 1 && board.id == source.boardId &&
        command.source.owned &&
        command.key.length in 8 until 129 &&
        command.key.matches(Regex("[A-Za-z0-9_-]+")))
    return when (command.action) {
        "create" -> {
            require(command.target == null && board.privacy == "private")
            val body = JSONObject(requireNotNull(command.payload))
            // The payload must hold exactly these three keys, with an email already in
            // shareEmail's form. ttlDays must be a whole number, so 30 and 30.0 pass while 30.5
            // fails because 30.5 is not 30.0.
            require(body.keys().asSequence().toSet() ==
                    setOf("email", "permission", "ttlDays") &&
                    shareEmail(body.get("email") as String) == body.get("email") &&
                    body.get("permission") in setOf("r", "rw") &&
                    body.get("ttlDays") is Number &&
                    (body.get("ttlDays") as Number).toDouble().isFinite() &&
                    (body.get("ttlDays") as Number).toDouble() ==
                        (body.get("ttlDays") as Number).toInt().toDouble() &&
                    (body.get("ttlDays") as Number).toInt() in 1 until 366)
            PageRequest("POST", path, body)
        }
        "revoke" -> {
            val target = command.target
            // Revocation carries no body and rechecks that the target is still the single matching
            // share in the frozen snapshot.
            require(command.payload == null && target != null &&
                command.source.shares?.singleOrNull { it.id == target.id } == target)
            PageRequest("DELETE", "$path/${teamItemSegment(target.id)}", null)
        }
        else -> error("Unsupported Board share action")
    }
}

/**
 * Compares only workspace, actor and board ids; shares, ownership and board content are ignored.
 */
fun matchesNativeBoardShareSource(
    command: NativeBoardShareCommand,
    actual: NativeBoardShareSnapshot
) =
    actual.source.workspaceId == command.source.source.workspaceId &&
        actual.source.actorId == command.source.source.actorId &&
        actual.source.boardId == command.source.source.boardId

/**
 * Authority also needs the actual snapshot to be owned and the originalNativeBoardCsvCreation
 * check to pass.
 */
fun nativeBoardShareAuthority(
    command: NativeBoardShareCommand,
    actual: NativeBoardShareSnapshot
) = matchesNativeBoardShareSource(command, actual) &&
    originalNativeBoardCsvCreation(command.source.source, actual.source) &&
    actual.owned

/**
 * Shares are ordered by id as freezeShareSource orders them, so a reordered but identical list
 * still counts as the same source.
 */
fun sameNativeBoardShareSource(
    command: NativeBoardShareCommand,
    actual: NativeBoardShareSnapshot
) = nativeBoardShareAuthority(command, actual) &&
    command.source ==
    actual.copy(shares = actual.shares?.sortedBy(NativeBoardShare::id))

fun parseNativeBoardShareReceipt(
    response: ApiResponse,
    command: NativeBoardShareCommand
): NativeBoardShareReceipt? = try {
    // Rebuilding the request re-checks the command and supplies the payload the reply is compared
    // with.
    val request = nativeBoardShareRequest(command)
    require(response.status == 200 && response.body?.opt("ok") == true)
    val data = response.body.getJSONObject("data")
    if (command.action == "revoke") {
        // A revoke reply must contain only "revoked", as a boolean; the share id comes from the
        // command's target.
        require(data.keys().asSequence().toSet() == setOf("revoked"))
        NativeBoardShareReceipt(
            shareId = requireNotNull(command.target).id,
            revoked = data.get("revoked") as Boolean)
    } else {
        require(data.keys().asSequence().toSet() ==
                setOf("shareId", "email", "permission", "delivery", "active"))
        // This is the id of the share the server reports creating for this command's request.
        val shareId = teamItemSegment(data.get("shareId") as String)
        val email = data.get("email") as String
        val permission = data.get("permission") as String
        val delivery = data.get("delivery") as String
        val active = data.get("active") as Boolean
        // The id must be new to the frozen snapshot. Email and permission must echo the request.
        // active must be true exactly when delivery is "sent", so "dry_run" with active=true is
        // rejected.
        require(command.source.shares.orEmpty().none { it.id == shareId } &&
                email == requireNotNull(request.payload).get("email") &&
                permission == requireNotNull(request.payload).get("permission") &&
                delivery in setOf(
                    "sent", "dry_run", "disposable", "suppressed",
                    "rate_limited", "not_configured") &&
                active == (delivery == "sent"))
        NativeBoardShareReceipt(shareId, email, permission, delivery, active)
    }
} catch (_: Throwable) { null }

/**
 * Compares instants rather than text, so two spellings of one moment match. Two nulls are equal; a
 * null and a value are not.
 */
private fun sameShareDate(a: String?, b: String?) =
    a?.let(Instant::parse) == b?.let(Instant::parse)

/**
 * Decides whether a fresh snapshot reflects a write's outcome.
 */
fun satisfiesNativeBoardShareRead(
    need: NativeBoardShareReadNeed,
    actual: NativeBoardShareSnapshot
): Boolean {
    if (!matchesNativeBoardShareSource(need.command, actual)) return false
    // Without a receipt, matching ids are enough.
    val receipt = need.receipt ?: return true
    if (!nativeBoardShareAuthority(need.command, actual)) return false
    val shareId = receipt.shareId
    val share = actual.shares.orEmpty().singleOrNull { it.id == shareId }
    // A created share must show the receipt's email and permission and have an expiry. When
    // delivery was not "sent" it must also be revoked, matching the message shown for that case.
    if (need.command.action == "create") {
        return share != null && share.email == receipt.email &&
            share.permission == receipt.permission &&
            share.expiresAt != null &&
            (receipt.active == true || share.revokedAt != null)
    }
    // A confirmed revocation leaves the share listed with its original email, permission and
    // expiry and a revokedAt value.
    if (receipt.revoked == true) {
        val expected = requireNotNull(need.command.target)
        return share != null && share.email == expected.email &&
            share.permission == expected.permission &&
            sameShareDate(share.expiresAt, expected.expiresAt) &&
            share.revokedAt != null
    }
    // revoked=false is satisfied only when no share with that id remains; a null revoked never
    // satisfies.
    return receipt.revoked == false && share == null
}

// A review is current only while it equals the actual review, is mounted and
// visible, and its generation and access are unchanged.
fun currentNativeBoardShareReview(
    token: NativeBoardShareReview?,
    actual: NativeBoardShareReview?,
    mounted: Boolean,
    visible: Boolean,
    generation: Long,
    access: Long
) = token != null && token == actual && mounted && visible &&
    token.generation == generation && token.access == access

/**
 * Returns null without calling send when the actual snapshot lacks authority. Otherwise
 * dispatchNativeBoardWrite receives the workspace and actor ids from the command's frozen
 * snapshot, not from actual.
 */
fun <T> dispatchNativeBoardShareWrite(
    profile: ApiResponse,
    command: NativeBoardShareCommand,
    actual: NativeBoardShareSnapshot,
    current: () -> Boolean,
    send: () -> T
): T? {
    if (!nativeBoardShareAuthority(command, actual)) return null
    return dispatchNativeBoardWrite(profile, command.source.source.workspaceId,
        command.source.source.actorId, current, send)
}

/**
 * revoked is tested first because only revoke receipts set it; create receipts fall through to the
 * active and delivery cases.
 */
fun nativeBoardShareReceiptMessage(receipt: NativeBoardShareReceipt) = when {
    receipt.revoked != null ->
        if (receipt.revoked) "Revocation acknowledged. Read the actual original share state before another change."
        else "The server returned revoked=false: no matching share was found at execution. This does not confirm revocation; read the actual source."
    receipt.active == true ->
        "The mail driver accepted sending the invitation. Inbox delivery is not guaranteed; read actual expiry and revocation before another change."
    else -> "Invitation result: ${receipt.delivery}. The newly created share was revoked rather than left active. Read its actual state before another change."
}
