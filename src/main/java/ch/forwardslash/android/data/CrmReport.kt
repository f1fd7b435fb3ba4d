/*
 * Builds and checks the JSON exchanged with a CRM reporting service. It reads a field schema,
 * turns user filter conditions into a query payload, wraps a query as a saved list, and reads
 * query results and export job status. parseCrmReportSchema produces the CrmReportField list that
 * reportFilterPayload checks every condition against, so the schema must be parsed before a
 * payload can be built. The object reportFilterPayload returns is the query that reportListPayload
 * expects. Parsers accept either a body holding a "data" object or the bare object, and they
 * reject bad input through require or IllegalArgumentException with messages meant for the user.
 */
package ch.forwardslash.android.data

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each pair holds an entity key and its display label. Only the first elements are accepted as the
 * entity in reportFilterPayload.
 */
val REPORT_ENTITIES: List<Pair<String, String>> = listOf(
    "company" to "Companies",
    "contact" to "Contacts",
    "call" to "Calls",
    "email" to "Emails",
    "opportunity" to "Opportunities",
    "meeting" to "Meetings",
    "task" to "Tasks",
)

/**
 * These are the entity keys that reportListPayload allows to be saved as a list. It is a subset of
 * REPORT_ENTITIES.
 */
val REPORT_LIST_ENTITIES: Set<String> = setOf("company", "contact", "call", "email")

/**
 * These operators take no value, so reportFilterPayload writes no "value" key for them.
 */
val REPORT_UNARY_OPERATORS: Set<String> = setOf("is_null", "is_not_null", "is_true", "is_false")

fun parseCrmReportSchema(body: JSONObject?): List<CrmReportField>? {
    // Uses the body's "data" object when there is one and otherwise the body itself. A null body
    // gives null.
    val data = body?.optJSONObject("data") ?: body ?: return null
    val fields = data.optJSONArray("fields") ?: return null
    // "bool" and "boolean" are both accepted, and reportFilterPayload treats them the same.
    val allowedKinds = setOf("text", "enum", "number", "date", "bool", "boolean")
    val allowedOps = setOf(
        "eq", "neq", "contains", "not_contains", "starts_with", "ends_with", "gt", "gte", "lt", "lte", "in", "not_in"
    ) + REPORT_UNARY_OPERATORS
    // Entries that are not objects are skipped. Invalid fields are dropped one by one rather than
    // failing the whole schema. Among duplicate names, distinctBy keeps the first field, and the
    // result is null if no field survives.
    return fields.asObjects().mapNotNull { raw ->
        val name = (raw.opt("name") as? String)?.takeIf { it.isNotBlank() && it.length <= 300 }
            ?: return@mapNotNull null
        // A field is left out of the schema whenever isSensitiveCrmFieldKey returns true for its
        // name.
        if (isSensitiveCrmFieldKey(name)) return@mapNotNull null
        val kind = (raw.opt("kind") as? String)?.takeIf(allowedKinds::contains)
            ?: return@mapNotNull null
        // Unknown or non-string operators are filtered out and repeats are removed. For example,
        // ["eq","eq","like"] becomes ["eq"].
        val ops = raw.optJSONArray("ops")?.let { values ->
            (0 until values.length()).mapNotNull { index -> values.opt(index) as? String }.filter(allowedOps::contains).distinct()
        }.orEmpty()
        // A field with no usable operator could never be filtered on, so it is dropped.
        if (ops.isEmpty()) return@mapNotNull null
        val options = raw.optJSONArray("options")?.let { values ->
            (0 until values.length()).mapNotNull { index ->
                when (val option = values.opt(index)) {
                    is String -> CrmReportOption(option, option)
                    is JSONObject -> {
                        // This return targets the inner mapNotNull. An option object without a
                        // string value is skipped, and the field itself is kept.
                        val value = option.opt("value") as? String ?: return@mapNotNull null
                        CrmReportOption(value, (option.opt("label") as? String) ?: value)
                    }
                    else -> null
                }
            }
        }.orEmpty()
        // A missing or blank label falls back to the name with underscores turned into spaces. For
        // example, "close_date" becomes "close date".
        CrmReportField(
            name = name,
            label = (raw.opt("label") as? String)?.takeIf(String::isNotBlank) ?: name.replace('_', ' '),
            kind = kind,
            ops = ops,
            options = options,
            groupable = raw.optBoolean("groupable", false),
        )
    }.distinctBy(CrmReportField::name).takeIf(List<CrmReportField>::isNotEmpty)
}

fun reportFilterPayload(
    entity: String,
    fields: List<CrmReportField>,
    conditions: List<CrmReportCondition>,
    groupBy: String? = null,
    format: String? = null,
    cursor: String? = null,
): JSONObject {
    require(REPORT_ENTITIES.any { it.first == entity }) { "Choose a supported record type." }
    require(conditions.isNotEmpty() && conditions.size <= 20) { "Add between one and 20 filter conditions." }
    require(format == null || format == "csv") { "Choose a supported report format." }
    // A grouping is allowed only when the schema marks that field as groupable.
    require(groupBy.isNullOrBlank() || fields.any { it.name == groupBy && it.groupable }) { "Choose a supported grouping." }
    require(cursor == null || (cursor.isNotBlank() && cursor.length <= 300)) { "This report page could not be loaded." }
    // CSV exports cover the whole query, so they cannot be combined with a page cursor.
    require(format != "csv" || cursor == null) { "Export the whole query without a page cursor." }
    val leaves = conditions.map { condition ->
        val field = fields.firstOrNull { it.name == condition.field }
            ?: throw IllegalArgumentException("Choose a supported record field.")
        // A null kind on the condition skips this check. A kind that differs from the current
        // schema means the field changed since the condition was made.
        require(condition.kind == null || condition.kind == field.kind) {
            "The type of ${field.label} changed. Reselect its field to replace this condition explicitly."
        }
        require(condition.op in field.ops) { "Choose a supported filter condition." }
        // The field name is taken from the schema entry and not from the condition.
        JSONObject().put("field", field.name).put("op", condition.op).apply {
            if (condition.op !in REPORT_UNARY_OPERATORS) {
                val value = condition.value.trim()
                require(value.isNotEmpty() && value.length <= 2000) { "Enter a value for each condition." }
                // A list value is split on commas, trimmed, and cleaned of blanks and repeats. For
                // example, "a, b,,a" becomes ["a","b"].
                val typed: Any = if (condition.op in setOf("in", "not_in")) {
                    val values = value.split(',').map(String::trim).filter(String::isNotEmpty).distinct()
                    require(values.isNotEmpty() && values.size <= 1000) { "Select at least one value." }
                    if (field.options.isNotEmpty()) {
                        val allowed = field.options.mapTo(HashSet(), CrmReportOption::value)
                        require(values.all(allowed::contains)) { "Choose values from the available options." }
                    }
                    JSONArray(values)
                } else {
                    when (field.kind) {
                        "number" -> value.toDoubleOrNull()?.takeIf { it.isFinite() }
                            ?: throw IllegalArgumentException("Enter a finite number.")
                        "bool", "boolean" -> when (value.lowercase(Locale.ROOT)) {
                            "true" -> true
                            "false" -> false
                            else -> throw IllegalArgumentException("Choose Yes or No.")
                        }
                        "date" -> runCatching { Instant.parse(value).toString() }.getOrElse {
                            throw IllegalArgumentException("Choose a valid date and time.")
                        }
                        else -> {
                            // Free text is checked against the options only when the schema lists
                            // options for the field.
                            if (field.options.isNotEmpty()) {
                                require(field.options.any { it.value == value }) {
                                    "Choose a value from the available options."
                                }
                            }
                            value
                        }
                    }
                }
                put("value", typed)
            }
        }
    }
    // A single condition is sent as the filter itself. Two or more are wrapped in an "and" array.
    val filter = if (leaves.size == 1) leaves.single() else JSONObject().put("and", JSONArray(leaves))
    return JSONObject().put("entity", entity).put("filter", filter).apply {
        // CSV exports never carry groupBy. A blank groupBy puts null, which org.json treats as
        // removing the key, so no "groupBy" is sent.
        if (format != "csv" && groupBy != null) put("groupBy", groupBy.takeIf(String::isNotBlank))
        if (format != null) put("format", format)
        if (cursor != null) put("cursor", cursor)
    }
}

fun reportListPayload(name: String, query: JSONObject): JSONObject {
    // optString returns an empty string when "entity" is missing, and that empty string fails the
    // membership check below.
    val entity = query.optString("entity")
    require(entity in REPORT_LIST_ENTITIES) { "This record type cannot be saved as a list." }
    val trimmedName = name.trim()
    require(trimmedName.isNotEmpty() && trimmedName.length <= 200) {
        "Enter a list name of up to 200 characters."
    }
    require(query.optJSONObject("filter") != null) { "Run a valid query before saving it." }
    // The saved list reuses the query's entity and filter unchanged and is always pinned.
    return JSONObject()
        .put("name", trimmedName)
        .put("entity", query.getString("entity"))
        .put("filter", query.getJSONObject("filter"))
        .put("pinned", true)
}

fun parseCrmReportResult(body: JSONObject?): CrmReportResult {
    val data = body?.optJSONObject("data") ?: body
        ?: throw IllegalArgumentException("The report response could not be verified. Try again.")
    // A response counts as a result only when "total" or "rowCount" is numeric. Query responses
    // carry total, and exports carry rowCount.
    require(data.opt("total") is Number || data.opt("rowCount") is Number) {
        "The report response could not be verified. Try again."
    }
    val groups = data.optJSONArray("groups")?.asObjects().orEmpty().mapNotNull { group ->
        val count = group.optInt("count", -1).takeIf { it >= 0 } ?: return@mapNotNull null
        CrmReportGroup((group.opt("key") as? String)?.takeIf(String::isNotBlank) ?: "Unassigned", count)
    }
    // Each row becomes a flat string map. Keys for which isSensitiveCrmFieldKey returns true are
    // left out.
    val items = data.optJSONArray("items")?.asObjects().orEmpty().map { item ->
        item.keys().asSequence().mapNotNull { key ->
            if (isSensitiveCrmFieldKey(key)) return@mapNotNull null
            val value = when (val raw = item.opt(key)) {
                // Nested values and nulls are dropped. Scalar values are stringified and cut to
                // 600 characters.
                null, is JSONObject, is JSONArray, JSONObject.NULL -> return@mapNotNull null
                else -> raw.toString().take(600)
            }
            key to value
        }.toMap()
    }
    val csv = (data.opt("csv") as? String)?.takeIf(String::isNotBlank)
    val jobId = (data.opt("jobId") as? String)?.takeIf(String::isNotBlank)
    // An export response, marked by the presence of "rowCount", must carry either inline csv or a
    // job id to poll.
    require(!data.has("rowCount") || csv != null || jobId != null) {
        "The export response could not be verified. Retry the same query."
    }
    // optInt turns a missing total or rowCount into 0.
    return CrmReportResult(
        total = data.optInt("total"),
        groups = groups,
        rows = items,
        csv = csv,
        rowCount = data.optInt("rowCount"),
        jobId = jobId,
        nextCursor = (data.opt("nextCursor") as? String)?.takeIf(String::isNotBlank),
    )
}

fun reportRecordLabel(row: Map<String, String>): String {
    // Joins the non-blank name parts. For example, firstName "Ada" with a blank lastName gives
    // "Ada".
    val person = listOfNotNull(row["firstName"], row["lastName"]).filter(String::isNotBlank).joinToString(" ")
    // The first non-blank candidate wins, in this order. If none is found, a fixed fallback label
    // is used.
    return listOf(
        row["displayName"],
        row["companyName"],
        row["name"],
        person,
        row["subject"],
        row["title"],
        row["text"],
        row["disposition"],
        row["status"],
    ).firstOrNull { !it.isNullOrBlank() } ?: "Unnamed record"
}

fun parseCrmExportStatus(body: JSONObject?, now: Instant = Instant.now()): CrmExportStatus {
    // A null body is read as an empty object, so this parser always returns a status and never
    // throws on a missing body.
    val data = body?.optJSONObject("data") ?: body ?: JSONObject()
    // Any state outside the known set, or a missing state, becomes "unknown".
    val state = (data.opt("state") as? String)?.takeIf {
        it in setOf("pending", "running", "done", "errored", "expired", "canceled")
    } ?: "unknown"
    val unsafeUrl = data.opt("downloadUrl") as? String
    val downloadExpiresAt = data.opt("downloadExpiresAt") as? String
    val exportExpiresAt = data.opt("expiresAt") as? String
    // The raw downloadUrl is never passed on directly. Only what safeExportDownloadUrl returns,
    // given the state, both expiry strings and now, is stored.
    return CrmExportStatus(
        state = state,
        downloadUrl = safeExportDownloadUrl(unsafeUrl, state, downloadExpiresAt, exportExpiresAt, now),
        downloadExpiresAt = downloadExpiresAt,
        expiresAt = exportExpiresAt,
        rowCount = exportCount(data, "rowCount"),
        processed = exportCount(data, "processed"),
        total = exportCount(data, "total"),
    )
}

// Accepts only non-negative whole numbers.
private fun exportCount(data: JSONObject, field: String): Int? {
    val value = data.opt(field) as? Number ?: return null
    val integer = value.toInt()
    // Comparing the number as doubles rejects fractions and values that do not fit in an Int. For
    // example, 3.5 becomes 3, and 3.0 is not equal to 3.5, so it gives null.
    return integer.takeIf { it >= 0 && it.toDouble() == value.toDouble() }
}

/**
 * Entries that are not JSON objects are skipped.
 */
private fun JSONArray.asObjects(): List<JSONObject> =
    (0 until length()).mapNotNull(::optJSONObject)

/**
 * Unknown operators are shown with underscores replaced by spaces.
 */
fun reportOperatorLabel(op: String): String = when (op) {
    "eq" -> "Equals"
    "neq" -> "Does not equal"
    "contains" -> "Contains"
    "not_contains" -> "Does not contain"
    "starts_with" -> "Starts with"
    "ends_with" -> "Ends with"
    "gt" -> "Greater than"
    "gte" -> "At least"
    "lt" -> "Less than"
    "lte" -> "At most"
    "in" -> "Is one of"
    "not_in" -> "Is not one of"
    "is_null" -> "Is empty"
    "is_not_null" -> "Is not empty"
    "is_true" -> "Yes"
    "is_false" -> "No"
    else -> op.replace('_', ' ')
}

fun reportLocalDateTimeValue(value: LocalDateTime, zone: ZoneId): String {
    // A local time that falls in a daylight-saving gap has no valid offset. One that falls in an
    // overlap has two. Both cases are rejected, so only a single unambiguous instant is produced.
    val offsets = zone.rules.getValidOffsets(value)
    require(offsets.size == 1) { "That local time is unavailable or ambiguous. Choose another time." }
    return value.atOffset(offsets.single()).toInstant().toString()
}
