/*
 * Decodes the email settings response into `CrmEmailSettings`, builds request payloads for
 * settings changes, and checks each mutation response against the command that was sent. Decoding
 * is all-or-nothing: one invalid field or row makes the whole result null. The blackout and
 * address rules are shared by decoding, payload building and receipt checks, so all three apply
 * the same validation and sorted order. The signature and sender-default builders need previously
 * decoded settings, because they check the chosen sender id against that list.
 */
package ch.forwardslash.android.data

import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

private fun validSettingsEmail(value: String) = value.length <= 320 && value.matches(Regex("[^\\s@]+@[^\\s@]+\\.[^\\s@]+"))

private fun parseBlackout(array: JSONArray?): List<String>? {
    if (array == null) return null
    // The `return null` inside `map` returns from `parseBlackout` itself, so one non-string
    // element rejects the whole list.
    val dates = (0 until array.length()).map { array.opt(it) as? String ?: return null }
    // The pattern enforces the zero-padded yyyy-mm-dd shape, and `LocalDate.parse` still rejects
    // impossible days such as the 30th of February.
    if (!dates.all { it.matches(Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}")) && runCatching { LocalDate.parse(it) }.isSuccess }) return null
    // Duplicates are rejected rather than merged, so callers that accept repeated input must call
    // `distinct` first.
    if (dates.distinct().size != dates.size) return null
    // Sorting makes two lists with the same dates compare equal whatever order they arrived in.
    return dates.sorted()
}

private fun parseSettingsSignatureText(obj: JSONObject, key: String): String? {
    val raw = obj.opt(key)
    // A missing or JSON-null footer becomes an empty string, while a non-string value returns null
    // and invalidates the signature.
    if (raw == null || raw == JSONObject.NULL) return ""
    return raw as? String
}

private fun parseSettingsSignature(row: JSONObject?): SettingsEmailSignature? {
    if (row == null) return null
    val html = parseSettingsSignatureText(row, "footerHtml") ?: return null
    val text = parseSettingsSignatureText(row, "footerText") ?: return null
    return SettingsEmailSignature(html = html, text = text)
}

/** Decodes the email settings response. Every required field must be present and valid, otherwise null is returned. */
fun parseCrmEmailSettings(body: JSONObject?): CrmEmailSettings? {
    val data = body?.optJSONObject("data") ?: return null
    val blackout = parseBlackout(data.optJSONArray("blackout")) ?: return null
    val bcc = (data.opt("bccAddress") as? String)?.takeIf(::validSettingsEmail) ?: return null
    val sendersArray = data.optJSONArray("permittedSenders") ?: return null
    val senders = (0 until sendersArray.length()).map {
        // A single bad sender row returns null for the entire settings object, not just that row.
        val row = sendersArray.optJSONObject(it) ?: return null
        SettingsEmailSender(
            id = (row.opt("id") as? String)?.takeIf(String::isNotBlank) ?: return null,
            address = (row.opt("address") as? String)?.takeIf(::validSettingsEmail) ?: return null,
            name = row.opt("displayName") as? String,
            provider = (row.opt("provider") as? String)?.takeIf(String::isNotBlank) ?: return null,
            visibility = (row.opt("visibility") as? String)?.takeIf { it == "private" || it == "workspace" } ?: return null,
            isDefault = row.opt("isDefault") as? Boolean ?: return null,
            defaultSource = row.opt("defaultSource").takeUnless { it == JSONObject.NULL }.let { default ->
                if (default != null && default !in setOf("personal", "own", "workspace")) return null
                default as? String
            },
        )
    }
    // Ids must be unique because signatures are keyed by sender id.
    if (senders.map(SettingsEmailSender::id).distinct().size != senders.size) return null
    val signaturesObject = data.optJSONObject("signatures") ?: return null
    // Senders without a signature entry are omitted from the map, but an entry that is present and
    // invalid fails the whole parse.
    val signatures = senders.mapNotNull { sender ->
        if (!signaturesObject.has(sender.id)) return@mapNotNull null
        sender.id to (parseSettingsSignature(signaturesObject.optJSONObject(sender.id)) ?: return null)
    }.toMap()
    return CrmEmailSettings(blackout, bcc, senders, signatures)
}

fun emailBlackoutPayload(dates: List<String>): JSONObject {
    // Repeated dates are dropped before validation, so they do not cause a rejection, while any
    // invalid date throws.
    val parsed = parseBlackout(JSONArray(dates.distinct())) ?: throw IllegalArgumentException("Choose valid calendar dates.")
    return JSONObject().put("action", "set_blackout").put("dates", JSONArray(parsed))
}

fun emailSignaturePayload(senderId: String, signature: SettingsEmailSignature, settings: CrmEmailSettings): JSONObject {
    // The sender must appear in the settings that were last decoded.
    require(settings.senders.any { it.id == senderId }) { "Choose an available sender identity." }
    require(signature.html.length <= 50_000 && signature.text.length <= 50_000) { "Use a signature of up to 50,000 characters per field." }
    return JSONObject().put("action", "set_signature").put("senderIdentityId", senderId).put("footerHtml", signature.html).put("footerText", signature.text)
}

fun emailSenderDefaultPayload(senderId: String, scope: String, role: String?, settings: CrmEmailSettings): JSONObject {
    val sender = settings.senders.firstOrNull { it.id == senderId } ?: throw IllegalArgumentException("Choose an available sender identity.")
    require(scope in setOf("personal", "workspace")) { "Choose a supported sender-default scope." }
    // `&&` binds tighter than `||`, so a workspace default needs both a managing role and a
    // workspace-visible sender, while a personal default accepts any listed sender.
    require(scope != "workspace" || canManageWorkspace(role) && sender.visibility == "workspace") {
        "Only workspace admins and owners can set a shared mailbox as the workspace default."
    }
    return JSONObject().put("senderIdentityId", senderId).put("scope", scope)
}

/** Validates the mutation response against the exact command that was submitted. */
fun parseEmailSettingsReceipt(body: JSONObject?, command: EmailSettingsCommand, workspaceId: String, userId: String): EmailSettingsReceipt? {
    val data = body?.optJSONObject("data") ?: return null
    // An unknown action yields null, so callers cannot tell it apart from an invalid response.
    return when (command.action) {
        "set_blackout" -> {
            val returned = parseBlackout(data.optJSONArray("blackout")) ?: return null
            // Both sides go through `parseBlackout`, so the comparison is between sorted lists.
            val expected = parseBlackout(command.payload.optJSONArray("dates")) ?: return null
            if (returned != expected) return null
            EmailSettingsReceipt(blackout = returned, bccAddress = null, signature = null, htmlSanitized = false, senderDefault = false)
        }
        "rotate_bcc" -> EmailSettingsReceipt(
            blackout = null,
            bccAddress = (data.opt("bccAddress") as? String)?.takeIf(::validSettingsEmail) ?: return null,
            signature = null,
            htmlSanitized = false,
            senderDefault = false,
        )
        "set_signature" -> {
            val senderId = command.payload.opt("senderIdentityId") as? String ?: return null
            val returned = data.optJSONObject("signatures")?.let { signatures ->
                val row = signatures.optJSONObject(senderId)
                // Both keys must be explicitly present here, which is stricter than
                // `parseSettingsSignature`, where a missing key counts as empty.
                if (row == null || !row.has("footerHtml") || !row.has("footerText")) return null
                parseSettingsSignature(row) ?: return null
            } ?: return null
            // The text footer must round-trip exactly; `optString` yields "" when the key is
            // missing.
            if (returned.text != command.payload.optString("footerText")) return null
            EmailSettingsReceipt(
                blackout = null,
                bccAddress = null,
                signature = returned,
                htmlSanitized = returned.html != command.payload.optString("footerHtml"),
                senderDefault = false,
            )
        }
        "set_sender_default" -> {
            val default = data.optJSONObject("default") ?: return null
            val scope = command.payload.opt("scope")
            // The workspace id and sender id must match, and `userId` must be present: equal to
            // the caller for a personal scope, and JSON null for a workspace scope.
            if (scope !in setOf("personal", "workspace") || default.opt("tenantId") != workspaceId ||
                default.opt("senderIdentityId") != command.payload.opt("senderIdentityId") ||
                !default.has("userId") || scope == "personal" && default.opt("userId") != userId ||
                scope == "workspace" && !default.isNull("userId")
            ) return null
            EmailSettingsReceipt(null, null, null, htmlSanitized = false, senderDefault = true)
        }
        else -> null
    }
}
