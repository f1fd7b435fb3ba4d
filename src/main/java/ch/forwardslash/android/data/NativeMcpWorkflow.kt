/*
 * Turns MCP contact email and phone tool calls into native contact-channel commands and checks the
 * tool's reply against them. captureNativeMcpChannel checks the raw arguments against a snapshot
 * of the contact and normalizes them into a NativeMcpChannelCommand.
 * validateNativeMcpChannelMapping then proves that the mapped native command can produce a
 * request. After the call, parseNativeMcpChannelReceipt captures the command again from its stored
 * inputs, requires it to equal the stored command, and then checks the structured result. Keyed
 * requests are deduplicated per workspace, and work runs inside a session scope that is finished
 * in every case.
 */
package ch.forwardslash.android.data

import ch.forwardslash.android.auth.SessionRequestScope
import org.json.JSONObject

val NATIVE_MCP_CHANNEL_TOOLS = setOf(
    "add_contact_email",
    "update_contact_email",
    "remove_contact_email",
    "add_contact_phone",
    "update_contact_phone",
    "remove_contact_phone",
)

/**
 * A null scope fails before action runs; finish sits in finally, so it runs even when action
 * throws.
 */
fun <T> withNativeMcpSessionScope(begin: () -> SessionRequestScope?, finish: (SessionRequestScope) -> Unit, action: (SessionRequestScope) -> T): T {
    val scope = begin() ?: throw NativeMcpFailure("MCP_SCOPE_CHANGED", "Wait for the active identity change.")
    try { return action(scope) } finally { finish(scope) }
}

fun nativeMcpStructured(result: JSONObject): JSONObject {
    val structured = result.optJSONObject("structuredContent")
    // An error counts when isError is exactly true or the structured content has an error key; the
    // code is kept only if it matches lowercase letters and underscores, so "not_found" stays and
    // "Not Found" becomes unknown_tool_error.
    val error = if (result.opt("isError") == true || structured?.has("error") == true) {
        structured?.optJSONObject("error")?.let {
            val raw = it.optString("code")
            raw.takeIf { code -> code.matches(Regex("[a-z_]{1,80}")) } ?: "unknown_tool_error"
        } ?: "unknown_tool_error"
    } else null
    return when {
        error != null -> throw NativeMcpFailure(error, "The MCP tool reported $error. No original outcome is inferred from this response.")
        // Reached only when no error was found, so an isError that is present but is not a
        // boolean, such as the string "true", is rejected as malformed.
        result.opt("isError") != null && result.opt("isError") != false -> throw IllegalArgumentException("The MCP result did not have a valid error flag.")
        structured == null -> throw IllegalArgumentException("The MCP result did not include a structured receipt.")
        else -> structured
    }
}

/**
 * An absent key gives null and a non-string value fails the cast; the value is trimmed before the
 * checks, so "  k " becomes "k".
 */
fun nativeMcpArgumentKey(arguments: JSONObject): String? {
    if (!arguments.has("idempotency_key")) return null
    return (arguments.get("idempotency_key") as String).trim().also {
        require(it.isNotEmpty() && it.length <= 200 && it.all { character -> !character.isISOControl() }) {
            "Use a supported MCP request key of 1 to 200 characters."
        }
    }
}

fun nativeMcpKeyedRequest(origin: String, identity: NativeMcpIdentity, tool: String, arguments: String): NativeKeyedRequest? {
    val key = nativeMcpArgumentKey(JSONObject(arguments)) ?: return null
    // The length prefix fixes where the workspace ends: workspace "ab" with key "c:d" gives
    // "2:ab:c:d", which no other workspace and key pair can produce.
    val dedupe = "${identity.workspaceId.length}:${identity.workspaceId}:$key"
    // Returns null for calls without a key, so only keyed calls are deduplicated; the body binds
    // actor, credential epoch and raw argument text.
    return NativeKeyedRequest(origin, "tools/call", tool, dedupe, JSONObject().put("actor", identity.actorId)
        .put("credentialEpoch", identity.credentialEpoch).put("arguments", arguments).toString().toByteArray(Charsets.UTF_8),
        "application/json; charset=utf-8")
}

/**
 * Both ids must be strings, pass teamItemSegment and equal the nested organization.id and user.id;
 * any mismatch or negative epoch throws.
 */
fun parseNativeMcpIdentity(data: JSONObject, epoch: Long): NativeMcpIdentity {
    val workspace = data.get("organizationId") as String
    val actor = data.get("userId") as String
    teamItemSegment(workspace)
    teamItemSegment(actor)
    require(epoch >= 0L)
    require(data.optJSONObject("organization")?.opt("id") == workspace)
    require(data.optJSONObject("user")?.opt("id") == actor)
    return NativeMcpIdentity(workspace, actor, epoch)
}

fun requireNativeMcpInteractiveActor(identity: NativeMcpIdentity, workspaceId: String, actorId: String) {
    if (identity.workspaceId != workspaceId || identity.actorId != actorId) {
        throw NativeMcpFailure("MCP_ACTOR_UNSUPPORTED", "Contact changes require the MCP key and the freshly verified interactive session to belong to the same workspace and user. This request was not sent.")
    }
}
fun captureNativeMcpChannel(identity: NativeMcpIdentity, tool: String, arguments: String, source: NativeContactChannelSnapshot): NativeMcpChannelCommand {
    require(tool in NATIVE_MCP_CHANNEL_TOOLS && source.exists)
    requireNativeMcpInteractiveActor(identity, source.workspaceId, source.actorId)
    val object0 = JSONObject(arguments)
    val key = nativeMcpArgumentKey(object0)
    // For "update_contact_phone" this gives kind phones, value field raw, target field phone_id
    // and action update.
    val kind = if (tool.endsWith("_email")) "emails" else "phones"
    val valueName = if (kind == "emails") "email" else "raw"
    val targetName = if (kind == "emails") "email_id" else "phone_id"
    val action = tool.substringBefore("_contact_")
    // Any argument key outside this set fails the check that follows.
    val allowed = setOf("contact_id", "idempotency_key") + when (action) {
        "add" -> setOf(valueName, "type", "is_primary")
        "update" -> setOf(targetName, valueName, "type", "is_primary")
        "remove" -> setOf(targetName, "replacement_id", "confirm")
        else -> error("Unsupported MCP contact tool.")
    }
    require(object0.keys().asSequence().all { it in allowed })
    require(object0.opt("contact_id") == source.contactId)
    // A target id must be a string that exists among the snapshot's entries of the same kind.
    val target = if (action == "add") null else object0.get(targetName).let { it as String }
        .also { id -> teamItemSegment(id); require(source.entries(kind).any { it.id == id }) }
    val replacement = if (!object0.has("replacement_id")) null else object0.get("replacement_id").let { it as String }
        .also { teamItemSegment(it) }
    val payload = if (action == "remove") null else JSONObject().apply {
        if (object0.has(valueName)) (object0.get(valueName) as String).let {
            require(it == it.trim() && it.isNotEmpty() && it.length <= if (kind == "emails") 320 else 80)
            require(kind != "emails" || it.matches(Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")))
            put(valueName, if (kind == "emails") it.lowercase() else it)
        }
        if (object0.has("type")) (object0.get("type") as String).let { require(it == it.trim() && it.length in 1..80); put("type", it) }
        if (object0.has("is_primary")) {
            require(object0.get("is_primary") == true) { "Choose a new primary instead of unsetting one." }
            put("isPrimary", true)
        }
        // Payload must be non-empty, and add must carry the value.
        require(length() > 0 && (action != "add" || has(valueName)))
    }
    // A remove goes through only with confirm set to boolean true.
    require(action != "remove" || object0.opt("confirm") == true)
    // An update carrying only is_primary maps to "primary"; adding a type makes it "edit".
    val nativeAction = if (action == "update" && payload?.length() == 1 && payload.opt("isPrimary") == true) "primary"
        else if (action == "update") "edit" else action
    // Fresh lists keep later changes to the caller's lists out of the captured snapshot.
    val snapshot = source.copy(emails = source.emails.toList(), phones = source.phones.toList())
    val nativeChannel = NativeContactChannelCommand(snapshot, kind, nativeAction, target, replacement, payload?.toString())
    validateNativeMcpChannelMapping(nativeChannel)
    return NativeMcpChannelCommand(identity, tool, object0.toString(), snapshot, nativeChannel, key)
}

/**
 * For add or edit with isPrimary, the request is built with isPrimary removed, and some field must
 * remain: edit {"type":"work","isPrimary":true} is checked as {"type":"work"}.
 */
fun validateNativeMcpChannelMapping(command: NativeContactChannelCommand) {
    val object0 = command.payload?.let(::JSONObject)
    if (object0?.has("isPrimary") == true && command.action in setOf("add", "edit")) {
        val move = JSONObject(object0.toString()).apply { remove("isPrimary"); require(length() > 0) }
        nativeContactChannelRequest(command.copy(payload = move.toString()))
        return
    }
    nativeContactChannelRequest(command)
}

fun sameNativeMcpChannelSource(command: NativeMcpChannelCommand, actual: NativeContactChannelSnapshot): Boolean {
    if (!matchesNativeContactChannelSource(command.channel, actual) || !actual.exists ||
        actual.name != command.source.name) return false
    // Sorting by id ignores order, but any added, removed or changed entry is a mismatch.
    val emails = actual.emails.sortedBy { it.id } == command.source.emails.sortedBy { it.id }
    val phones = actual.phones.sortedBy { it.id } == command.source.phones.sortedBy { it.id }
    return emails && phones
}
/**
 * Any failure, including a tool error, yields null through runCatching.
 */
fun parseNativeMcpChannelReceipt(result: JSONObject, command: NativeMcpChannelCommand): NativeMcpChannelReceipt? {
    return runCatching {
        val captured = captureNativeMcpChannel(command.identity, command.tool, command.arguments, command.source)
        // Only the attempt fields come from the stored command; everything else must be reproduced
        // exactly from the stored inputs.
        val derived = captured.copy(channel = captured.channel.copy(attempt = command.channel.attempt), attempt = command.attempt)
        require(derived == command)
        // Copying keeps the put below from changing the caller's result.
        val data = JSONObject(nativeMcpStructured(result).toString())
        // removed must equal the target id with no deleted key; that value is then copied into
        // deleted.
        if (command.channel.action == "remove") require(data.opt("removed") == command.channel.targetId && !data.has("deleted"))
            .also { data.put("deleted", data.get("removed")) }
        // The data is wrapped in an ok envelope with status 200 for the native receipt parser.
        require(parseNativeContactChannelReceipt(ApiResponse(200, JSONObject().put("ok", true).put("data", data)), command.channel, false, true) != null)
        NativeMcpChannelReceipt("The original MCP channel change was acknowledged. A separately begun read of the actual original contact and whole channel sets is required before another change.")
    }.getOrNull()
}

/**
 * Equality includes instance, so a separately built review with the same fields does not count as
 * current.
 */
fun currentNativeMcpReview(
    token: NativeMcpReview?,
    actual: NativeMcpReview?,
    visible: Boolean,
    generation: Long,
    access: Long
): Boolean = token != null && token == actual && visible && token.generation == generation && token.access == access
