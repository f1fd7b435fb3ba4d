/*
 * Bundles setting definitions, a role string and setting values keyed by string.
 */
package ch.forwardslash.android.data

import java.net.URI
import java.net.URLEncoder
import org.json.JSONException
import org.json.JSONObject

data class OrganizationSettings(
    val definitions: List<OrganizationSettingDefinition>,
    val role: String,
    val values: Map<String, OrganizationSettingValue>,
)

/*
 * Checks and converts the organization settings that a workspace API exchanges as JSON.
 * parseOrganizationSettings reads a registry response of setting definitions and a settings
 * response of current values. It returns null when anything is malformed or the two responses
 * disagree, so callers get either a fully consistent OrganizationSettings or nothing. For an edit,
 * organizationSettingValue turns the typed text into a typed value, and organizationSettingPayload
 * wraps it after a role check. organizationSettingConfirmed then checks that the reply reports
 * exactly that key as updated. Role ranks are defined once in canChangeOrganizationSetting and
 * also drive the payload check.
 */
fun organizationSettingsPath(workspaceId: String): String {
    // Blank ids, dot segments, ids over 200 characters, control characters and slashes are
    // rejected, so the id always stays a single path segment.
    require(workspaceId.isNotBlank() && workspaceId !in setOf(".", "..") &&
        workspaceId.length <= 200 &&
        workspaceId.none { Character.isISOControl(it) || it == '/' || it == '\\' }) {
        "Choose an available workspace."
    }
    // URLEncoder uses form encoding, which turns spaces into '+'. Replacing them gives path
    // encoding, so "my team" becomes "my%20team".
    val encoded = URLEncoder.encode(workspaceId, Charsets.UTF_8.name())
        .replace("+", "%20")
    return "/api/organizations/$encoded/settings"
}

fun canChangeOrganizationSetting(role: String, definition: OrganizationSettingDefinition): Boolean {
    val rank = mapOf("member" to 1, "admin" to 2, "owner" to 3)
    // An unknown role ranks 0 and an unknown required role ranks 99, so either one denies the
    // change. For example, admin (2) against a required owner (3) gives false.
    return (rank[role] ?: 0) >= (rank[definition.requiredRole] ?: 99)
}

fun parseOrganizationValues(body: JSONObject?): Map<String, OrganizationSettingValue>? {
    // A missing data or settings level gives null rather than an empty map.
    val settings = body?.optJSONObject("data")?.optJSONObject("settings") ?: return null
    val values = mutableMapOf<String, OrganizationSettingValue>()
    val keys = settings.keys()
    while (keys.hasNext()) {
        val key = keys.next()
        // One entry that is not an object or lacks boolean flags rejects the whole body.
        val value = settings.optJSONObject(key) ?: return null
        val secret = value.opt("isSecret") as? Boolean ?: return null
        val override = value.opt("isOverride") as? Boolean ?: return null
        // A secret entry may hold any type. A non-secret entry must be JSON null, String, Boolean
        // or Number.
        val raw = when {
            value.isNull("value") -> null
            secret ||
                value.opt("value") is String ||
                value.opt("value") is Boolean ||
                value.opt("value") is Number -> value.opt("value")
            else -> return null
        }
        values[key] = OrganizationSettingValue(
            value = if (secret) null else raw,
            secret = secret,
            override = override,
        )
    }
    return values
}

fun parseOrganizationSettings(
    registryBody: JSONObject?,
    settingsBody: JSONObject?,
): OrganizationSettings? {
    val data = registryBody?.optJSONObject("data") ?: return null
    val role = data.opt("currentRole") as? String ?: return null
    if (role !in setOf("member", "admin", "owner")) return null
    val registry = data.optJSONArray("registry") ?: return null
    val definitions = buildList {
        for (index in 0 until registry.length()) {
            // These return-null statements leave parseOrganizationSettings itself through the
            // inline buildList, so one bad definition rejects the whole registry.
            val source = registry.optJSONObject(index) ?: return null
            fun required(name: String): String? =
                (source.opt(name) as? String)?.takeIf(String::isNotBlank)
            val key = required("key") ?: return null
            val group = required("group") ?: return null
            val label = required("label") ?: return null
            val type = required("type") ?: return null
            if (type !in setOf("text", "number", "boolean", "select", "color", "secret")) return null
            val secret = source.opt("isSecret") as? Boolean ?: return null
            val requiredRole = required("requiredRole") ?: return null
            if (requiredRole !in setOf("member", "admin", "owner")) return null
            val optionsJson = source.optJSONArray("options")
            // A missing options array is allowed. A present option with a non-string value or a
            // blank label rejects everything, although an empty option value is accepted.
            val options = buildList {
                if (optionsJson != null) {
                    for (optionIndex in 0 until optionsJson.length()) {
                        val option = optionsJson.optJSONObject(optionIndex) ?: return null
                        val optionValue = option.opt("value") as? String ?: return null
                        val optionLabel = option.opt("label") as? String ?: return null
                        if (optionLabel.isBlank()) return null
                        add(optionValue to optionLabel)
                    }
                }
            }
            // A select setting needs at least one option and unique option values.
            if (type == "select" && (
                    options.isEmpty() ||
                        options.map { option -> option.first }.toSet().size != options.size
                    )
            ) return null
            add(
                OrganizationSettingDefinition(
                    key = key,
                    group = group,
                    label = label,
                    description = required("description"),
                    type = type,
                    options = options,
                    secret = secret || type == "secret",
                    requiredRole = requiredRole,
                )
            )
        }
    }
    // Duplicate keys reject the registry.
    if (definitions.size != definitions.map { definition -> definition.key }.toSet().size) return null
    val values = parseOrganizationValues(settingsBody) ?: return null
    // Every definition needs a value whose secret flag matches. A missing value compares null to a
    // Boolean and rejects, while values for unknown keys are ignored.
    if (definitions.any { definition ->
            values[definition.key]?.secret != definition.secret
        }) return null
    // Non-secret values must match the type declared in the registry.
    if (definitions.any { definition ->
            val value = values[definition.key]?.value
            // Secret values were nulled by parseOrganizationValues, so they skip the type check.
            if (definition.secret) return@any false
            // Numbers must be finite and whole within Int range. For example, 3.0 passes and 3.5
            // fails, and 1e10 fails because toInt clamps it to Int.MAX_VALUE.
            when (definition.type) {
                "boolean" -> value !is Boolean
                "number" -> value !is Number ||
                    !value.toDouble().isFinite() ||
                    value.toDouble() != value.toInt().toDouble()
                else -> value !is String
            }
        }) return null
    return OrganizationSettings(definitions, role, values)
}

fun organizationSettingValue(
    definition: OrganizationSettingDefinition,
    text: String,
): Any {
    // Text, secret and any other type pass the raw text through unchanged.
    val value: Any = when (definition.type) {
        "boolean" -> {
            require(text == "true" || text == "false") { "Choose on or off." }
            // Only the exact lowercase words are accepted; "True" throws.
            text == "true"
        }
        "number" -> text.toIntOrNull() ?: throw IllegalArgumentException("Enter a whole number.")
        "select" -> {
            require(definition.options.any { option -> option.first == text }) {
                "Choose a supported option."
            }
            text
        }
        "color" -> {
            // Only the trimmed color is checked and returned, and three or six hex digits are
            // allowed, so " #123456 " yields "#123456".
            val color = text.trim()
            require(Regex("""#([0-9a-fA-F]{3}){1,2}""").matches(color)) {
                "Enter a color such as #123456."
            }
            color
        }
        else -> text
    }
    // The length limit applies to the original text for every type, after conversion has already
    // succeeded.
    require(text.length <= 5000) { "Enter a shorter setting value." }
    // Key rules add to the type rules, and keys not listed here get only the type checks.
    when (definition.key) {
        "brand.name", "sending.default_from_name" ->
            require(text.trim().length in 1..100) { "Enter a name of up to 100 characters." }
        "sending.default_from_email",
        "sending.default_reply_to",
        "sending.bcc_email",
        "campaigns.default_form_email" -> {
            // Only the default sender address is mandatory; the others may be left empty.
            require((text.isEmpty() && definition.key != "sending.default_from_email") ||
                text.matches(Regex("""[^\s@]+@[^\s@]+\.[^\s@]+"""))) {
                "Enter a valid email address."
            }
        }
        "brand.logo_url" -> {
            if (text.isNotEmpty()) {
                val uri = runCatching { URI(text) }.getOrNull()
                require(uri != null && uri.scheme in setOf("http", "https") &&
                    uri.host?.isNotBlank() == true && uri.userInfo == null) {
                    "Enter a hosted HTTP or HTTPS logo URL."
                }
            }
        }
        "locale.timezone" -> require(validSettingsTimezone(text)) { "Choose a valid IANA timezone." }
        "security.session_duration_days" ->
            require(value is Int && value in 1..365) { "Enter between 1 and 365 days." }
        "security.max_trust_days" ->
            require(value is Int && value in 1..90) { "Enter between 1 and 90 days." }
    }
    return value
}

internal fun validSettingsTimezone(value: String) = value in java.time.ZoneId.getAvailableZoneIds()

@Throws(JSONException::class)
fun organizationSettingPayload(
    pending: PendingOrganizationSetting,
    role: String,
): JSONObject {
    // A failed check throws IllegalArgumentException whose message names the required role.
    require(canChangeOrganizationSetting(role, pending.definition)) {
        "This setting requires a workspace ${pending.definition.requiredRole}."
    }
    // The payload holds only the one key and its value.
    return JSONObject().put(pending.definition.key, pending.value)
}

fun organizationSettingConfirmed(
    body: JSONObject?,
    pending: PendingOrganizationSetting,
): Boolean {
    val updatedKeys = body?.optJSONObject("data")?.optJSONArray("updatedKeys") ?: return false
    // The reply must list exactly one updated key, and it must be the pending one.
    if (updatedKeys.length() != 1 || updatedKeys.opt(0) != pending.definition.key) return false
    // The same reply body must also echo the setting under data.settings.
    val value = parseOrganizationValues(body)?.get(pending.definition.key) ?: return false
    // The value must now be an override with a matching secret flag. Secret values are nulled, so
    // for them only the flag is compared.
    return value.override && value.secret == pending.definition.secret &&
        (value.secret || value.value == pending.value)
}
