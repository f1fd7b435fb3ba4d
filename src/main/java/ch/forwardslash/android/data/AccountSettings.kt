/*
 * Reads and builds the account settings exchanged with /api/auth/me, /api/auth/password,
 * /api/settings/2fa and /api/settings/notifications: the profile with its memberships, the
 * profile payload (a changed sign-in email carries the current password) and its confirmation,
 * the two-step verification status, secret and recovery codes, the password payload, and the
 * notification rows, changes and digest. Parsers return null on any malformed field.
 */
package ch.forwardslash.android.data

import org.json.JSONArray
import org.json.JSONObject

/** The countries and currencies the profile offers. */
val SETTINGS_COUNTRIES = listOf("AT", "BE", "CH", "DE", "DK", "ES", "FI", "FR", "GB", "IE", "IT", "LI", "LU", "NL", "NO", "PT", "SE", "US")
/**
 * accountProfilePayload checks a changed currency against this list.
 */
val SETTINGS_CURRENCIES = listOf("CHF", "EUR", "GBP", "USD")

/** The notification channels, wire value to label, in display order. */
val NOTIFICATION_CHANNELS = linkedMapOf("in_app" to "In app", "email" to "Email", "push" to "Push")

private val ACCOUNT_EMAIL = Regex("[^\\s@]+@[^\\s@]+\\.[^\\s@]+")

/**
 * Only a non-blank string value counts. A number, a blank string or a missing key all give null.
 */
private fun JSONObject.accountText(key: String): String? = (opt(key) as? String)?.takeIf { it.isNotBlank() }

/**
 * Id and email are required, and a missing one makes the whole user null. The other fields are
 * optional.
 */
fun parseAccountUser(user: JSONObject?): CrmAccountUser? {
    if (user == null) return null
    return CrmAccountUser(
        id = user.accountText("id") ?: return null,
        name = user.accountText("name"),
        email = user.accountText("email") ?: return null,
        pendingEmail = user.accountText("pendingEmail"),
        country = user.accountText("country"),
        locale = user.accountText("locale"),
        currency = user.accountText("currency"),
    )
}

/**
 * Needs both data and a valid user. supportSession is true only when its object reports active as
 * true, and a missing object gives false.
 */
fun parseAccountSettings(body: JSONObject?): CrmAccountSettings? {
    val data = body?.optJSONObject("data") ?: return null
    val user = parseAccountUser(data.optJSONObject("user")) ?: return null
    return CrmAccountSettings(
        user = user,
        workspaceCurrency = data.optJSONObject("workspace")?.accountText("currency"),
        memberships = parseWorkspaceContext(data).options,
        supportSession = data.optJSONObject("supportSession")?.optBoolean("active") == true,
    )
}

/**
 * A missing locale becomes "en". A missing currency falls back to the workspace's currency, then
 * to empty.
 */
fun CrmAccountSettings.toDraft() = AccountSettingsDraft(
    name = user.name.orEmpty(),
    email = user.email,
    country = user.country.orEmpty(),
    locale = user.locale ?: "en",
    currency = user.currency ?: workspaceCurrency.orEmpty(),
)

/**
 * Only fields that differ from the baseline are sent. A new sign-in email (neither the current nor
 * the pending one) is sent with the current password.
 */
fun accountProfilePayload(
    draft: AccountSettingsDraft,
    current: CrmAccountSettings,
    currentPassword: String,
    baseline: AccountSettingsDraft,
): JSONObject {
    // Each check below throws IllegalArgumentException with a message meant for the user.
    val payload = JSONObject()
    val name = draft.name.trim()
    // The name is checked even when unchanged, so a stored name longer than 200 characters blocks
    // every save.
    require(name.length in 1..200) { "Enter a name of up to 200 characters." }
    // Changes are measured against the baseline draft, not the server's user.
    if (name != baseline.name) payload.put("name", name)
    if (draft.country != baseline.country) payload.put("country", draft.country)
    if (draft.locale != baseline.locale) payload.put("locale", draft.locale)
    // A currency is validated only when it differs from the baseline. The country is sent without
    // a check.
    if (draft.currency != baseline.currency) {
        require(draft.currency in SETTINGS_CURRENCIES) { "Choose a supported currency." }
        payload.put("currency", draft.currency)
    }
    val email = draft.email.trim()
    if (email != current.user.email && email != current.user.pendingEmail) {
        require(email.length <= 320 && ACCOUNT_EMAIL.matches(email)) { "Enter a valid email address." }
        require(currentPassword.isNotBlank()) { "Enter your current password to change the sign-in email." }
        payload.put("email", email).put("currentPassword", currentPassword)
    }
    // An unchanged draft throws rather than sending an empty object.
    require(payload.length() > 0) { "Change a value before saving." }
    return payload
}

/** True when the returned user is the same account and shows every value that was sent. */
fun accountProfileConfirmed(user: CrmAccountUser, current: CrmAccountSettings, payload: JSONObject): Boolean =
    user.id == current.user.id &&
        (!payload.has("name") || user.name == payload.optString("name")) &&
        (!payload.has("country") || user.country.orEmpty() == payload.optString("country")) &&
        (!payload.has("locale") || user.locale == payload.optString("locale")) &&
        (!payload.has("currency") || user.currency == payload.optString("currency")) &&
        (!payload.has("email") || payload.optString("email").let { it == user.email || it == user.pendingEmail })

/**
 * Both fields must be real booleans. A missing or mistyped one gives null.
 */
fun parseAccountTwoFactor(body: JSONObject?): AccountTwoFactor? {
    val data = body?.optJSONObject("data") ?: return null
    return AccountTwoFactor(
        enabled = data.opt("enabled") as? Boolean ?: return null,
        pending = data.opt("pending") as? Boolean ?: return null,
    )
}

/** The base32 secret of a started setup. */
fun parseTwoFactorSecret(body: JSONObject?): String? =
    body?.optJSONObject("data")?.accountText("secret")?.takeIf { Regex("[A-Z2-7]{16,128}").matches(it) }

/** The recovery codes of a confirmed setup; null unless the status says enabled. */
fun parseTwoFactorRecoveryCodes(body: JSONObject?): List<String>? {
    val data = body?.optJSONObject("data") ?: return null
    // Only an enabled value of exactly true passes. A missing flag or a string "true" does not.
    if (data.opt("enabled") != true) return null
    val codes = data.optJSONArray("recoveryCodes") ?: return null
    // One non-string entry or an empty array makes the whole result null.
    return (0 until codes.length()).map { codes.opt(it) as? String ?: return null }.takeIf { it.isNotEmpty() }
}

/** A six-digit authenticator code or a recovery code. */
fun twoFactorCodePayload(code: String): JSONObject {
    // The value is trimmed first. Six digits, as in "123456", or two groups of four letters or
    // digits, as in "ab12-CD34", are accepted.
    val value = code.trim()
    require(Regex("[0-9]{6}").matches(value) || Regex("[A-Za-z0-9]{4}-[A-Za-z0-9]{4}").matches(value)) {
        "Enter the six-digit code or a recovery code."
    }
    return JSONObject().put("code", value)
}

/**
 * The checks run in this order, so the first failing rule decides the message. The new password
 * must be 8 to 500 characters long.
 */
fun accountPasswordPayload(current: String, new: String, repeat: String): JSONObject {
    require(current.isNotEmpty()) { "Enter your current password." }
    require(new.length in 8..500) { "Choose a password of at least 8 characters." }
    require(new == repeat) { "The new passwords do not match." }
    require(new != current) { "Choose a password that differs from the current one." }
    return JSONObject().put("currentPassword", current).put("newPassword", new)
}

/**
 * The returns inside the lambdas leave this function, so one missing channel cell makes the whole
 * row null.
 */
private fun parseNotificationRow(row: JSONObject?, group: Boolean): NotificationSettingsRow? {
    if (row == null) return null
    val cells = row.optJSONObject("cells") ?: return null
    // The version must be an Int of at least 0, and it is echoed in change payloads.
    return NotificationSettingsRow(
        id = row.accountText("id") ?: return null,
        group = group,
        version = (row.opt("version") as? Int)?.takeIf { it >= 0 } ?: return null,
        cells = NOTIFICATION_CHANNELS.keys.associateWith { channel ->
            val cell = cells.optJSONObject(channel) ?: return null
            // All three flags must be booleans, and the reason is optional.
            NotificationCell(
                enabled = cell.opt("enabled") as? Boolean ?: return null,
                mandatory = cell.opt("mandatory") as? Boolean ?: return null,
                available = cell.opt("available") as? Boolean ?: return null,
                reason = cell.accountText("reason"),
            )
        },
    )
}

/**
 * One malformed row in either array, or a missing digest, makes the whole result null.
 */
fun parseNotificationSettings(body: JSONObject?): NotificationSettings? {
    val data = body?.optJSONObject("data") ?: return null
    // The return inside map leaves rows, so a single bad entry turns that array into null.
    fun rows(key: String, group: Boolean): List<NotificationSettingsRow>? {
        val array = data.optJSONArray(key) ?: return null
        return (0 until array.length()).map { parseNotificationRow(array.optJSONObject(it), group) ?: return null }
    }
    val digest = data.optJSONObject("digest") ?: return null
    return NotificationSettings(
        groups = rows("groups", true) ?: return null,
        events = rows("events", false) ?: return null,
        digest = NotificationDigest(
            cadence = digest.accountText("cadence")?.takeIf { it in setOf("off", "hourly", "daily", "weekly") } ?: return null,
            hour = (digest.opt("hour") as? Int)?.takeIf { it in 0..23 } ?: return null,
            timezone = digest.accountText("timezone") ?: return null,
        ),
    )
}

/**
 * For example, ("deal.stage_changed", true) becomes "Deal stage changed (all)".
 */
fun notificationSettingLabel(id: String, group: Boolean): String =
    id.replace('.', ' ').replace('_', ' ').replaceFirstChar { it.uppercase() } + if (group) " (all)" else ""

/** One cell change, naming the row version it was made against. */
fun notificationChangePayload(setting: PendingNotificationSetting): JSONObject {
    // The channel must be one of the row's cells. Otherwise IllegalArgumentException is thrown.
    val cell = setting.row.cells[setting.channel] ?: throw IllegalArgumentException("Choose a supported channel.")
    // Mandatory or unavailable cells cannot change, so no payload is built for them.
    require(cell.available && !cell.mandatory) { "This preference cannot be changed." }
    return JSONObject().put("changes", JSONArray().put(JSONObject().put("id", setting.row.id).put("group", setting.row.group)
        .put("channel", setting.channel).put("enabled", setting.enabled).put("version", setting.row.version)))
}

/** True when the reply saved this change and shows the cell with the chosen value. */
fun notificationChangeConfirmed(body: JSONObject?, setting: PendingNotificationSetting): Boolean {
    // Only the first result is read, and it must name this row and channel and report saved as
    // true.
    val result = body?.optJSONObject("data")?.optJSONArray("results")?.optJSONObject(0) ?: return false
    if (result.opt("id") != setting.row.id || result.opt("channel") != setting.channel || result.opt("saved") != true) return false
    // The reply must also parse as full settings, and the row is looked up in groups or events
    // according to its group flag.
    val settings = parseNotificationSettings(body) ?: return false
    val row = (if (setting.row.group) settings.groups else settings.events).firstOrNull { it.id == setting.row.id } ?: return false
    return row.cells[setting.channel]?.enabled == setting.enabled
}

/**
 * Repeats the parser's cadence and hour rules. The timezone is checked by validSettingsTimezone.
 */
fun notificationDigestPayload(digest: NotificationDigest): JSONObject {
    require(digest.cadence in setOf("off", "hourly", "daily", "weekly") && digest.hour in 0..23) { "Choose a supported digest schedule." }
    require(validSettingsTimezone(digest.timezone)) { "Choose a valid IANA timezone." }
    return JSONObject().put("digest", JSONObject().put("cadence", digest.cadence).put("hour", digest.hour).put("timezone", digest.timezone))
}
