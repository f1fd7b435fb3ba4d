/*
 * Validates privacy requests (export or erasure) for a contact and carries them from capture to
 * confirmation. It parses the caller's workspace role and the contact's request history from API
 * responses, then builds a command from a snapshot. It turns the command into a POST request,
 * parses the server's receipt, and checks whether a later snapshot shows the outcome. The request
 * builder runs both at capture and before a receipt is accepted, so a command it rejects never
 * yields a request or a receipt. Parsers return null on any failed check because their bodies run
 * inside runCatching.
 */
package ch.forwardslash.android.data

import java.time.Instant
import java.util.UUID
import org.json.JSONObject

data class NativePrivacyRequest(
    val id: String,
    val type: String,
    val status: String,
    val reason: String?,
    val createdAt: String,
    val completedAt: String?,
)

data class NativePrivacySnapshot(
    val contact: NativeContactChannelSnapshot,
    val role: String,
    val history: List<NativePrivacyRequest>,
)

data class NativePrivacyCommand(
    val source: NativePrivacySnapshot,
    val action: String,
    val payload: String?,
    val attempt: String = UUID.randomUUID().toString(),
)

data class NativePrivacyReceipt(
    val requestId: String,
    val status: String?,
    val replayed: Boolean?,
)

// Validates the id as a path segment but returns it unchanged.
private fun privacyId(value: String): String {
    /**
     * Both this length check and the segment check throw on failure, which the runCatching callers
     * turn into null.
     */
    require(value.length <= 200)
    teamItemSegment(value)
    return value
}

private fun privacyNullable(obj: JSONObject, name: String): String? {
    // The key must be present: an explicit JSON null gives null, and any non-string value throws
    // on the cast.
    require(obj.has(name))
    if (obj.isNull(name)) return null
    return obj.get(name) as String
}

private fun privacyDate(value: String): String {
    // The parsed Instant is discarded; only the throw on malformed text matters, and the original
    // string is kept.
    Instant.parse(value)
    return value
}

fun nativePrivacyRole(
    response: ApiResponse,
    workspaceId: String,
    originalActor: String? = null,
): Pair<String, String>? = runCatching {
    val actorId = requireNotNull(savedViewMemberId(response, workspaceId))
    require(originalActor == null || actorId == originalActor)
    val data = response.body!!.getJSONObject("data")
    // single throws unless exactly one workspace option has this id.
    val option = parseWorkspaceContext(data).options.single { it.id == workspaceId }
    require(option.role in setOf("member", "admin", "owner"))
    actorId to option.role
}.getOrNull()

fun parseNativePrivacyHistory(response: ApiResponse): List<NativePrivacyRequest>? = runCatching {
    // opt("ok") must be the boolean true; a string "true" fails.
    require(response.isSuccess && response.body?.opt("ok") == true)
    val requests = response.body!!.getJSONObject("data").getJSONArray("requests")
    require(requests.length() <= 50)
    val parsed = (0 until requests.length()).map { index ->
        val item = requests.getJSONObject(index)
        val type = item["type"] as String
        val status = item["status"] as String
        require(type in setOf("export", "erasure") && status in setOf("requested", "processing", "done", "failed"))
        NativePrivacyRequest(
            privacyId(item["id"] as String),
            type,
            status,
            privacyNullable(item, "reason"),
            privacyDate(item["createdAt"] as String),
            privacyNullable(item, "completedAt")?.let(::privacyDate),
        )
    }
    // Any duplicate id rejects the whole list, not just the repeated entry.
    require(parsed.map { it.id }.distinct().size == parsed.size)
    parsed
}.getOrNull()

fun captureNativePrivacy(
    source: NativePrivacySnapshot,
    action: String,
    reason: String = "",
    confirmation: String = "",
): NativePrivacyCommand {
    // Any member may export, but erasure needs admin or owner, a reason of 3 to 1000 characters
    // and a confirmation of 3 to 320 characters after trimming.
    require(source.contact.exists && source.role in setOf("member", "admin", "owner"))
    val payload = when (action) {
        "export" -> null
        "erasure" -> {
            require(source.role in setOf("admin", "owner"))
            val trimmedReason = reason.trim()
            val trimmedEmail = confirmation.trim()
            require(trimmedReason.length in 3..1_000 && trimmedEmail.length in 3..320)
            require(source.contact.emails.any { it.value.trim().equals(trimmedEmail, true) }) {
                "Type one of the contact's current email addresses."
            }
            // Trimmed values are stored, because nativePrivacyRequest rejects values that differ
            // from their trimmed form.
            JSONObject().put("reason", trimmedReason).put("confirmEmail", trimmedEmail).toString()
        }
        else -> error("Choose export or erasure.")
    }
    // toList makes new lists, so the command keeps the contact's emails, phones and history as
    // they were at capture.
    val sourceCopy = source.copy(
        contact = source.contact.copy(emails = source.contact.emails.toList(), phones = source.contact.phones.toList()),
        history = source.history.toList(),
    )
    // Building the request here makes capture throw on anything the request builder would reject.
    return NativePrivacyCommand(sourceCopy, action, payload).also { nativePrivacyRequest(it) }
}

fun nativePrivacyRequest(command: NativePrivacyCommand): PageRequest {
    privacyId(command.source.contact.workspaceId)
    privacyId(command.source.contact.actorId)
    privacyId(command.source.contact.contactId)
    privacyId(command.attempt)
    require(command.source.contact.exists && command.source.role in setOf("member", "admin", "owner"))
    val body = command.payload?.let(::JSONObject)
    when (command.action) {
        "export" -> require(body == null)
        "erasure" -> {
            require(command.source.role in setOf("admin", "owner") && body != null)
            // Extra or missing keys are rejected, so the body holds exactly the reason and the
            // confirmation email.
            require(body.keys().asSequence().toSet() == setOf("reason", "confirmEmail"))
            val reason = body["reason"] as String
            val email = body["confirmEmail"] as String
            require(reason == reason.trim() && reason.length in 3..1_000)
            require(email == email.trim() && email.length in 3..320)
            require(command.source.contact.emails.any { it.value.trim().equals(email, true) })
        }
        else -> error("Unsupported privacy action.")
    }
    // The action name becomes the last path segment, for example /dsar/erasure.
    return PageRequest(
        "POST",
        "/api/contacts/${teamItemSegment(command.source.contact.contactId)}/dsar/${command.action}",
        body,
    )
}

/**
 * Compares identity only; emails, phones, history and role are ignored.
 */
fun matchesNativePrivacySource(command: NativePrivacyCommand, actual: NativePrivacySnapshot): Boolean {
    val source = command.source.contact
    val current = actual.contact
    return current.workspaceId == source.workspaceId &&
        current.actorId == source.actorId &&
        current.contactId == source.contactId
}

/**
 * Stricter than the identity match: the contact and history must be unchanged and the role must
 * still allow the action.
 */
fun sameNativePrivacySource(command: NativePrivacyCommand, actual: NativePrivacySnapshot): Boolean =
    matchesNativePrivacySource(command, actual) &&
        actual.contact == command.source.contact &&
        actual.history == command.source.history &&
        actual.role in (if (command.action == "erasure") setOf("admin", "owner") else setOf("member", "admin", "owner"))

fun parseNativePrivacyReceipt(response: ApiResponse, command: NativePrivacyCommand): NativePrivacyReceipt? = runCatching {
    nativePrivacyRequest(command)
    // Needs exactly status 200, while the history parser accepts any success.
    require(response.status == 200 && response.body?.opt("ok") == true)
    val data = response.body!!.getJSONObject("data")
    val requestId = privacyId(data["requestId"] as String)
    if (command.action == "export") {
        val status = data["status"] as String
        // An export receipt never reports failed, and its data holds exactly these two keys.
        require(data.keys().asSequence().toSet() == setOf("requestId", "status") && status in setOf("requested", "processing", "done"))
        NativePrivacyReceipt(requestId, status, null)
    } else {
        require(data.keys().asSequence().toSet() == setOf("requestId", "replayed"))
        NativePrivacyReceipt(requestId, null, data["replayed"] as Boolean)
    }
}.getOrNull()

fun satisfiesNativePrivacyRead(need: NativePrivacyReadNeed, actual: NativePrivacySnapshot): Boolean {
    if (!matchesNativePrivacySource(need.command, actual)) return false
    // Without a receipt, any snapshot of the same workspace, actor and contact is enough.
    val receipt = need.receipt ?: return true
    // The history must hold exactly one entry with the receipt's id and the command's action as
    // its type.
    val item = actual.history.singleOrNull { it.id == receipt.requestId && it.type == need.command.action } ?: return false
    // For example, an export receipt reading processing is satisfied once the entry appears in any
    // state, but one reading done needs the entry done with completedAt set; erasure also needs
    // the contact to no longer exist.
    return when (need.command.action) {
        "export" -> receipt.status != "done" || (item.status == "done" && item.completedAt != null)
        "erasure" -> item.status == "done" && item.completedAt != null && !actual.contact.exists
        else -> false
    }
}

fun currentNativePrivacyReview(
    token: NativePrivacyReview?,
    actual: NativePrivacyReview?,
    visible: Boolean,
    generation: Long,
    access: Long,
): Boolean = token != null && token == actual && visible && token.generation == generation && token.access == access
