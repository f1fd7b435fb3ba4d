/*
 * Checks attachment ids and server responses for native board items, builds attachment request
 * paths, and decides whether held tokens are still current. Response parsers run inside
 * runCatching, so any failed require, cast or JSON lookup yields null rather than an exception. A
 * delete is captured from a snapshot whose collections are copied, and the request is built from
 * that captured command. Predicates compare held review tokens, save tickets, read needs and
 * cookies against live state. The dispatcher sends only when both checks pass at send time.
 */
package ch.forwardslash.android.data

import java.text.Normalizer
import java.time.Instant

import org.json.JSONObject

/**
 * 25 × 1024 × 1024 = 26,214,400 bytes.
 */
const val NATIVE_BOARD_ATTACHMENT_MAX_BYTES = 25L * 1024L * 1024L

// Accepts only 1..200 characters of ASCII letters, digits, '_' and '-'.
fun nativeBoardAttachmentId(value: String): String {
    // A failing check throws IllegalArgumentException, which the runCatching parsers turn into
    // null. The value is returned unchanged so callers can validate it inline.
    require(
        value.length in 1..200 &&
            value.all { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it == '_' || it == '-' }
    )
    return value
}

fun nativeBoardAttachmentAuthority(
    response: ApiResponse,
    workspaceId: String,
    expectedActor: String? = null,
): NativeBoardAttachmentAuthority? = runCatching {
    nativeBoardAttachmentId(workspaceId)
    require(response.status == 200)
    require(response.body?.opt("ok") == true)
    val data = response.body.getJSONObject("data")
    // The reported current tenant must equal the requested workspace exactly, so a response for
    // another workspace is rejected.
    require(data.opt("currentTenantId") == workspaceId)
    val actorId = nativeBoardAttachmentId(data.getJSONObject("user").get("id") as String)
    require(expectedActor == null || actorId == expectedActor)
    val active = data.getJSONArray("memberships").let { array ->
        (0 until array.length()).map { array.getJSONObject(it) }
    }.filter { membership -> membership.opt("tenantId") == workspaceId }
    // single() throws when no membership, or more than one, matches the workspace, so duplicate or
    // missing memberships yield null.
    val membership = active.single()
    require(membership.opt("active") == true)
    val role = membership.get("role") as String
    require(role in setOf("member", "admin", "owner"))
    val support = data.opt("supportSession")
    // A missing or JSON-null support session counts as inactive. An object must carry a boolean
    // active flag, and any other shape throws, which yields null.
    val supportActive = when {
        support == null || support == JSONObject.NULL -> false
        support is JSONObject -> support.get("active") as Boolean
        else -> error("Unconfirmed support status")
    }
    NativeBoardAttachmentAuthority(actorId, workspaceId, role, supportActive)
}.getOrNull()

fun nativeBoardAttachmentRegisterPath(publicId: String, seq: Int): String {
    // For example, publicId "abc" and seq 3 give "/api/l/abc/items/3/attachments". Zero or a
    // negative seq throws.
    require(seq > 0)
    return "/api/l/${nativeBoardAttachmentId(publicId)}/items/$seq/attachments"
}

fun nativeBoardAttachmentPath(id: String): String =
    "/api/attachments/${nativeBoardAttachmentId(id)}"

// A failed or malformed response, or a list with duplicate ids, yields null.
fun parseNativeBoardAttachments(response: ApiResponse): List<NativeBoardAttachment>? = runCatching {
    require(response.status == 200)
    require(response.body?.opt("ok") == true)
    val array = response.body.getJSONObject("data").getJSONArray("attachments")
    val files = (0 until array.length()).map { index ->
        val item = array.getJSONObject(index)
        val id = nativeBoardAttachmentId(item.get("id") as String)
        val size = item.get("size")
        // The size must be a finite, whole JSON number from 0 to 2^53−1, the largest integer a
        // double holds exactly. For example, 12.5 fails because toLong gives 12 and 12.0 differs
        // from 12.5.
        require(
            size is Number &&
                size.toDouble().isFinite() &&
                size.toDouble() in 0.0..9_007_199_254_740_991.0 &&
                size.toDouble() == size.toLong().toDouble()
        )
        val filename = item.get("filename") as String
        val contentType = item.get("contentType") as String
        require(filename.isNotBlank() && filename.length <= 4096 &&
            contentType.isNotBlank() && contentType.length <= 255)
        // The download url must be exactly "/api/attachments/<id>/download" for this item's own
        // id.
        require(item.opt("url") == "${nativeBoardAttachmentPath(id)}/download")
        val createdAt = item.get("createdAt") as String
        // Parsing only checks that the timestamp is an ISO-8601 instant. The original string is
        // what gets stored.
        Instant.parse(createdAt)
        NativeBoardAttachment(id, filename, contentType, size.toLong(), createdAt)
    }
    // One repeated id rejects the whole list, not just the duplicate entry.
    require(files.map { it.id }.distinct().size == files.size)
    files
}.getOrNull()

fun originalNativeBoardAttachments(
    before: NativeBoardAttachmentsSnapshot,
    after: NativeBoardAttachmentsSnapshot,
): Boolean = originalNativeBoardConversation(before.source, after.source)

/**
 * The file lists are compared sorted by id, so order does not matter. Because after.files must be
 * non-null, two unknown lists never count as the same.
 */
fun sameNativeBoardAttachments(
    before: NativeBoardAttachmentsSnapshot,
    after: NativeBoardAttachmentsSnapshot,
): Boolean = originalNativeBoardAttachments(before, after) && before.source == after.source &&
    before.files?.sortedBy { it.id } == after.files?.sortedBy { it.id } && after.files != null

/**
 * singleOrNull gives null when zero or several entries share the id. The file is therefore present
 * only when exactly one entry has that id and it equals the file by value.
 */
fun nativeBoardAttachmentPresent(
    snapshot: NativeBoardAttachmentsSnapshot,
    file: NativeBoardAttachment,
): Boolean = snapshot.files?.singleOrNull { it.id == file.id } == file

// The captured command holds copies of all mutable reference collections.
fun captureNativeBoardAttachmentDelete(
    snapshot: NativeBoardAttachmentsSnapshot,
    file: NativeBoardAttachment,
): NativeBoardAttachmentDelete {
    // Deleting needs a writable board, a selected item and the file present exactly once in the
    // snapshot.
    val board = snapshot.source.board
    require(
        board != null && board.canWrite && snapshot.source.item != null &&
            nativeBoardAttachmentPresent(snapshot, file)
    )
    val captured = NativeBoardAttachmentDelete(
        freezeNativeBoardAttachments(snapshot),
        file.copy(),
    )
    // The request is built once here only to run its checks, so an invalid command throws before
    // it is returned.
    nativeBoardAttachmentDeleteRequest(captured)
    return captured
}

fun freezeNativeBoardAttachments(
    snapshot: NativeBoardAttachmentsSnapshot,
): NativeBoardAttachmentsSnapshot {
    // Freezing requires a loaded board. toList creates new lists, so later changes to the live
    // collections cannot alter the captured snapshot.
    val board = requireNotNull(snapshot.source.board)
    return snapshot.copy(
        source = snapshot.source.copy(
            board = board.copy(
                statuses = board.statuses.toList(),
                items = board.items.map { item ->
                    item.copy(
                        tags = item.tags.toList(),
                        anonymousAssignees = item.anonymousAssignees.toList(),
                        assignees = item.assignees.toList(),
                        invitedAssignees = item.invitedAssignees.toList(),
                        watchers = item.watchers.toList(),
                    )
                },
            ),
        ),
        files = snapshot.files?.toList(),
    )
}

// DELETE has no body; the selected attachment identifier is an exact path segment.
fun nativeBoardAttachmentDeleteRequest(command: NativeBoardAttachmentDelete): PageRequest {
    // Each id is validated and any failure throws, so no request is built from a malformed
    // identifier.
    nativeBoardAttachmentId(command.source.source.workspaceId)
    nativeBoardAttachmentId(command.source.source.actorId)
    nativeBoardAttachmentId(command.source.source.boardId)
    nativeBoardAttachmentId(requireNotNull(command.source.source.board).publicId)
    // The same conditions as at capture are checked again against the captured snapshot.
    require(
        command.source.source.board?.canWrite == true &&
            command.source.source.item != null &&
            nativeBoardAttachmentPresent(command.source, command.file)
    )
    return PageRequest(
        method = "DELETE",
        path = nativeBoardAttachmentPath(command.file.id),
        payload = null,
    )
}

// Only an exact `{ deleted: true }` receipt counts. Any other shape is
// treated as an ambiguous mutation result.
fun parseNativeBoardAttachmentDeleteReceipt(response: ApiResponse): Boolean =
    if (response.status != 200 || response.body?.opt("ok") != true) false
    else {
        // A missing or non-object data field counts as no receipt.
        val data = response.body.optJSONObject("data") ?: return false
        // For example, {deleted: true, id: "x"} gives false because of the extra key, and
        // {deleted: false} also gives false.
        data.keys().asSequence().toSet() == setOf("deleted") && data.opt("deleted") == true
    }

/**
 * Before acknowledgement, a matching conversation is enough. After it, the file list must also be
 * known and lack the deleted id; a null list makes `== false` fail.
 */
fun satisfiesNativeBoardAttachmentRead(
    need: NativeBoardAttachmentReadNeed,
    actual: NativeBoardAttachmentsSnapshot,
): Boolean = matchesNativeBoardConversation(need.command.source.source, actual.source) &&
    (!need.acknowledged || (originalNativeBoardAttachments(need.command.source, actual) &&
        actual.files?.any { it.id == need.command.file.id } == false))

// A review token is current only as the live token for a mounted, visible
// presentation with unchanged generation and access.
fun currentNativeBoardAttachmentReview(
    token: NativeBoardAttachmentReview?,
    actual: NativeBoardAttachmentReview?,
    presentation: String,
    mounted: Boolean,
    visible: Boolean,
    generation: Long,
    access: Long,
): Boolean = token != null && token == actual && token.presentation == presentation &&
    mounted && visible && token.generation == generation && token.access == access

// A save ticket is current only as the live ticket for this presentation while
// its source is unchanged and its file is still present.
fun currentNativeBoardAttachmentSave(
    ticket: NativeBoardAttachmentSave?,
    current: NativeBoardAttachmentSave?,
    presentation: String,
    actual: NativeBoardAttachmentsSnapshot,
): Boolean = ticket != null && ticket == current && ticket.presentation == presentation &&
    originalNativeBoardAttachments(ticket.snapshot, actual) &&
    nativeBoardAttachmentPresent(actual, ticket.file)

/**
 * Unlike the review check, visibility and generation are not compared, only the mounted state and
 * the access counter.
 */
fun currentNativeBoardAttachmentChooser(
    ticket: NativeBoardAttachmentSave?,
    current: NativeBoardAttachmentSave?,
    presentation: String,
    mounted: Boolean,
    access: Long,
): Boolean = ticket != null && ticket == current && ticket.presentation == presentation &&
    mounted && ticket.access == access

/**
 * Completion counts only while the caller's current flag holds and the ticket is still the live
 * one.
 */
fun currentNativeBoardAttachmentSaveCompletion(
    ticket: NativeBoardAttachmentSave,
    currentTicket: NativeBoardAttachmentSave?,
    current: Boolean,
): Boolean = current && ticket == currentTicket

fun nativeBoardAttachmentSaveName(filename: String): String {
    // Backslashes are treated as separators, so "C:\dir\a<b>.txt" becomes "a<b>.txt" and then
    // "a_b_.txt".
    val path = filename.replace('\\', '/').substringAfterLast('/')
    // NFKC normalisation comes first, so compatibility characters are folded before the character
    // filter runs. The result is then cut to 180 characters.
    val normalized = Normalizer.normalize(path, Normalizer.Form.NFKC)
        .replace(Regex("[\\x00-\\x1f\\x7f]"), "")
        .replace(Regex("[^\\p{L}\\p{N}_.()\\- ]"), "_")
        .replace(Regex(" +"), " ").trim().take(180)
    // An empty result, or one equal to "." or "..", falls back to "attachment".
    return normalized.takeIf { it.isNotEmpty() && it != "." && it != ".." } ?: "attachment"
}

// Both predicates are checked right before sending; otherwise the withheld
// result is returned.
fun <T> dispatchNativeBoardAttachmentHttp(
    current: () -> Boolean,
    onWillSend: () -> Boolean,
    send: () -> T,
    withheld: () -> T,
): T = if (current() && onWillSend()) send() else withheld()

// The session stays current only while its cookie is valid and unchanged.
fun nativeBoardAttachmentSessionCurrent(
    originalCookie: String?,
    currentCookie: String?,
    current: Boolean,
): Boolean = current && nativeBoardCsvCookie(originalCookie) != null &&
    originalCookie == currentCookie
