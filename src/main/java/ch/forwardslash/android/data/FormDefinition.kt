/*
 * Converts CRM form definitions between JSON and CrmFormDefinition. parseFormDefinition reads an
 * object that may wrap the form under "data" and "form" and keep settings under "config". It
 * returns null rather than throwing when the id, title or any field is unusable. formCreatePayload
 * and formUpdatePayload go the other way. They check lengths, counts and allowed values with
 * require, which throws IllegalArgumentException with a user-facing message before any JSON is
 * built.
 */
package ch.forwardslash.android.data

import java.util.regex.Pattern
import org.json.JSONArray
import org.json.JSONObject

fun parseFormDefinition(root: JSONObject?): CrmFormDefinition? {
    // Each level falls back to its parent, so a bare form object, one under "form" or one under
    // "data" all parse; only a null root returns null here.
    val payload = root?.optJSONObject("data") ?: root ?: return null
    val object0 = payload.optJSONObject("form") ?: payload
    val config = object0.optJSONObject("config") ?: object0
    val id = object0.optString("id").ifBlank { return null }
    // The title falls back to "name"; if both are blank, the definition is rejected.
    val title = object0.optString("title", object0.optString("name")).ifBlank { return null }
    // Fields are looked up in config first, then on the form object; with neither present the form
    // parses with an empty field list.
    val array = config.optJSONArray("fields") ?: object0.optJSONArray("fields") ?: JSONArray()
    // More than 20 fields rejects the definition rather than truncating it.
    if (array.length() > 20) return null
    // A single malformed field rejects the whole definition.
    var invalidField = false
    val types = setOf("text", "email", "tel", "textarea", "select", "checkbox")
    val fields = (0 until array.length()).mapNotNull {
        val field = array.optJSONObject(it) ?: run { invalidField = true; return@mapNotNull null }
        val key = field.optString("key").ifBlank { invalidField = true; return@mapNotNull null }
        val label = field.optString("label").ifBlank { invalidField = true; return@mapNotNull null }
        // Any type outside this set, including a missing one, marks the field invalid.
        val type = field.optString("type").takeIf { it in types } ?: run { invalidField = true; return@mapNotNull null }
        val options = field.optJSONArray("options")
        CrmFormField(
            key = key,
            label = label,
            type = type,
            required = field.optBoolean("required"),
            options = (0 until (options?.length() ?: 0)).map { option -> options!!.optString(option) },
            mapsTo = field.optString("mapsTo")
        )
    }
    if (invalidField) return null
    val recipients = config.optJSONArray("notification_recipients")
    return CrmFormDefinition(
        id = id,
        title = title,
        heading = config.optString("heading"),
        body = config.optString("body"),
        fields = fields,
        submitLabel = config.optString("submit_label", "Submit"),
        successMessage = config.optString("success_message", "Thank you."),
        createContact = config.optBoolean("create_contact"),
        notificationEnabled = config.optBoolean("notification_enabled"),
        notificationRecipients = (0 until (recipients?.length() ?: 0)).mapNotNull {
            recipients!!.optString(it).ifBlank { null }
        },
        redirectUrl = config.optString("redirect_url")
    )
}

/**
 * The title is trimmed before the check, so "   " becomes empty and throws.
 */
fun formCreatePayload(title: String): JSONObject = JSONObject().put(
    "title",
    title.trim().takeIf { it.isNotEmpty() && it.length <= 300 }
        ?: throw IllegalArgumentException("Form title must contain 1 to 300 characters.")
)

fun formUpdatePayload(form: CrmFormDefinition): JSONObject {
    val title = form.title.trim()
    val heading = form.heading
    val body = form.body
    val redirect = form.redirectUrl
    val fields = form.fields
    // Only the title is trimmed; heading and body are measured and sent as given.
    require(title.isNotEmpty() && title.length <= 300 &&
        heading.length <= 300 && body.length <= 10_000) {
        "Review the form title and page content."
    }
    require(form.submitLabel.length <= 100 &&
        form.successMessage.length <= 1_000 &&
        redirect.length <= 2_000) {
        "A form field exceeds its maximum length."
    }
    require(fields.size in 1..20 &&
        fields.map { it.key.trim() }.toSet().size == fields.size) {
        "Add between 1 and 20 uniquely keyed form fields."
    }

    // Allows 1 to 40 characters starting with a lowercase letter: "first_name" passes, "1st" and
    // "First" fail.
    val keyPattern = Pattern.compile("^[a-z][a-z0-9_]{0,39}$")
    // An empty mapping means none and is left out of the JSON by the mapsTo check below.
    val allowedMappings = setOf("", "contact.name", "contact.email", "contact.phone",
        "company.name", "consent", "none")
    val allowedTypes = setOf("text", "email", "tel", "textarea", "select", "checkbox")
    val payloadFields = JSONArray()
    fields.forEach { source ->
        val key = source.key.trim()
        val label = source.label.trim()
        require(keyPattern.matcher(key).matches() && label.isNotEmpty() && label.length <= 100) {
            "Each form field needs a valid key and label."
        }
        require(source.type in allowedTypes && source.mapsTo in allowedMappings) {
            "Choose a supported answer type and mapping."
        }
        val field = JSONObject().put("key", key).put("label", label)
            .put("type", source.type).put("required", source.required)
        // Options are sent only for select fields; any options on other types are dropped.
        if (source.type == "select") {
            // Blank choices are removed before counting, so [" ", "Yes"] counts as one option.
            val options = source.options.map(String::trim).filter(String::isNotEmpty)
            require(options.isNotEmpty() && options.size <= 50 &&
                options.all { it.length <= 200 }) {
                "Select fields need 1 to 50 choice options."
            }
            field.put("options", JSONArray(options))
        }
        if (source.mapsTo.isNotEmpty()) field.put("mapsTo", source.mapsTo)
        payloadFields.put(field)
    }
    val recipients = form.notificationRecipients.map(String::trim).filter(String::isNotEmpty)
    require(recipients.size <= 5 && recipients.all {
        it.length <= 320 && Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$").matches(it)
    }) {
        "Enter up to five valid notification email addresses."
    }

    // A blank redirect URL is written as JSON null rather than an empty string.
    return JSONObject().put("title", title).put("heading", heading).put("body", body)
        .put("fields", payloadFields).put("submit_label", form.submitLabel)
        .put("success_message", form.successMessage)
        .put("create_contact", form.createContact)
        .put("notification_enabled", form.notificationEnabled)
        .put("notification_recipients", JSONArray(recipients))
        .put("redirect_url", redirect.ifBlank { JSONObject.NULL })
}
