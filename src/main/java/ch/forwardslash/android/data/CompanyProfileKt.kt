/*
 * Turns API responses into company status lists and company profiles, each wrapped as Ready or
 * Failed. A failed response gives its own message or a fixed fallback, and a body missing the
 * expected objects gives an "incomplete" failure. The private JSONObject and JSONArray helpers
 * read loosely: blank strings count as absent, non-object array entries are skipped, and scalar
 * values become strings for the display maps.
 */
package ch.forwardslash.android.data

import org.json.JSONArray
import org.json.JSONObject

fun parseCompanyStatuses(response: ApiResponse): CompanyStatusResult {
    if (!response.isSuccess) {
        return CompanyStatusResult.Failed(response.message ?: "Company statuses could not be loaded.")
    }
    // A missing body, data or statuses level gives the same failure, not an empty list.
    val statuses = response.body?.optJSONObject("data")?.optJSONArray("statuses")
        ?: return CompanyStatusResult.Failed("The company status response was incomplete.")
    return CompanyStatusResult.Ready(
        buildList {
            for (index in 0 until statuses.length()) {
                val item = statuses.optJSONObject(index) ?: continue
                // Entries without a non-blank id or label are skipped. A missing sort falls back
                // to the entry's array index, so unsorted items keep their server order.
                add(
                    CompanyStatusOption(
                        id = item.string("id") ?: continue,
                        label = item.string("label") ?: continue,
                        type = item.string("type"),
                        sort = item.optInt("sort", index),
                    ),
                )
            }
        }.sortedWith(compareBy(CompanyStatusOption::sort, CompanyStatusOption::label)),
    )
}

fun parseCompanyProfile(response: ApiResponse): CompanyProfileResult {
    if (!response.isSuccess) {
        return CompanyProfileResult.Failed(response.message ?: "Company details could not be loaded.")
    }
    val data = response.body?.optJSONObject("data")
        ?: return CompanyProfileResult.Failed("The company detail response was incomplete.")
    val company = data.optJSONObject("company")
        ?: return CompanyProfileResult.Failed("The company detail response was incomplete.")
    // Counts keep only contacts, opportunities and openTasks. Absent keys are left out rather than
    // zeroed, and negatives are clamped, so {"contacts": -3} gives contacts=0.
    return CompanyProfileResult.Ready(
        CompanyProfile(
            fields = company.toScalarFields(),
            addresses = data.optJSONArray("addresses").objects().map { it.toScalarFields() },
            customFields = parseCustomFields(data),
            counts = data.optJSONObject("counts")?.let { counts ->
                listOf("contacts", "opportunities", "openTasks").mapNotNull { key ->
                    if (counts.has(key)) key to counts.optInt(key, 0).coerceAtLeast(0) else null
                }.toMap()
            }.orEmpty(),
        ),
    )
}

fun parseCustomFields(data: JSONObject): Map<String, List<CompanyCustomField>> = buildMap {
    val groups = data.optJSONObject("customFields") ?: return@buildMap
    // Group names are sorted and buildMap keeps insertion order, so groups come out
    // alphabetically. A group whose fields are all filtered out still appears with an empty list.
    groups.keys().asSequence().sorted().forEach { groupName ->
        val fields = groups.optJSONArray(groupName).objects().mapNotNull { item ->
            if (item.optBoolean("archived", false)) return@mapNotNull null
            // Archived entries are dropped, as are entries without a non-blank fieldId or without
            // a name (with label as the fallback).
            val fieldId = item.string("fieldId") ?: return@mapNotNull null
            val name = item.firstString("name", "label") ?: return@mapNotNull null
            // A JSON null value becomes a Kotlin null, type defaults to "text", and blank choices
            // are discarded.
            CompanyCustomField(
                id = fieldId,
                name = name,
                type = item.firstString("type") ?: "text",
                value = item.opt("value")?.takeUnless { value -> value == JSONObject.NULL },
                required = item.optBoolean("required", false),
                choices = item.optJSONArray("choices")?.let { choices ->
                    buildList {
                        for (choiceIndex in 0 until choices.length()) {
                            choices.optString(choiceIndex).takeIf(String::isNotBlank)?.let(::add)
                        }
                    }
                }.orEmpty(),
                acceptsMultiple = item.optBoolean("acceptsMultiple", false),
                restrictEditRole = item.firstString("restrictEditRole"),
            )
        }
        put(groupName, fields)
    }
}

/**
 * Keys for which isSensitiveCrmFieldKey is true are omitted, as are values that scalarValue cannot
 * render.
 */
private fun JSONObject.toScalarFields(): Map<String, String> = keys().asSequence().mapNotNull { key ->
    if (isSensitiveCrmFieldKey(key)) return@mapNotNull null
    scalarValue(key)?.let { key to it }
}.toMap()

/**
 * Non-string values are ignored, so a numeric name falls through to label.
 */
private fun JSONObject.firstString(vararg keys: String): String? = keys.firstNotNullOfOrNull { key ->
    (opt(key) as? String)?.takeIf(String::isNotBlank)
}

private fun JSONObject.string(key: String): String? = (opt(key) as? String)?.takeIf(String::isNotBlank)

/**
 * Arrays are joined with commas, so [1, "a"] gives "1, a". Nested objects, nulls and missing keys
 * give null.
 */
private fun JSONObject.scalarValue(key: String): String? =
    when (val value = opt(key)) {
        is String -> value.takeIf(String::isNotBlank)
        is Number, is Boolean -> value.toString()
        is JSONArray -> buildList {
            for (index in 0 until value.length()) value.opt(index)?.toString()?.let(::add)
        }.joinToString(", ").takeIf(String::isNotBlank)
        else -> null
    }

/**
 * A null array gives an empty list.
 */
private fun JSONArray?.objects(): List<JSONObject> {
    val array = this ?: return emptyList()
    return buildList {
        for (index in 0 until array.length()) {
            array.optJSONObject(index)?.let(::add)
        }
    }
}
