/*
 * Keeps a contact's email and phone channels in step with the server: it parses a channel
 * snapshot, turns form edits into a checked command, builds the HTTP request for that command, and
 * checks the server's reply against the change the command predicts. Snapshots come from the REST
 * response or from an MCP projection, and the two use different key styles. A command carries a
 * copy of the snapshot it was captured from. Both the request builder and the receipt parser
 * re-derive everything from that copy. Parsers wrap their checks in runCatching and return null
 * when any check fails, and the last two helpers gate review freshness and reloads.
 */
package ch.forwardslash.android.data

import java.net.URLEncoder
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * `exists` is false only for the 404 snapshot, whose name is null and whose lists are empty.
 */
data class NativeContactChannelSnapshot(
  val workspaceId: String,
  val actorId: String,
  val contactId: String,
  val name: String?,
  val exists: Boolean,
  val emails: List<NativeContactChannel>,
  val phones: List<NativeContactChannel>,
) {
  /**
   * Any kind other than "emails" or "phones" throws, so a bad kind fails every caller that looks
   * up entries.
   */
  fun entries(kind: String) = when (kind) {
    "emails" -> emails
    "phones" -> phones
    else -> throw IllegalStateException("Unsupported channel collection.")
  }
}

data class NativeContactChannelReceipt(val message: String)
/**
 * The key must exist. A JSON null becomes Kotlin null, and any non-string value throws a
 * ClassCastException, which the runCatching callers turn into a null result.
 */
private fun JSONObject.nullable(key: String): String? {
  require(has(key))
  return if (isNull(key)) null else get(key) as String
}

/**
 * Rejects ids over 200 characters and runs the id through teamItemSegment. Any exception from that
 * call propagates, and the id is returned unchanged.
 */
private fun channelId(value: String): String {
  require(value.length <= 200)
  teamItemSegment(value)
  return value
}

/**
 * `snake` selects the row shape. Snake rows use "is_primary" and skip the tenant and contact echo
 * check. Camel rows use "isPrimary", must echo the given tenantId and contactId, and a null
 * isPrimary counts as false. A phone's value is "phone", or the raw input when "phone" is null.
 */
private fun channelEntry(row: JSONObject, kind: String, snake: Boolean, workspaceId: String? = null, contactId: String? = null): NativeContactChannel {
  val id = channelId(row.get("id") as String)
  if (!snake) require(row.opt("tenantId") == workspaceId && row.opt("contactId") == contactId)
  val input = if (kind == "phones") row.nullable("raw") else null
  val value = if (kind == "emails") row.get("email") as String else requireNotNull(row.nullable("phone") ?: input)
  require(value.isNotEmpty())
  val primaryKey = if (snake) "is_primary" else "isPrimary"
  require(row.has(primaryKey))
  val primary = if (!snake && row.isNull(primaryKey)) false else row.get(primaryKey) as Boolean
  return NativeContactChannel(id, value, input, row.nullable("type"), primary, row.nullable("status"))
}

private fun channelEntries(rows: JSONArray, kind: String, snake: Boolean, workspaceId: String? = null, contactId: String? = null): List<NativeContactChannel> {
  val entries = (0 until rows.length()).map { channelEntry(rows.getJSONObject(it), kind, snake, workspaceId, contactId) }
  // Rejects duplicate ids and more than one primary, so a list with no primary is accepted.
  require(entries.map { it.id }.distinct().size == entries.size && entries.count { it.primary } <= 1)
  return entries
}

/**
 * A 404 yields a non-existent snapshot instead of null. Any other response must be a success with
 * ok true, name the same contact and tenant, and carry an archivedAt key whose value is null.
 */
fun parseNativeContactChannelSnapshot(response: ApiResponse, workspaceId: String, actorId: String, contactId: String): NativeContactChannelSnapshot? = runCatching {
  channelId(workspaceId); channelId(actorId); channelId(contactId)
  if (response.status == 404) return@runCatching NativeContactChannelSnapshot(workspaceId, actorId, contactId, null, false, emptyList(), emptyList())
  val body = response.body
  require(response.isSuccess && body != null && body.opt("ok") == true)
  val data = body.getJSONObject("data")
  val contact = data.getJSONObject("contact")
  require(contact.opt("id") == contactId && contact.opt("tenantId") == workspaceId && contact.has("archivedAt") && contact.isNull("archivedAt"))
  NativeContactChannelSnapshot(
    workspaceId, actorId, contactId, contact.nullable("name"), true,
    channelEntries(data.getJSONArray("emails"), "emails", false, workspaceId, contactId),
    channelEntries(data.getJSONArray("phones"), "phones", false, workspaceId, contactId),
  )
}.getOrNull()

/**
 * Has no status or ok envelope to check. Rows are read in snake form, so they are not matched
 * against the tenant or contact.
 */
fun parseNativeMcpContactProjection(data: JSONObject, workspaceId: String, actorId: String, contactId: String): NativeContactChannelSnapshot? = runCatching {
  channelId(workspaceId); channelId(actorId); channelId(contactId)
  val contact = data.getJSONObject("contact")
  require(contact.opt("id") == contactId && contact.opt("tenantId") == workspaceId && contact.has("archivedAt") && contact.isNull("archivedAt"))
  NativeContactChannelSnapshot(
    workspaceId, actorId, contactId, contact.nullable("name"), true,
    channelEntries(data.getJSONArray("emails"), "emails", true),
    channelEntries(data.getJSONArray("phones"), "phones", true),
  )
}.getOrNull()

/**
 * Returns E.164-style text, or null when the input can't be normalized. For example, "(02) 9876
 * 5432" gives the digits "0298765432", which match the first local pattern and become
 * "+61298765432".
 */
fun normalizedNativeContactPhone(raw: String): String? {
  val text = raw.trim()
  if (!text.matches(Regex("^[+0-9 ().-]+$"))) return null
  val digits = text.filter { it in '0'..'9' }
  // This needs exactly one '+', placed first, and 7 to 15 digits that don't start with 0. For
  // example, "+12 345 678" becomes "+12345678".
  if (text.startsWith('+') && text.count { it == '+' } == 1 && digits.matches(Regex("^[1-9][0-9]{6,14}$"))) {
    return "+$digits"
  }
  // A '+' anywhere else, or an international form that failed the check above, is rejected rather
  // than read as a local number.
  if (text.contains('+')) return null
  // Numbers without a leading + get the +61 country code.
  return when {
    digits.matches(Regex("^0[23478][0-9]{8}$")) -> "+61${digits.drop(1)}"
    digits.matches(Regex("^[23478][0-9]{8}$")) -> "+61$digits"
    digits.matches(Regex("^(1300|1800)[0-9]{6}$|^13[0-9]{4}$")) -> "+61$digits"
    else -> null
  }
}

/**
 * Checks the editor against its snapshot and builds a payload holding only the fields that
 * changed. The result is also run through nativeContactChannelRequest, so a command that request
 * building would reject throws here.
 */
fun captureNativeContactChannel(editor: NativeContactChannelEditor): NativeContactChannelCommand {
  require(editor.source.exists)
  val entries = editor.source.entries(editor.kind)
  val target = entries.firstOrNull { it.id == editor.targetId }
  require(if (editor.action == "add") editor.targetId == null else target != null)
  val payload = when (editor.action) {
    "add", "edit" -> JSONObject().also { data ->
      val value = editor.value.trim()
      val type = editor.type.trim()
      // The untrimmed value is compared with the target's raw input. Email rows have a null input,
      // so an email edit always sends the email.
      if (editor.action == "add" || editor.value != target?.input) {
        require(value.length in 1..(if (editor.kind == "emails") 320 else 80))
        if (editor.kind == "emails") require(value.matches(Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")))
        // Emails are lowercased with the root locale. Phones are sent as trimmed raw text under
        // "raw".
        data.put(if (editor.kind == "emails") "email" else "raw", if (editor.kind == "emails") value.lowercase(Locale.ROOT) else value)
      }
      // On add, the type is sent only when it is non-blank. On edit, the untrimmed type is
      // compared with the stored type, with a null type treated as "".
      if (if (editor.action == "add") type.isNotEmpty() else editor.type != (target?.type ?: "")) {
        require(type.length <= 80)
        data.put("type", type)
      }
      // An empty payload means nothing differs from the stored channel, and this message is the
      // one raised.
      require(data.length() > 0) { "Change a channel field before saving." }
    }
    "primary" -> {
      require(target != null && !target.primary)
      JSONObject().put("isPrimary", true)
    }
    "verify" -> null
    "remove" -> {
      val remaining = entries.filter { it.id != editor.targetId }
      // Removing the primary while other entries remain requires a replacement chosen from them.
      // In every other removal, a replacement id is rejected.
      if (target?.primary == true && remaining.isNotEmpty()) require(remaining.any { it.id == editor.replacementId }) { "Choose which remaining channel becomes primary." }
      else require(editor.replacementId == null)
      null
    }
    else -> error("Unsupported channel action.")
  }
  // The snapshot lists are copied, so the command keeps its own copy of the entries it was checked
  // against.
  return NativeContactChannelCommand(
    editor.source.copy(emails = editor.source.emails.toList(), phones = editor.source.phones.toList()),
    editor.kind, editor.action, editor.targetId, editor.replacementId, payload?.toString(),
  ).also { nativeContactChannelRequest(it) }
}

/**
 * Re-checks the command on its own, without the editor, then builds the method, path and body.
 * Adding a phone to contact c1 gives POST /api/contacts/c1/phones. Removing primary email e1 in
 * favour of e2 gives DELETE /api/contacts/c1/emails/e1?replacement_id=e2.
 */
fun nativeContactChannelRequest(command: NativeContactChannelCommand): PageRequest {
  fun enc(value: String): String = URLEncoder.encode(value, Charsets.UTF_8.name())

  channelId(command.source.workspaceId); channelId(command.source.actorId); channelId(command.source.contactId)
  channelId(command.attempt)
  require(command.source.exists && command.kind in setOf("emails", "phones"))
  val entries = command.source.entries(command.kind)
  val target = entries.firstOrNull { it.id == command.targetId }
  require(if (command.action == "add") command.targetId == null else target != null)
  val data = command.payload?.let { JSONObject(it) }
  when (command.action) {
    "add", "edit" -> {
      require(data != null && data.length() > 0)
      val valueName = if (command.kind == "emails") "email" else "raw"
      // Only the value key for this kind and "type" may appear, and an add must include the value.
      require(data.keys().asSequence().all { it == valueName || it == "type" })
      if (command.action == "add") require(data.has(valueName))
      data.keys().forEach { key ->
        val text = data.get(key) as String
        // Every payload value must be a string that is already trimmed, and a non-string value
        // throws on the cast. The limit is 320 for emails and 80 for phone values and types.
        require(text == text.trim() && text.length <= if (key == "type" || command.kind != "emails") 80 else 320)
        if (key != "type") require(text.isNotEmpty())
        if (key == "email") require(text.matches(Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")))
      }
    }
    "primary" -> {
      requireNotNull(data)
      require(data.length() == 1 && data.opt("isPrimary") == true && target != null && !target.primary)
    }
    "verify" -> require(data == null)
    "remove" -> {
      require(data == null)
      val remaining = entries.filter { it.id != command.targetId }
      if (target?.primary == true && remaining.isNotEmpty()) require(remaining.any { it.id == command.replacementId })
      else require(command.replacementId == null)
    }
    else -> error("Unsupported channel action.")
  }
  // Only a removal may carry a replacement id.
  if (command.action != "remove") require(command.replacementId == null)
  var path = "/api/contacts/${enc(command.source.contactId)}/${command.kind}"
  command.targetId?.let { path += "/${enc(channelId(it))}" }
  if (command.action == "verify") path += "/verify"
  command.replacementId?.let { path += "?replacement_id=${enc(channelId(it))}" }
  // Remove maps to DELETE, primary and edit to PATCH, and add and verify to POST.
  return PageRequest(if (command.action == "remove") "DELETE" else if (command.action == "primary" || command.action == "edit") "PATCH" else "POST", path, data)
}

/**
 * Compares only identity fields, ignoring whether the contact exists and what channels it has.
 */
fun matchesNativeContactChannelSource(command: NativeContactChannelCommand, actual: NativeContactChannelSnapshot) =
  actual.workspaceId == command.source.workspaceId && actual.actorId == command.source.actorId &&
    actual.contactId == command.source.contactId

/**
 * Needs full channel equality, status and type included, after sorting both lists by id, so any
 * server-side change to this kind breaks the match.
 */
fun sameNativeContactChannelSource(command: NativeContactChannelCommand, actual: NativeContactChannelSnapshot): Boolean =
  matchesNativeContactChannelSource(command, actual) && actual.exists &&
    command.source.entries(command.kind).sortedBy { it.id } == actual.entries(command.kind).sortedBy { it.id }

/**
 * Predicts the channel the server should return. With mcpPrimary set, the raw payload is used
 * without the request checks.
 */
private fun expectedNativeContactChannel(
  command: NativeContactChannelCommand,
  id: String,
  verification: String? = null,
  mcpPrimary: Boolean = false,
): NativeContactChannel {
  val entries = command.source.entries(command.kind)
  val data = if (mcpPrimary) command.payload?.let { JSONObject(it) } else nativeContactChannelRequest(command).payload
  // For an add, targetId is null, so the lookup uses the returned id. An add that matched an
  // existing channel therefore starts from that entry.
  val target = entries.firstOrNull { it.id == (command.targetId ?: id) }
  if (command.action == "add") {
    val input = data!!.getString(if (command.kind == "emails") "email" else "raw")
    val value = if (command.kind == "emails") input.lowercase(Locale.ROOT)
    else entries.firstOrNull { it.input == input }?.value ?: requireNotNull(normalizedNativeContactPhone(input))
    val existing = entries.firstOrNull {
      if (command.kind == "emails") it.value.equals(value, ignoreCase = true) else it.value == value
    }
    // If the added value already exists, the server must return that entry's id. Otherwise the id
    // must be new. Phone values reuse a stored normalization when the raw input matches one.
    require(if (existing == null) entries.none { it.id == id } else existing.id == id)
  }
  // A new channel defaults to "office" or "mobile", with status "unknown" or "valid". It becomes
  // primary only when the list was empty.
  var channel = target ?: NativeContactChannel(id, "", null, if (command.kind == "emails") "office" else "mobile", entries.isEmpty(), if (command.kind == "emails") "unknown" else "valid")
  if (data != null) {
    if (data.has("email")) {
      val value = data.getString("email").lowercase(Locale.ROOT)
      if (target == null || !value.equals(target.value, ignoreCase = true)) {
        channel = channel.copy(value = value, status = "unknown")
      }
    }
    if (data.has("raw")) {
      val input = data.getString("raw")
      val value = entries.firstOrNull { it.input == input }?.value
        ?: requireNotNull(normalizedNativeContactPhone(input))
      // A phone that is new, or whose value changed, takes the new value and input. Its status is
      // "valid" if new and "unknown" if changed.
      if (target == null || value != target.value) channel = channel.copy(value = value, raw = input, status = if (target == null) "valid" else "unknown")
    }
    if (data.has("type")) channel = channel.copy(type = data.getString("type"))
    if (data.opt("isPrimary") == true) channel = channel.copy(primary = true)
  }
  // A verification status overrides the predicted one unless it is null or "unknown".
  return if (verification == null || verification == "unknown") channel else channel.copy(status = verification)
}

fun parseNativeContactChannelReceipt(response: ApiResponse, command: NativeContactChannelCommand, requirePrimaryField: Boolean = true, mcpPrimary: Boolean = false): NativeContactChannelReceipt? = runCatching {
  // Re-runs the request checks, or the MCP mapping check, first, so an invalid command yields
  // null.
  if (mcpPrimary) validateNativeMcpChannelMapping(command) else nativeContactChannelRequest(command)
  val body = response.body
  require(response.isSuccess && body != null && body.opt("ok") == true)
  val data = body.getJSONObject("data")
  val before = command.source.entries(command.kind)
  if (command.action == "remove") {
    // The expected new primary is the replacement, else the primary that remains. It is null when
    // the removed primary was the only entry.
    val primary = command.replacementId ?: before.firstOrNull { it.primary && it.id != command.targetId }?.id
    require(data.opt("deleted") == command.targetId && data.nullable("primary") == primary)
    return@runCatching NativeContactChannelReceipt("The original channel change was acknowledged. Read actual current contact channels before another action.")
  }
  if (command.action == "verify") {
    val configured = data.get("configured") as Boolean
    val status = data.get("status") as String
    val statuses = if (command.kind == "emails") setOf("valid", "bounced", "unsub", "unknown") else setOf("valid", "bad", "unknown")
    // An unconfigured verifier must report "unknown", and the detail must be a string.
    require(data.get("detail") is String && status in statuses && (configured || status == "unknown"))
    val key = if (command.kind == "emails") "email" else "phone"
    val returned = channelEntry(data.getJSONObject(key), command.kind, false, command.source.workspaceId, command.source.contactId)
    // The verify reply uses camel rows, and its row must equal the prediction with the reported
    // status.
    require(returned.id == command.targetId && returned == expectedNativeContactChannel(command, returned.id, status))
    return@runCatching NativeContactChannelReceipt(if (status == "unknown") (if (configured) "The configured verifier was inconclusive" else "No verifier is configured") + "; the saved status was preserved." else "Verification reported $status. This does not establish consent or delivery.")
  }
  val key = if (command.kind == "emails") "email" else "phone"
  // Add, edit and primary replies carry the changed row and the full list in snake form.
  val changed = channelEntry(data.getJSONObject(key), command.kind, true)
  val after = channelEntries(data.getJSONArray(command.kind), command.kind, true)
  require(changed in after && (command.targetId == null || changed.id == command.targetId) && changed == expectedNativeContactChannel(command, changed.id, mcpPrimary = mcpPrimary))
  // Every other entry must be unchanged, except that it loses primary when the changed row became
  // primary.
  val expected = before.filterNot { it.id == changed.id }.map { if (changed.primary) it.copy(primary = false) else it }
  require(after.filterNot { it.id == changed.id }.sortedBy { it.id } == expected.sortedBy { it.id })
  // The reply's primary field is not checked for adds or when the caller disables the check.
  if (requirePrimaryField && command.action != "add") require(data.nullable("primary") == after.firstOrNull { it.primary }?.id)
  NativeContactChannelReceipt("The original channel change was acknowledged. Read actual current contact channels before another action.")
}.getOrNull()

/**
 * A review stays current only while it equals the latest review, is visible, and both counters
 * still match.
 */
fun currentNativeContactChannelReview(token: NativeContactChannelReview?, actual: NativeContactChannelReview?, visible: Boolean, generation: Long, access: Long) =
  token != null && token == actual && visible && token.generation == generation && token.access == access

/**
 * A queued read runs whenever the list is visible and idle. Otherwise a read runs only when the
 * data is stale and no error is showing.
 */
fun readNativeContactChannels(visible: Boolean, busy: Boolean, loading: Boolean, queued: Boolean, fresh: Boolean, errorPresent: Boolean) =
  visible && !busy && !loading && (queued || (!fresh && !errorPresent))
