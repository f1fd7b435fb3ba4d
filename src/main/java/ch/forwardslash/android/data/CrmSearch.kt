/*
 * Turns an API response into a search result. Failures pass through. Otherwise the six category
 * arrays inside "data" are read in a fixed order, and each row is checked and flattened into a
 * CrmSearchItem. Checking is all-or-nothing: one missing array or bad row fails the whole search
 * instead of dropping that row.
 */
package ch.forwardslash.android.data

import org.json.JSONObject

fun parseCrmSearch(response: ApiResponse): CrmSearchResult {
    if (!response.isSuccess) {
        return CrmSearchResult.Failed(response.message ?: "Search could not be completed. Try again.")
    }
    val data = response.body?.optJSONObject("data")
        ?: return CrmSearchResult.Failed("The search response was incomplete. Try again.")
    val items = buildList {
        // Pairs each array key with the type its rows must declare; this order also sets item
        // order, companies first and notes last.
        for ((key, type) in listOf(
            "companies" to "company",
            "contacts" to "contact",
            "tasks" to "task",
            "emails" to "email",
            "calls" to "call",
            "notes" to "note",
        )) {
            val array = data.optJSONArray(key)
                ?: return@parseCrmSearch CrmSearchResult.Failed("The search response was incomplete. Try again.")
            for (index in 0 until array.length()) {
                val row = array.optJSONObject(index)
                    ?: return@parseCrmSearch CrmSearchResult.Failed("The CRM returned a search result that could not be displayed.")
                // A row filed under the wrong array, such as a "contact" in "tasks", is rejected
                // rather than moved.
                if (row.opt("type") as? String != type) {
                    return@parseCrmSearch CrmSearchResult.Failed("The CRM returned a search result that could not be displayed.")
                }
                // Absent or non-string values become empty and so fail the blank check below.
                val id = (row.opt("id") as? String).orEmpty()
                val label = (row.opt("label") as? String).orEmpty()
                if (id.isBlank() || label.isBlank()) {
                    return@parseCrmSearch CrmSearchResult.Failed("The CRM returned a search result that could not be displayed.")
                }
                // These keys may be absent or JSON null, but any other non-string value fails the
                // search; a blank string passes and later reads as null.
                if (listOf("companyId", "sub", "highlight").any { key ->
                        row.has(key) && !row.isNull(key) && row.opt(key) !is String
                    }) {
                    return@parseCrmSearch CrmSearchResult.Failed("The CRM returned a search result that could not be displayed.")
                }
                add(
                    CrmSearchItem(
                        category = key,
                        type = type,
                        id = id,
                        label = label,
                        companyId = row.optionalString("companyId"),
                        subtitle = row.optionalString("sub"),
                        highlight = row.optionalString("highlight"),
                        // Keep only non-sensitive scalar fields, truncated for display.
                        fields = row.keys().asSequence()
                            .mapNotNull { fieldKey ->
                                if (isSensitiveCrmFieldKey(fieldKey)) return@mapNotNull null
                                // JSON null, nested objects and arrays give null and are dropped;
                                // numbers and booleans become text, so true becomes "true".
                                val value = when (val raw = row.opt(fieldKey)) {
                                    is String -> raw
                                    is Number, is Boolean -> raw.toString()
                                    else -> null
                                }
                                value?.let { fieldKey to it.take(12_000) }
                            }
                            .toMap(),
                        completed = row.optionalBoolean("completed"),
                    ),
                )
            }
        }
    }
    return CrmSearchResult.Ready(CrmSearchResults(items))
}

/**
 * A non-string or blank value reads as null, so "sub": "" gives a null subtitle.
 */
private fun JSONObject.optionalString(key: String): String? =
    (opt(key) as? String)?.takeIf(String::isNotBlank)

private fun JSONObject.optionalBoolean(key: String): Boolean? =
    parseTaskCompletion(opt(key))
