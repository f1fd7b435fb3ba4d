/*
 * Checks form API responses against strict shapes, ties a form to its page snapshot, and turns
 * user edits into minimal, normalized patches. Parsers and nativeFormSource wrap every check in
 * runCatching, so any failed require, cast or missing key gives null rather than an exception.
 * nativeFormData unwraps the response envelope, and the detail and submission parsers validate
 * what it returns. nativeFormSource then confirms that the detail matches a row of the page
 * snapshot. Edits flow from nativeFormDraftPatch to nativeFormChangedPatch to nativeFormPatch,
 * with unchanged keys removed before and after normalization.
 */
package ch.forwardslash.android.data

import java.net.URI
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * A non-string throws through error, and a string that does not match the pattern throws through
 * require. The pattern allows 1 to 200 characters, starting with a letter or digit. For example
 * "ab_1" passes and "_ab" fails.
 */
internal fun nativeFormId(value: Any?): String =
    (value as? String ?: error("Missing Form identity"))
        .also { require(Regex("[A-Za-z0-9][A-Za-z0-9_-]{0,199}").matches(it)) }

/**
 * Used both to check that a value serializes and as the comparison key for deciding whether a
 * value changed.
 */
internal fun nativeFormJson(value: Any?): String = nativePageSlideJson(value)

/**
 * The key set is used for exact shape checks, so any extra or missing key fails the equality.
 */
internal fun JSONObject.formKeys(): Set<String> = keys().asSequence().toSet()

/**
 * The result is non-null only for status 200 with "ok" equal to the Boolean true and an object
 * under "data". A string "true" fails the check.
 */
internal fun nativeFormData(response: ApiResponse): JSONObject? = runCatching {
    require(response.status == 200 && response.body?.opt("ok") == true)
    response.body!!.getJSONObject("data")
}.getOrNull()

/**
 * Any failure returns null. expected is the requested form id, and the response must carry exactly
 * that id.
 */
internal fun parseNativeFormDetail(response: ApiResponse, expected: String): NativeFormDetail? = runCatching {
    val data = requireNotNull(nativeFormData(response))
    val form = data.getJSONObject("form")
    require(
        data.formKeys() == setOf("form", "options") &&
            form.formKeys() == setOf(
                "id",
                "page_id",
                "title",
                "page_status",
                "public_url",
                "updated_at",
                "config",
                "problems"
            )
    )
    require(nativeFormId(form["id"]) == expected)
    val page = nativeFormId(form["page_id"])
    require(form["title"] is String && form["page_status"] in setOf("draft", "published"))
    require(form.has("public_url") && (form.isNull("public_url") || form["public_url"] is String))
    // Parsed only to reject a malformed timestamp; the original string stays inside the stored
    // form JSON.
    Instant.parse(form.getString("updated_at"))
    val problems = form.getJSONArray("problems")
    val allowed = setOf("unreadable", "email_field", "list_missing", "agent_missing", "mail_not_configured", "no_recipients")
    val seen = linkedSetOf<String>()
    repeat(problems.length()) {
        // seen.add returns false for a repeat, so a duplicated problem rejects the whole response,
        // just as an unknown one does.
        require(problems[it] is String && allowed.contains(problems.getString(it)) && seen.add(problems.getString(it)))
    }
    val config = form.getJSONObject("config")
    listOf("heading", "body", "submit_label", "success_message").forEach { require(config[it] is String) }
    listOf("enabled", "create_contact", "notification_enabled").forEach { require(config[it] is Boolean) }
    // Each of these keys must be present, but JSON null is accepted in place of a string.
    listOf("redirect_url", "list_id", "agent_id").forEach { require(config.has(it) && (config.isNull(it) || config[it] is String)) }
    val fields = config.getJSONArray("fields")
    require(fields.length() in 1..20)
    repeat(fields.length()) {
        val field = fields.getJSONObject(it)
        require(field["key"] is String && field["label"] is String && field["required"] is Boolean)
        require(field["type"] in setOf("text", "email", "tel", "textarea", "select", "checkbox"))
    }
    val recipients = config.getJSONArray("notification_recipients")
    require(recipients.length() <= 5)
    repeat(recipients.length()) { require(recipients[it] is String) }
    // Recipients are only allowed while notifications are enabled. A disabled form with one listed
    // recipient fails.
    require(config.getBoolean("notification_enabled") || recipients.length() == 0)
    // Called only for its check; the result is discarded.
    nativeFormJson(form)
    val options = data.getJSONObject("options")
    require(options.formKeys() == setOf("mail_configured", "lists", "agents") && options["mail_configured"] is Boolean)
    listOf("lists", "agents").forEach { group ->
        val entries = options.getJSONArray(group)
        val ids = linkedSetOf<String>()
        repeat(entries.length()) {
            val entry = entries.getJSONObject(it)
            // ids is recreated for each group, so ids need to be unique only within lists or
            // within agents. Names must be non-empty strings.
            require(entry.formKeys() == setOf("id", "name") && ids.add(nativeFormId(entry["id"])) && entry["name"] is String && entry.getString("name").isNotEmpty())
        }
    }
    // The options are validated but not kept; only the form object is stored, as a string.
    NativeFormDetail(expected, page, form.toString())
}.getOrNull()

internal fun parseNativeFormSubmissionRows(response: ApiResponse): List<NativeFormSubmission>? = runCatching {
    val data = requireNotNull(nativeFormData(response))
    val rows = data.getJSONArray("submissions")
    // More than 100 rows rejects the whole page instead of truncating it.
    require(rows.length() <= 100)
    val result = ArrayList<NativeFormSubmission>()
    repeat(rows.length()) {
        val row = rows.getJSONObject(it)
        val id = nativeFormId(row["id"])
        val submittedAt = row.getString("submitted_at")
        Instant.parse(submittedAt)
        val notification = row.getJSONObject("notification")
        require(notification["state"] in setOf("not_requested", "pending", "delivered", "failed") && notification["retryable"] is Boolean)
        val values = row.getJSONObject("values")
        // An empty values object passes, but any non-string value rejects the list.
        values.formKeys().forEach { key -> require(values[key] is String) }
        nativeFormJson(row)
        result.add(NativeFormSubmission(id, submittedAt, row.toString()))
    }
    // A repeated submission id anywhere in the page rejects the whole list.
    require(result.distinctBy { it.id }.size == result.size)
    result
}.getOrNull()

internal fun nativeFormSource(
    detail: NativeFormDetail,
    page: NativePageSlideSnapshot,
    submissions: List<NativeFormSubmission>?
): NativeFormSource? = runCatching {
    require(detail.pageId == page.original.id)
    // single throws when no row or more than one row has the form's id, so duplicate row ids give
    // null.
    val row = page.rows.single { it.id == detail.id }
    require(row.type in setOf("contact", "blocks"))
    if (row.type == "blocks") {
        val blocks = row.config.getJSONArray("blocks")
        // A blocks row counts only if at least one of its blocks has type "form".
        require((0 until blocks.length()).any { blocks.getJSONObject(it).opt("type") == "form" })
    }
    // The timestamps are compared as instants, so two spellings of the same moment still match.
    require(Instant.parse(detail.updatedAt) == Instant.parse(row.updatedAt))
    require(detail.json.getString("title") == JSONObject(page.page).getString("title"))
    require(detail.json.getString("page_status") == JSONObject(page.page).getString("status"))
    NativeFormSource(detail, page, submissions)
}.getOrNull()

/**
 * Validates user input and returns a normalized copy. Failures throw with a readable message and
 * must be caught by the caller. Only keys that are present are checked.
 */
internal fun nativeFormPatch(input: JSONObject): JSONObject {
    val allowed = setOf("title", "heading", "body", "fields", "submit_label", "success_message", "create_contact", "notification_enabled", "notification_recipients", "redirect_url", "list_id", "agent_id", "action")
    require(input.length() > 0 && input.formKeys().all { it in allowed }) { "Choose a supported Form change." }
    val patch = JSONObject(input.toString())
    // Optionally trims a present text value, checks its length and writes it back.
    fun text(key: String, min: Int, max: Int, trim: Boolean = true) {
        if (!patch.has(key)) return
        // A JSON null or non-string value fails the cast, so title and the other text keys cannot
        // be cleared here.
        var text = patch[key] as String
        if (trim) text = nativePageSlideTrim(text)
        require(text.length in min..max) { "Review the length of $key." }
        patch.put(key, text)
    }
    text("title", 1, 300)
    text("heading", 0, 300)
    // The body is not trimmed, so surrounding whitespace is kept and counts toward the 20000
    // limit.
    text("body", 0, 20000, false)
    if (patch.has("body")) {
        val body = patch.getString("body")
        require(nativeFormPlainIntroduction(body)) { "Introduction edits support plain text without <, > or &. Existing formatted content is preserved." }
    }
    text("submit_label", 1, 80)
    text("success_message", 0, 300)
    listOf("create_contact", "notification_enabled").forEach { if (patch.has(it)) require(patch[it] is Boolean) }
    // Null clears these keys and skips the checks. Non-null values are trimmed, with redirect_url
    // allowed 0 to 2048 characters and the ids 1 to 200.
    listOf("redirect_url", "list_id", "agent_id").forEach { if (patch.has(it) && !patch.isNull(it)) text(it, if (it == "redirect_url") 0 else 1, if (it == "redirect_url") 2048 else 200) }
    if (patch.has("redirect_url") && !patch.isNull("redirect_url")) {
        val value = patch.getString("redirect_url")
        val safe = value.isEmpty() || (value.startsWith("/") && !value.startsWith("//") && !value.contains('\\')) || runCatching {
            URI(value).let { it.scheme == "https" && it.host != null && it.userInfo == null }
        }.getOrDefault(false)
        require(safe) { "Use an HTTPS URL or a relative path." }
    }
    if (patch.has("action")) require(patch["action"] in setOf("enable", "disable"))
    if (patch.has("notification_recipients")) {
        val recipients = patch.getJSONArray("notification_recipients")
        require(recipients.length() <= 5)
        repeat(recipients.length()) { index ->
            val email = nativePageSlideTrim(recipients[index] as String)
            require(email.length <= 320 && Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$").matches(email))
            recipients.put(index, email)
        }
    }
    if (patch.has("fields")) {
        val fields = patch.getJSONArray("fields")
        require(fields.length() in 1..20)
        val keys = linkedSetOf<String>()
        val maps = linkedSetOf<String>()
        repeat(fields.length()) { index ->
            val field = fields.getJSONObject(index)
            require(field.formKeys().all { it in setOf("key", "label", "type", "required", "options", "mapsTo") })
            val key = nativePageSlideTrim(field["key"] as String)
            val label = nativePageSlideTrim(field["label"] as String)
            // Keys are checked after trimming, must start with a lowercase letter and be at most
            // 40 characters, and must be unique. "website" is not allowed.
            require(key.matches(Regex("[a-z][a-z0-9_]{0,39}")) && key != "website" && keys.add(key) && label.length in 1..100)
            field.put("key", key)
            field.put("label", label)
            val type = field["type"] as String
            require(type in setOf("text", "email", "tel", "textarea", "select", "checkbox") && field["required"] is Boolean)
            if (field.has("options")) {
                val options = field.getJSONArray("options")
                require(options.length() <= 50)
                repeat(options.length()) { option -> options.put(option, nativePageSlideTrim(options[option] as String).also { require(it.length in 1..100) }) }
            }
            // A select field needs at least one option; other types may omit options.
            require(type != "select" || field.has("options") && field.getJSONArray("options").length() > 0)
            val mapsTo = if (field.has("mapsTo")) field["mapsTo"] as String else null
            if (mapsTo != null) {
                require(mapsTo in setOf("contact.name", "contact.email", "contact.phone", "company.name", "consent", "none"))
                require(mapsTo != "contact.email" || type == "email")
                require(mapsTo != "contact.phone" || type == "tel")
                require(mapsTo != "consent" || type == "checkbox")
                // A checkbox may map only to "none" or "consent".
                require(type != "checkbox" || mapsTo in setOf("none", "consent"))
            }
            // Without mapsTo, the destination comes from the key: "email" becomes contact.email,
            // "company" becomes company.name, and any other key becomes none.
            val destination = mapsTo ?: when (key) { "name", "email", "phone" -> "contact.$key"; "company" -> "company.name"; "consent" -> "consent"; else -> "none" }
            // Each real destination may be used once. A field keyed "email" without mapsTo
            // conflicts with another field mapped to contact.email.
            require(destination == "none" || maps.add(destination))
        }
    }
    return patch
}

/**
 * True when the text has none of <, > or &; an empty string is true.
 */
internal fun nativeFormPlainIntroduction(value: String): Boolean =
    value.none { it == '<' || it == '>' || it == '&' }

/**
 * Works on a copy. The key is removed when the value equals the stored one, so the patch holds
 * only real differences. Values other than title are read from the form config.
 */
internal fun nativeFormEditChange(
    source: NativeFormSource,
    patch: JSONObject,
    key: String,
    value: Any
): JSONObject {
    val next = JSONObject(patch.toString())
    val current = if (key == "title") source.detail.json["title"] else source.detail.config[key]
    if (nativeFormJson(value) == nativeFormJson(current)) next.remove(key) else next.put(key, value)
    return next
}

internal fun nativeFormChangedPatch(source: NativeFormSource, input: JSONObject): JSONObject {
    val patch = JSONObject(input.toString())
    patch.formKeys().forEach { key ->
            val current = when (key) {
                "title" -> source.detail.json["title"]
                "action" -> if (source.detail.config.getBoolean("enabled")) "enable" else "disable"
                else -> source.detail.config.opt(key)
            }
            // The first pass drops unchanged raw values, so a value that is unchanged is not
            // checked by nativeFormPatch.
            if (nativeFormJson(patch[key]) == nativeFormJson(current)) patch.remove(key)
        }
    // An empty patch is returned as is, because nativeFormPatch rejects empty input.
    if (patch.length() == 0) return patch
    // The second pass drops values that match only after normalization. For example, the title "
    // Contact " is removed when the current title is "Contact". The result may end up empty.
    return nativeFormPatch(patch).also { normalized -> normalized.formKeys().forEach { key ->
        val current = when (key) {
            "title" -> source.detail.json["title"]
            "action" -> if (source.detail.config.getBoolean("enabled")) "enable" else "disable"
            else -> source.detail.config.opt(key)
        }
        if (nativeFormJson(normalized[key]) == nativeFormJson(current)) normalized.remove(key)
    } }
}

internal fun nativeFormDraftPatch(source: NativeFormSource, draft: NativeFormDraft): JSONObject {
    val patch = draft.patch
    if (patch.opt("notification_recipients") is JSONArray) {
        val recipients = patch.getJSONArray("notification_recipients")
        // Entries that are blank after trimming are removed. The remaining entries are kept
        // untrimmed here, and nativeFormPatch trims them later.
        patch.put("notification_recipients", JSONArray((0 until recipients.length()).map { recipients.getString(it) }.filter { nativePageSlideTrim(it).isNotEmpty() }))
    }
    return nativeFormChangedPatch(source, patch)
}
