/*
 * Parses, validates and gates webhook subscription commands for a workspace. parseNativeWebhooks
 * turns a list response into a snapshot of rows plus the events the server offers.
 * webhookCommandRequest checks the shape of a create, reenable or delete command and builds its
 * HTTP request. The can-functions use a fresh snapshot and pending state to decide whether a
 * command may start, a hold may be released, or a new secret may be copied. parseWebhookReceipt
 * checks that the server's answer matches the command, and parsers return null rather than
 * throwing.
 */
package ch.forwardslash.android.data

import java.net.URI
import java.time.Instant
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * Eligibility rests solely on nativeWorkspaceAuthority yielding a non-null value for this
 * workspace.
 */
fun webhookWorkspaceEligible(response: ApiResponse, workspaceId: String): Boolean =
    nativeWorkspaceAuthority(response, workspaceId) != null

/**
 * Throws with the key as message when the value is missing or not a string, so a number or boolean
 * is rejected.
 */
private fun JSONObject.webhookText(key: String): String = opt(key) as? String ?: error(key)

/**
 * Instant.parse only checks the format; the original string is returned unchanged.
 */
private fun JSONObject.webhookDate(key: String): String = webhookText(key).also(Instant::parse)

/**
 * The key must be present, but an explicit JSON null is accepted and maps to null.
 */
private fun JSONObject.webhookNullableDate(key: String): String? {
    require(has(key))
    return if (isNull(key)) null else webhookDate(key)
}

/**
 * Keeps server order, and every entry must be a non-blank string.
 */
private fun JSONObject.webhookEvents(key: String): List<String> = getJSONArray(key).let { array ->
    (0 until array.length()).map { index ->
        (array.get(index) as? String ?: error(key)).also { require(it.isNotBlank()) }
    }
}

private fun parseWebhookRow(row: JSONObject, health: Boolean): NativeWebhook {
    val id = row.webhookText("id")
    // The result is discarded; only a thrown exception matters, which rejects the row.
    teamItemSegment(id)
    val count = row.opt("failureCount") as? Number ?: error("failureCount")
    // Rejects negative and fractional counts, for example 2.5 becomes 2, and 2.0 differs from 2.5.
    require(count.toInt() >= 0 && count.toDouble() == count.toInt().toDouble())
    val url = row.webhookText("url")
    require(url.isNotBlank())
    return NativeWebhook(
        id,
        url,
        row.webhookEvents("events"),
        row.opt("active") as? Boolean ?: error("active"),
        count.toInt(),
        row.webhookNullableDate("disabledAt"),
        row.webhookDate("createdAt"),
        if (health) row.webhookNullableDate("lastDeliveredAt") else null,
        if (health) row.webhookNullableDate("lastFailedAt") else null,
    )
}

/**
 * Any thrown check makes the whole response null, so callers never see a partly parsed list.
 */
fun parseNativeWebhooks(response: ApiResponse): NativeWebhooks? = runCatching {
    require(response.isSuccess)
    val data = requireNotNull(response.body).takeIf { it.opt("ok") == true }?.getJSONObject("data") ?: error("ok")
    val rows = data.getJSONArray("items")
    val items = (0 until rows.length()).map { parseWebhookRow(rows.getJSONObject(it), true) }
    // Duplicate row ids fail the parse, because later lookups take the first matching id.
    require(items.map(NativeWebhook::id).distinct().size == items.size)
    val events = data.webhookEvents("events")
    require(events.isNotEmpty() && events.distinct().size == events.size)
    NativeWebhooks(items, events)
}.getOrNull()

fun validateNativeWebhookUrl(raw: String): Boolean = runCatching {
    // Surrounding whitespace is rejected rather than trimmed.
    require(raw == raw.trim() && raw.length in 1..4096)
    val uri = URI(raw)
    require(uri.scheme.equals("https", ignoreCase = true) && uri.userInfo == null)
    require(uri.port == -1 || uri.port == 443)
    val host = requireNotNull(uri.host).lowercase(Locale.ROOT)
    require(host.isNotEmpty() && host != "localhost" && !host.endsWith(".localhost"))
    require(!host.endsWith(".internal") && !host.endsWith(".local"))
    // Blocks all-digit and hex-style hosts such as 2130706433 or 0x7f000001.
    require(!host.matches(Regex("[0-9]+")) && !host.startsWith("0x"))
    if (host.startsWith("[")) {
        val bytes = host.removePrefix("[").removeSuffix("]")
        require(!bytes.startsWith("fc") && !bytes.startsWith("fd") && !bytes.startsWith("fe80"))
        // Strips colons and leading zeros, so "[::1]" reduces to "1" and is rejected.
        require(bytes.replace(":", "").trimStart('0') != "1")
    } else if (host.all { it.isDigit() || it == '.' }) {
        val parts = host.split('.')
        require(parts.size == 4 && parts.all { it.isNotEmpty() && (it.length == 1 || !it.startsWith("0")) })
        val values = parts.map { it.toInt().also { value -> require(value in 0..255) } }
        require(values[0] !in setOf(0, 10, 127))
        require(!(values[0] == 172 && values[1] in 16..31))
        require(!(values[0] == 192 && values[1] == 168))
        require(!(values[0] == 169 && values[1] == 254))
    }
    true
}.getOrDefault(false)

fun webhookCommandRequest(command: WebhookCommand): PageRequest = when (command.action) {
    "create" -> {
        require(command.id == null && command.baseline == null)
        val url = requireNotNull(command.url)
        require(validateNativeWebhookUrl(url))
        validateIdempotencyKey(requireNotNull(command.key))
        require(command.events.isNotEmpty() && command.events.all(String::isNotBlank) && command.events.distinct().size == command.events.size)
        PageRequest("POST", "/api/webhooks", JSONObject().put("url", url).put("events", JSONArray(command.events)))
    }

    else -> {
        // A baseline is required in practice: when it is null, the id must also be null, and
        // requireNotNull then throws.
        require(command.key == null && command.url == null && command.events.isEmpty() && command.baseline?.id == command.id)
        val id = requireNotNull(command.id)
        val path = "/api/webhooks/" + teamItemSegment(id)
        when (command.action) {
            "reenable" -> PageRequest("PATCH", path, JSONObject().put("active", true))
            "delete" -> PageRequest("DELETE", path, null)
            else -> error("Unsupported webhook action")
        }
    }
}

fun canStartWebhookCommand(
    command: WebhookCommand,
    snapshot: NativeWebhooks?,
    fresh: Boolean,
    hasPending: Boolean,
): Boolean {
    // Rebuilding the request reapplies every shape rule before any snapshot comparison.
    if (!fresh || hasPending || snapshot == null || runCatching { webhookCommandRequest(command) }.isFailure) return false
    // Each requested event must be one the snapshot offers.
    if (command.action == "create") return command.events.isEmpty() || command.events.all(snapshot.events::contains)
    val current = snapshot.items.firstOrNull { it.id == command.id } ?: return false
    // The baseline must still equal the current row, and reenable is allowed only when that row is
    // inactive, disabled or has failures.
    return current == command.baseline && (command.action == "delete" || !current.active || current.disabledAt != null || current.failureCount > 0)
}

fun parseWebhookReceipt(response: ApiResponse, command: WebhookCommand, workspaceId: String): WebhookReceipt? =
    runCatching {
        // A command that no longer has a valid shape yields no receipt.
        webhookCommandRequest(command)
        require(response.isSuccess)
        val data = requireNotNull(response.body).takeIf { it.opt("ok") == true }?.getJSONObject("data") ?: error("ok")
        if (command.action == "delete") {
            require(data.opt("id") == command.id && data.opt("deleted") == true)
            WebhookReceipt(requireNotNull(command.id))
        } else {
            val subscription = data.getJSONObject("subscription")
            require(subscription.opt("tenantId") == workspaceId)
            // Health timestamps are not read here, so those fields stay null.
            val row = parseWebhookRow(subscription, false)
            if (command.action == "create") {
                require(row.url == command.url && row.events == command.events && row.active && row.failureCount == 0 && row.disabledAt == null)
                val secret = subscription.webhookText("secret")
                // The secret must be the literal prefix followed by exactly 48 lowercase hex
                // characters.
                require(secret.matches(Regex("whsec_[a-f0-9]{48}")))
                WebhookReceipt(row.id, secret)
            } else {
                require(row.id == command.id && row.active && row.failureCount == 0 && row.disabledAt == null)
                WebhookReceipt(row.id)
            }
        }
    }.getOrNull()

fun retainWebhookCommand(status: Int, errorCode: String?, recovering: Boolean): Boolean =
    recovering || retainTargetCommand(status, errorCode, false)

fun canReleaseWebhookHold(
    command: WebhookCommand?,
    reviewed: WebhookCommand?,
    freshRead: Boolean,
    busy: Boolean,
): Boolean {
    val item = command ?: return false
    // The hold is released only for exactly the reviewed command, after a fresh read and while
    // nothing else runs.
    return item == reviewed && freshRead && !busy && runCatching { webhookCommandRequest(item) }.isSuccess
}

fun canCopyWebhookSecret(receiptId: String?, captured: WebhookCommand?, snapshot: NativeWebhooks?, fresh: Boolean): Boolean {
    if (!fresh || captured?.action != "create" || receiptId == null || snapshot == null) return false
    val row = snapshot.items.firstOrNull { it.id == receiptId } ?: return false
    // The receipt's row must appear in a fresh snapshot, still enabled, with the URL and events
    // the create asked for.
    return row.active && row.disabledAt == null && row.url == captured.url && row.events == captured.events
}
