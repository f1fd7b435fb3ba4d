/*
 * Turns loosely shaped JSON and field maps into typed form data. isFormPublished reads a publish
 * status, and parseFormSubmissions walks a submissions array into FormSubmission records with
 * filtered, capped values. parseFormSubmissionState normalises nested state strings, which
 * formSubmissionStateLabel can later turn into readable text.
 */
package ch.forwardslash.android.data

import org.json.JSONObject

/**
 * The first status key with a non-null value decides the result, so a page_status of draft returns
 * false even when publishedAt is set. Timestamps count only when no status key holds a value.
 */
fun isFormPublished(fields: Map<String, String?>): Boolean {
    fields["page_status"]?.let { return it.equals("published", ignoreCase = true) }
    fields["pageStatus"]?.let { return it.equals("published", ignoreCase = true) }
    fields["status"]?.let { return it.equals("published", ignoreCase = true) }
    fields["state"]?.let { return it.equals("published", ignoreCase = true) }
    if (!fields["publishedAt"].isNullOrBlank()) return true
    if (!fields["published_at"].isNullOrBlank()) return true
    return false
}

/**
 * Example: not_requested becomes Not requested.
 */
fun formSubmissionStateLabel(state: String): String =
    state.replace('_', ' ').replaceFirstChar { it.uppercase() }

/**
 * Accepts submissions at the top level or under data. An item with no object, no non-blank string
 * id or no values object makes the whole call return null, because those returns leave this
 * function rather than the lambda.
 */
fun parseFormSubmissions(root: JSONObject?): List<FormSubmission>? {
    if (root == null) return null
    val data = root.optJSONObject("data") ?: root
    val array = data.optJSONArray("submissions") ?: return null
    return (0 until array.length()).mapNotNull { index ->
        val item = array.optJSONObject(index) ?: return null
        val id = item.opt("id") as? String ?: return null
        if (id.isBlank()) return null
        val values = item.optJSONObject("values") ?: return null
        // Drops sensitive keys, keeps the first 50 in iteration order, then sorts them. A JSON
        // null becomes an empty string, strings are cut to 1000 chars, and nested objects or
        // arrays are skipped.
        val safeValues = values.keys().asSequence()
            .filterNot { key -> isSensitiveCrmFieldKey(key) }
            .take(50)
            .sorted()
            .mapNotNull { key ->
                val entry = values.opt(key) ?: return@mapNotNull null
                val value = when (entry) {
                    JSONObject.NULL -> ""
                    is String -> entry.take(1_000)
                    is Number, is Boolean -> entry.toString()
                    else -> return@mapNotNull null
                }
                key to value
            }
            .toList()
        val notification = item.optJSONObject("notification") ?: JSONObject()
        val outcomes = item.optJSONObject("outcomes") ?: JSONObject()
        FormSubmission(
            id = id,
            submittedAt = (item.opt("submitted_at") as? String)?.takeIf { it.isNotBlank() }
                ?: (item.opt("submittedAt") as? String)?.takeIf { it.isNotBlank() },
            answers = safeValues,
            notificationState = parseFormSubmissionState(notification),
            notificationRetryable = notification.opt("retryable") == true,
            contactId = (item.opt("contact_id") as? String)?.takeIf { it.isNotBlank() },
            notificationErrorCode = (notification.opt("error_code") as? String)
                ?.takeIf { it.matches(Regex("[A-Za-z0-9_-]{1,100}")) },
            outcomes = listOf("list", "sequence", "consent").map { key ->
                key to parseFormSubmissionState(outcomes.optJSONObject(key))
            }
        )
    }.distinctBy { it.id }
}

/**
 * An absent state gives not_requested. Anything that is not 1 to 60 lowercase letters or
 * underscores gives unknown.
 */
private fun parseFormSubmissionState(value: JSONObject?): String {
    val state = value?.opt("state") as? String ?: return "not_requested"
    return state.takeIf { it.matches(Regex("[a-z_]{1,60}")) } ?: "unknown"
}
