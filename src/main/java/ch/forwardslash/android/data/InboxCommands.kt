/*
 * Reads inbox API responses and stored commands into typed results, and builds the JSON payloads
 * for thread assignment and link changes. Most parsers run strict checks inside runCatching, so
 * any missing, mistyped or out-of-range field gives null or false, never a partial result. The
 * payload builders apply the same id rule the parsers use: non-blank and at most 300 characters.
 * inboxThreadReceiptMatches then checks a parsed thread summary against a stored command's payload
 * to confirm the change took effect.
 */
package ch.forwardslash.android.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * A failed response, missing data, or a status or dryRun of the wrong type all give Unverified
 * before emailId is considered.
 */
fun parseEmailReplyReceipt(response: ApiResponse): EmailReplyReceipt {
    if (!response.isSuccess) return EmailReplyReceipt.Unverified
    val data = response.body?.optJSONObject("data") ?: return EmailReplyReceipt.Unverified
    val status = data.opt("status") as? String ?: return EmailReplyReceipt.Unverified
    val dryRun = data.opt("dryRun") as? Boolean ?: return EmailReplyReceipt.Unverified
    val emailId = (data.opt("emailId") as? String)
        ?.takeIf { it.isNotBlank() && it.length <= 300 }
    // Blocked needs the emailId key present with an explicit JSON null. For example,
    // {"status":"blocked","dryRun":false,"emailId":null} is Blocked, but the same object without
    // emailId is Unverified.
    if (status == "blocked" && data.has("emailId") && data.isNull("emailId")) {
        return EmailReplyReceipt.Blocked
    }
    // Recorded needs both an accepted status and a usable emailId, so
    // {"status":"queued","dryRun":true,"emailId":""} is Unverified.
    return if (status in setOf("queued", "scheduled", "deferred", "duplicate") && emailId != null) {
        EmailReplyReceipt.Recorded(emailId, status, dryRun)
    } else EmailReplyReceipt.Unverified
}

/**
 * dryRun is checked before status, so a dry-run "duplicate" still reports a simulation.
 */
fun emailReplyStatus(receipt: EmailReplyReceipt.Recorded): String = when {
    receipt.dryRun -> "Reply command recorded as a simulation. No live email will be delivered."
    receipt.status == "duplicate" -> "An existing reply command was found. Check its delivery in the conversation."
    receipt.status == "scheduled" -> "Reply scheduled. Delivery is still pending."
    receipt.status == "deferred" -> "Reply recorded and waiting for sending capacity."
    else -> "Reply queued. Delivery is still pending."
}

/**
 * A Blocked receipt is always retained. Otherwise the decision is passed on, and only a Recorded
 * receipt counts as acknowledged.
 */
fun retainEmailReply(
    response: ApiResponse,
    receipt: EmailReplyReceipt,
    recovering: Boolean = false,
): Boolean = receipt is EmailReplyReceipt.Blocked ||
    retainTargetCommand(
        status = response.status,
        code = response.errorCode,
        validReceipt = receipt is EmailReplyReceipt.Recorded,
        recovering = recovering,
    )

/**
 * Any thrown check makes the whole summary null. The assignee key must exist: null means
 * unassigned, while a blank or non-string value rejects the summary.
 */
fun parseInboxThreadSummary(data: JSONObject?): InboxThreadSummary? = runCatching {
    requireNotNull(data)
    val threadId = (data.opt("thread") as? String)
        ?.takeIf { it.isNotBlank() && it.length <= 300 }
    checkNotNull(threadId) { "thread" }
    require(data.has("assignee_user_id"))
    val assigneeId = if (data.isNull("assignee_user_id")) {
        null
    } else {
        (data.opt("assignee_user_id") as? String)
            ?.takeIf { it.isNotBlank() && it.length <= 300 }
            ?: error("assignee")
    }
    val links = data.getJSONArray("links")
    val parsedLinks = (0 until links.length()).map { index ->
        val link = links.getJSONObject(index)
        val type = link.getString("type")
        // Only the three link types the payload builder accepts are allowed, so a summary can be
        // compared with any command built here.
        require(type in setOf("company", "contact", "opportunity"))
        val id = link.getString("id")
        require(id.isNotBlank() && id.length <= 300)
        InboxThreadLink(type, id)
    }
    // Two equal links anywhere in the array reject the whole summary.
    require(parsedLinks.distinct().size == parsedLinks.size)
    InboxThreadSummary(threadId, parsedLinks, assigneeId)
}.getOrNull()

/**
 * currentUserId must be a non-blank string even though it is not returned. Assignee ids must be
 * unique.
 */
fun parseInboxAssignees(response: ApiResponse): List<InboxAssignee>? = runCatching {
    require(response.isSuccess)
    val data = requireNotNull(response.body?.optJSONObject("data"))
    requireNotNull(data.opt("currentUserId") as? String).also {
        require(it.isNotBlank())
    }
    val items = data.getJSONArray("items")
    val assignees = (0 until items.length()).map { index ->
        val item = items.getJSONObject(index)
        val id = item.getString("id")
        require(id.isNotBlank() && id.length <= 300)
        val email = item.getString("email")
        require(email.isNotBlank())
        // A null, blank or non-string name falls back to the email address.
        val name = if (item.isNull("name")) {
            email
        } else {
            (item.opt("name") as? String)?.takeIf { it.isNotBlank() } ?: email
        }
        InboxAssignee(id, name, email)
    }
    require(assignees.map { it.id }.distinct().size == assignees.size)
    assignees
}.getOrNull()

fun inboxAssignmentPayload(assigneeId: String?): JSONObject {
    require(assigneeId == null || (assigneeId.isNotBlank() && assigneeId.length <= 300))
    // JSONObject.NULL keeps the key with an explicit null, because put with a Kotlin null would
    // remove the key. The parser and receipt check read that explicit null as unassigned.
    return JSONObject().put("assignee_user_id", assigneeId ?: JSONObject.NULL)
}

fun inboxLinkPayload(link: InboxThreadLink, remove: Boolean): JSONObject {
    require(link.type in setOf("company", "contact", "opportunity"))
    require(link.id.isNotBlank() && link.id.length <= 300)
    val target = JSONObject().put("type", link.type).put("id", link.id)
    // Produces {"link":{"add":[{"type":…,"id":…}]}}, or "remove" in place of "add", with one
    // target per call.
    return JSONObject().put(
        "link",
        JSONObject().put(if (remove) "remove" else "add", JSONArray().put(target)),
    )
}

/**
 * Gives false for a null summary, a thread mismatch, unparsable payload JSON or any failed check.
 */
fun inboxThreadReceiptMatches(summary: InboxThreadSummary?, command: InboxThreadCommand): Boolean =
    runCatching {
        requireNotNull(summary)
        require(summary.threadId == command.threadId)
        val payload = JSONObject(command.payload)
        // An assignment is verified only if the payload set one. A payload with no assignee key
        // leaves the summary's assignee unchecked.
        if (payload.has("assignee_user_id")) {
            val expected = if (payload.isNull("assignee_user_id")) {
                null
            } else {
                payload.getString("assignee_user_id")
            }
            require(summary.assigneeId == expected)
        }
        payload.optJSONObject("link")?.also { mutation ->
            for (operation in listOf("add", "remove")) {
                val targets = mutation.optJSONArray(operation) ?: continue
                for (index in 0 until targets.length()) {
                    val target = targets.getJSONObject(index)
                    val link = InboxThreadLink(
                        target.getString("type"),
                        target.getString("id"),
                    )
                    // Each "add" target must now appear in the summary's links, and each "remove"
                    // target must be absent. For example, removing contact c1 fails while c1 is
                    // still linked.
                    require(summary.links.contains(link) == (operation == "add"))
                }
            }
        }
        true
    }.getOrDefault(false)

fun parseInboxEmailAttachments(response: ApiResponse): InboxEmailAttachments? = runCatching {
    require(response.isSuccess)
    val data = requireNotNull(response.body?.optJSONObject("data"))
    // totalBytes is required, but an item's size may be null.
    val totalBytes = checkNotNull(data.inboxNonnegativeLong("totalBytes")) { "size" }
    val items = data.getJSONArray("items")
    val attachments = (0 until items.length()).map { index ->
        val item = items.getJSONObject(index)
        val id = item.getString("attachmentId")
        require(id.isNotBlank() && id.length <= 300)
        val name = item.getString("name")
        require(name.isNotBlank())
        // These keys must exist even when their values are null, so an omitted key differs from an
        // explicit null.
        require(item.has("size") && item.has("contentType") && item.has("ineligibility"))
        val size = if (item.isNull("size")) null else {
            checkNotNull(item.inboxNonnegativeLong("size")) { "size" }
        }
        val contentType = if (item.isNull("contentType")) null else {
            checkNotNull(item.opt("contentType") as? String) { "mime" }
        }
        val scanState = item.getString("scanState")
        require(scanState in setOf("pending", "clean", "failed"))
        val ineligibility = if (item.isNull("ineligibility")) null else {
            checkNotNull(item.opt("ineligibility") as? String) { "reason" }
        }
        require(ineligibility == null || ineligibility in setOf(
            "foreign_tenant",
            "deleted",
            "scan_pending",
            "scan_failed",
            "no_checksum",
        ))
        InboxEmailAttachment(id, name, size, contentType, scanState, ineligibility)
    }
    require(attachments.map { it.id }.distinct().size == attachments.size)
    // Unknown sizes count as zero. For example, sizes 100, null and 50 pass only with totalBytes
    // 150.
    require(attachments.sumOf { it.size ?: 0L } == totalBytes)
    InboxEmailAttachments(attachments, totalBytes)
}.getOrNull()

// Accepts only whole, non-negative numbers within the exactly representable integer range of a double.
private fun JSONObject.inboxNonnegativeLong(name: String): Long? {
    val number = opt(name) as? Number ?: return null
    val value = number.toDouble()
    // The remainder test rejects fractions such as 2.5, and NaN, infinities and negatives are
    // refused before conversion.
    if (!value.isFinite() || value < 0 || value > 9_007_199_254_740_991.0 || value % 1 != 0.0) {
        return null
    }
    return value.toLong()
}

fun parseInboxTriageCommand(value: String?): InboxTriageCommand? = runCatching {
    val command = JSONObject(requireNotNull(value))
    val type = command.getString("type")
    val itemId = command.getString("itemId")
    // The result is discarded, so this call matters only if it throws for an unusable type or
    // itemId.
    inboxItemPath(type, itemId)
    val targetStatus = command.getString("status")
    require(targetStatus in setOf("read", "done", "inbox", "future"))
    val targetDeferTomorrow = command.getBoolean("deferTomorrow")
    // Status "future" must come with deferTomorrow true, and every other status with false. For
    // example, "done" with deferTomorrow true is rejected.
    require((targetStatus == "future") == targetDeferTomorrow)
    val key = command.getString("key")
    require(key.isNotBlank())
    InboxTriageCommand(
        queueId = command.getString("queueId"),
        type = type,
        itemId = itemId,
        status = targetStatus,
        deferTomorrow = targetDeferTomorrow,
        key = key,
        closeSelection = command.getBoolean("closeSelection"),
    )
}.getOrNull()

fun inboxTriageConfirmed(response: ApiResponse): Boolean =
    response.isSuccess && response.body?.optJSONObject("data")?.opt("updated") == true
