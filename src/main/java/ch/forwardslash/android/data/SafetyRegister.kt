/*
 * Validates user input and parses server JSON for an email suppression register, a phone
 * do-not-call list and a settings export status. Parsers return null for the whole body when any
 * field is missing, mistyped or inconsistent, never a partial result. Removal runs in order:
 * canRemoveSuppression gates the entry, suppressionRemovalPayload builds the request, and
 * parseSuppressionRemovalReceipt or safetyRegisterWriteConfirmed checks that the reply echoes the
 * same address.
 */
package ch.forwardslash.android.data

import java.net.URLEncoder
import java.time.Instant
import org.json.JSONException
import org.json.JSONObject

/**
 * Keys are the wire values and values are display labels, kept in insertion order; "all" is only a
 * filter value and is rejected as an entry reason.
 */
val SUPPRESSION_REASONS: LinkedHashMap<String, String> = linkedMapOf(
    "all" to "All reasons",
    "unsub" to "Unsubscribe",
    "hard_bounce" to "Hard bounce",
    "spam" to "Spam complaint",
    "manual" to "Manual",
    "other" to "Other",
)

/**
 * Yields null when the key is absent, holds a non-string such as a number, or is blank.
 */
private fun JSONObject.text(key: String): String? =
    (opt(key) as? String)?.takeIf { it.isNotBlank() }

// Accepts only non-negative integers that a JSON double can represent exactly (below 2^53).
private fun wholeNonNegative(value: Any?): Long? {
    val number = value as? Number ?: return null
    val result = number.toLong()
    // Example: 2.5 truncates to 2, and 2.0 differs from 2.5, so it is rejected; 7 passes; -1 fails
    // the lower bound.
    return result.takeIf { 0L <= it && it < 9_007_199_254_740_992L && number.toDouble() == result.toDouble() }
}

private fun isoTimestamp(value: Any?): String? {
    val timestamp = value as? String ?: return null
    return timestamp.takeIf { runCatching { Instant.parse(it) }.isSuccess }
}

fun normalizeSafetyEmail(raw: String): String {
    val email = raw.trim().lowercase()
    require(email.length <= 320 && Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(email)) {
        "Enter a valid email address."
    }
    return email
}

fun safetyRegisterSegment(address: String): String =
    URLEncoder.encode(address, Charsets.UTF_8.name()).replace("+", "%20")

fun suppressionQuery(state: String, reason: String, query: String): String {
    require(
        state in setOf("all", "outstanding", "completed") &&
            reason in SUPPRESSION_REASONS &&
            query.trim().length <= 320,
    ) { "Choose supported register filters." }
    // The query is trimmed before both the length check and encoding, and the limit is always
    // 2000.
    return "?state=$state&reason=$reason&query=${safetyRegisterSegment(query.trim())}&limit=2000"
}

fun parseSuppressionRegister(body: JSONObject?): SuppressionRegister? {
    val data = body?.optJSONObject("data") ?: return null
    val array = data.optJSONArray("items") ?: return null
    // A return null inside this inline builder exits parseSuppressionRegister itself, so one bad
    // entry discards the whole register.
    val items = buildList(array.length()) {
        for (index in 0 until array.length()) {
            val entry = array.optJSONObject(index) ?: return null
            val state = entry.text("state")?.takeIf { it in setOf("outstanding", "completed") } ?: return null
            val email = runCatching { normalizeSafetyEmail(entry.text("email") ?: return null) }.getOrNull()
                ?: return null
            val source = entry.text("source")?.takeIf { it in setOf("email_provider", "unsubscribe_link", "operator") } ?: return null
            // Scope and retention carry no stored data; they must equal these exact literals.
            if (entry.opt("scope") != "email" || entry.opt("retention") != "retained_until_authorised_removal") return null
            // The key must be present even when its value is null, so an omitted processed_at is
            // rejected while an explicit null is allowed.
            if (!entry.has("processed_at")) return null
            val processedAt = if (entry.isNull("processed_at")) null else isoTimestamp(entry.opt("processed_at")) ?: return null
            // Completed entries need a timestamp and outstanding ones must have none.
            if (state == "completed" && processedAt == null || state == "outstanding" && processedAt != null) return null
            add(
                SuppressionEntry(
                    id = entry.text("id") ?: return null,
                    state = state,
                    email = email,
                    source = source,
                    receivedAt = isoTimestamp(entry.opt("received_at")) ?: return null,
                    processedAt = processedAt,
                    reason = entry.text("reason")?.takeIf { it in SUPPRESSION_REASONS && it != "all" } ?: return null,
                ),
            )
        }
    }
    // Duplicate ids reject the whole register.
    if (items.map { it.id }.distinct().size != items.size) return null
    val counts = data.optJSONObject("counts") ?: return null
    val filtered = wholeNonNegative(data.opt("filtered_count")) ?: return null
    val limited = data.opt("limited") as? Boolean ?: return null
    // filtered_count may exceed the entries shown only when limited is true. Example: 3 items with
    // filtered_count 5 pass if limited and fail otherwise; filtered_count 2 always fails.
    if (filtered < items.size || !(limited || filtered == items.size.toLong())) return null
    return SuppressionRegister(
        items = items,
        outstanding = wholeNonNegative(counts.opt("outstanding")) ?: return null,
        completed = wholeNonNegative(counts.opt("completed")) ?: return null,
        filtered = filtered,
        limited = limited,
    )
}

/**
 * Only processed, operator-made manual suppressions qualify; suppressionRemovalPayload refuses
 * every other entry.
 */
fun canRemoveSuppression(entry: SuppressionEntry): Boolean =
    entry.state == "completed" && entry.source == "operator" && entry.reason == "manual" && entry.processedAt != null

@Throws(JSONException::class)
fun suppressionRemovalPayload(
    entry: SuppressionEntry,
    typedAddress: String,
    reason: String,
    key: String,
): JSONObject {
    require(canRemoveSuppression(entry)) {
        "Recipient, provider and unknown sources change through the compliance or provider process."
    }
    // Comparison uses the normalised form, but the payload sends the typed address only trimmed,
    // with its case kept.
    require(normalizeSafetyEmail(typedAddress) == entry.email) { "Type the exact email address to confirm removal." }
    require(reason.trim().length in 12..500) { "Enter a reviewed reason of 12 to 500 characters." }
    require(key.isNotBlank() && key.length <= 200) { "Start a reviewed removal request." }
    // The processed time in epoch milliseconds is sent as expected_version, for example
    // 1970-01-01T00:00:01Z gives 1000; times before 1970 go negative and are refused below.
    val expectedVersion = Instant.parse(entry.processedAt).toEpochMilli()
    require(expectedVersion >= 0) { "Refresh the current suppression before deciding again." }
    return JSONObject()
        .put("reason", reason.trim())
        .put("confirm_address", typedAddress.trim())
        .put("expected_version", expectedVersion)
        .put("idempotency_key", key)
}

fun parseSuppressionRemovalReceipt(body: JSONObject?, address: String): SuppressionRemovalReceipt? {
    val data = body?.optJSONObject("data") ?: return null
    val restore = data.optJSONObject("restore") ?: return null
    // All checks use exact equality, so the reply must echo the address exactly as passed in, have
    // boolean true flags, and carry a restore token of readd: followed by that address.
    if (data.opt("email") != address || data.opt("removed") != true || restore.opt("idempotent") != true) return null
    if (restore.opt("token") != "readd:$address") return null
    return SuppressionRemovalReceipt(
        email = address,
        impact = data.text("send_gate_impact") ?: return null,
        verification = data.text("verification") ?: return null,
        restoreExpiresAt = isoTimestamp(restore.opt("expires_at")) ?: return null,
    )
}

fun dncPhone(raw: String): String {
    val phone = raw.trim()
    // Requires a leading +, a first digit from 1 to 9 and 7 to 15 digits in all; only surrounding
    // whitespace is removed.
    require(Regex("^\\+[1-9]\\d{6,14}$").matches(phone)) {
        "Enter a phone number with + and its country code, without spaces."
    }
    return phone
}

fun parseDncEntries(body: JSONObject?): List<DncEntry>? {
    val array = body?.optJSONObject("data")?.optJSONArray("items") ?: return null
    val entries = buildList(array.length()) {
        for (index in 0 until array.length()) {
            val entry = array.optJSONObject(index) ?: return null
            val phone = runCatching { dncPhone(entry.text("phone") ?: return null) }.getOrNull() ?: return null
            // The reason key must exist; its value may be JSON null or a string, and any other
            // type rejects the list.
            if (!entry.has("reason") || !entry.isNull("reason") && entry.opt("reason") !is String) return null
            add(
                DncEntry(
                    phone = phone,
                    reason = if (entry.isNull("reason")) null else entry.opt("reason") as String,
                    createdAt = isoTimestamp(entry.opt("createdAt")) ?: return null,
                ),
            )
        }
    }
    // A repeated phone number discards the whole list.
    return entries.takeIf { it.map { entry -> entry.phone }.distinct().size == it.size }
}

fun safetyRegisterWriteConfirmed(body: JSONObject?, command: SafetyRegisterCommand): Boolean {
    val data = body?.optJSONObject("data") ?: return false
    val address = command.address
    // Each action is confirmed only when the reply echoes the target and its flag is true; unknown
    // actions are never confirmed.
    return when (command.action) {
        "suppress", "process", "restore" ->
            data.opt("email") == address && data.opt("suppressed") == true
        "remove_suppression" -> parseSuppressionRemovalReceipt(body, address) != null
        "add_dnc" -> data.opt("phone") == address && data.opt("added") == true
        "remove_dnc" -> data.opt("phone") == address && data.opt("removed") == true
        else -> false
    }
}

fun parseSettingsExportStatus(body: JSONObject?): SettingsExportStatus? {
    val data = body?.optJSONObject("data") ?: return null
    if (!data.has("request")) return null
    // An absent request key is a malformed body, while an explicit null means no export exists.
    if (data.isNull("request")) return SettingsExportStatus(null)
    val request = data.optJSONObject("request") ?: return null
    val status = request.text("status")?.takeIf { it in setOf("queued", "building", "ready", "failed", "expired") }
        ?: return null
    // These keys must be present but may be null, giving a null expiry or size.
    if (!request.has("expiresAt") || !request.has("sizeBytes")) return null
    return SettingsExportStatus(
        SettingsExport(
            id = request.text("id") ?: return null,
            status = status,
            expiresAt = if (request.isNull("expiresAt")) null else isoTimestamp(request.opt("expiresAt")) ?: return null,
            sizeBytes = if (request.isNull("sizeBytes")) null else wholeNonNegative(request.opt("sizeBytes")) ?: return null,
            emailedTo = request.text("emailedTo") ?: return null,
            createdAt = isoTimestamp(request.opt("createdAt")) ?: return null,
        ),
    )
}
