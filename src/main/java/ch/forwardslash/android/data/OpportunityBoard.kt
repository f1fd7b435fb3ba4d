/*
 * Turns Opportunity Board JSON into records and pipelines, filters and searches those records on
 * the device, and builds the JSON bodies for move, create and update requests. The parsers read
 * lists under a top-level "data" object. Records carry their values as strings, so search and
 * filtering compare text. The payload builders trim and check their form inputs, throw
 * IllegalArgumentException with a message for the user, and leave out optional fields that are
 * blank. Money is entered in dollars, sent in whole cents, and shown again through
 * formatOpportunityValue.
 */
package ch.forwardslash.android.data

import java.text.NumberFormat
import java.time.Instant
import java.util.Currency
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/** Opportunity Board payload helpers and parsers. */

/**
 * Convert an Opportunity record to the shared CRM detail model. The display
 * fields go into [fields] so value period, confidence, owner and close date
 * render like the fields of other CRM records.
 */
fun OpportunityRecord.toCrmModuleItem(): CrmModuleItem = CrmModuleItem(
    id = id,
    title = name,
    detail = listOfNotNull(stageLabel, companyName).joinToString(" · "),
    fields = buildMap {
        // Only keys whose values are present go into the map. The stage goes under the statusId
        // and statusLabel keys. If stageLabel and companyName are both null, the subtitle is an
        // empty string.
        put("name", name)
        companyName?.let { put("companyName", it) }
        contactName?.let { put("contactName", it) }
        put("statusId", stageId)
        stageLabel?.let { put("statusLabel", it) }
        value?.let { put("value", it) }
        valuePeriod?.let { put("valuePeriod", it) }
        confidence?.let { put("confidence", it) }
        ownerName?.let { put("ownerName", it) }
        ownerId?.let { put("ownerId", it) }
        expectedCloseAt?.let { put("expectedCloseAt", it) }
    },
)

/** Display an opportunity monetary value in AUD from minor currency units. */
fun formatOpportunityValue(cents: Long, locale: Locale = Locale.getDefault()): String =
    NumberFormat.getCurrencyInstance(locale).apply {
        // The currency is fixed, but the locale still picks the symbol, grouping and digits.
        currency = Currency.getInstance("AUD")
        // With no fraction digits NumberFormat rounds half-even, so 250 cents shows as 2 dollars
        // and 350 cents as 4.
        maximumFractionDigits = 0
        minimumFractionDigits = 0
    }.format(cents / 100.0)

/**
 * Client-side search over locally loaded records. It only looks at the
 * display values of a record.
 */
fun opportunityMatchesSearch(record: OpportunityRecord, query: String): Boolean {
    // A blank or whitespace-only query matches every record.
    val normalizedQuery = query.trim()
    if (normalizedQuery.isEmpty()) return true
    // listOfNotNull drops absent fields. value and confidence hold text, so a query of "50"
    // matches a value of 5000 and a confidence of 50.
    return listOfNotNull(
        record.name,
        record.companyName,
        record.contactName,
        record.stageLabel,
        record.value,
        record.valuePeriod,
        record.confidence,
        record.ownerName,
        record.expectedCloseAt,
    ).any { it.contains(normalizedQuery, ignoreCase = true) }
}

/**
 * Apply owner and close-date filters to locally loaded records. Records
 * without a yyyy-MM-dd close date never match a date filter.
 */
fun opportunityMatchesFilters(
    record: OpportunityRecord,
    ownerFilter: String,
    closeFrom: String,
    closeThrough: String,
): Boolean {
    // A blank ownerId falls back to ownerName, so the filter value must equal whichever of the two
    // the record exposes.
    val ownerValue = record.ownerId?.takeIf { it.isNotBlank() } ?: record.ownerName.orEmpty()
    if (ownerFilter.isNotEmpty() && ownerValue != ownerFilter) return false
    // With no date bounds, the record passes as long as the owner filter allowed it.
    if (closeFrom.isEmpty() && closeThrough.isEmpty()) return true
    // The first ten characters of an instant string are its date part. Anything not shaped like
    // yyyy-MM-dd fails every date filter.
    val close = record.expectedCloseAt?.take(10)?.takeIf { it.matches(Regex("\\d{4}-\\d{2}-\\d{2}")) }
        ?: return false
    // Fixed-width zero-padded dates sort in the same order as strings, so plain string comparison
    // is a correct date comparison. Both bounds are inclusive.
    return (closeFrom.isEmpty() || close >= closeFrom) &&
        (closeThrough.isEmpty() || close <= closeThrough)
}

/**
 * Builds the body for a stage change. The expected current stage lets the receiver check that the
 * record has not moved since it was loaded.
 */
fun opportunityMovePayload(toStatusId: String, expectedFromStatusId: String?): JSONObject {
    // Ids must be 1 to 200 characters, using only letters, digits, dot, underscore, tilde or
    // hyphen.
    val safe = Regex("[A-Za-z0-9._~-]{1,200}")
    require(safe.matches(toStatusId)) { "Choose a valid opportunity stage." }
    require(expectedFromStatusId == null || safe.matches(expectedFromStatusId)) {
        "The opportunity's current stage is invalid."
    }
    // A null expected stage is written as JSON null rather than left out.
    return JSONObject().put("action", "move").put("toStatusId", toStatusId)
        .put("expectedFromStatusId", expectedFromStatusId ?: JSONObject.NULL)
}

/**
 * Checks every form field before building anything, so a bad field throws and no partial body is
 * returned.
 */
fun opportunityCreatePayload(
    companyId: String,
    pipelineId: String,
    statusId: String,
    name: String,
    valueDollars: String,
    valuePeriod: String,
    confidence: String,
    expectedCloseAt: String,
    ownerId: String? = null,
): JSONObject {
    val safe = Regex("[A-Za-z0-9._~-]{1,200}")
    require(safe.matches(companyId) && safe.matches(pipelineId) && safe.matches(statusId)) {
        "Choose a company and opportunity stage."
    }
    // The period must exactly match one of these keys after trimming, so "Monthly" is rejected.
    val period = valuePeriod.trim()
    require(
        period in setOf(
            "one_time",
            "daily",
            "weekly",
            "monthly",
            "quarterly",
            "annual",
        ),
    ) { "Choose a valid value period." }
    val cleanName = name.trim()
    require(cleanName.length <= 300) { "Opportunity name must be 300 characters or fewer." }
    val money = valueDollars.trim()
    // A blank value is left out of the body. It is not sent as zero.
    val cents = if (money.isEmpty()) {
        null
    } else {
        val amount = money.toBigDecimalOrNull()
        require(amount != null && amount >= java.math.BigDecimal.ZERO) {
            "Value must be zero or more Australian dollars."
        }
        // The dollar amount becomes cents, rounded half-up: "12.345" becomes 1234.5 and then 1235.
        // A result too large for a Long makes longValueExact throw ArithmeticException.
        amount.multiply(java.math.BigDecimal(100))
            .setScale(0, java.math.RoundingMode.HALF_UP)
            .longValueExact()
    }
    val rate = confidence.trim()
    val integerRate = if (rate.isEmpty()) {
        null
    } else {
        // toIntOrNull accepts only whole numbers, so "50.5" fails here just as "150" does.
        val value = rate.toIntOrNull()
        require(value != null && value in 0..100) { "Confidence must be a whole number from 0 to 100." }
        value
    }
    val close = expectedCloseAt.trim().ifEmpty { null }
    if (close != null) {
        // Instant.parse needs a full ISO-8601 instant with a zone, such as a trailing Z. A bare
        // yyyy-MM-dd date is rejected.
        require(runCatching { Instant.parse(close) }.isSuccess) { "Choose a valid expected close date." }
    }
    // A null, blank or whitespace-only ownerId leaves the owner out of the body.
    val owner = ownerId?.trim().orEmpty()
    require(owner.length <= 200) { "Owner ID must be 200 characters or fewer." }
    // The ids, stage and period are always sent. The other fields are added only when given.
    return JSONObject().put("companyId", companyId).put("pipelineId", pipelineId)
        .put("statusId", statusId).put("valuePeriod", period)
        .apply {
            if (cleanName.isNotEmpty()) put("name", cleanName)
            if (cents != null) put("value", cents)
            if (integerRate != null) put("confidence", integerRate)
            if (close != null) put("expectedCloseAt", close)
            if (owner.isNotEmpty()) put("ownerId", owner)
        }
}

/** Build the field-level update payload. */
fun opportunityUpdatePayload(
    name: String,
    valueDollars: String,
    valuePeriod: String,
    confidence: String,
    expectedCloseAt: String,
    ownerId: String? = null,
): JSONObject {
    // Runs the same checks as opportunityCreatePayload, but adds no id fields and sends action
    // "update".
    val period = valuePeriod.trim()
    require(
        period in setOf(
            "one_time",
            "daily",
            "weekly",
            "monthly",
            "quarterly",
            "annual",
        ),
    ) { "Choose a valid value period." }
    val cleanName = name.trim()
    require(cleanName.length <= 300) { "Opportunity name must be 300 characters or fewer." }
    val money = valueDollars.trim()
    val cents = if (money.isEmpty()) {
        null
    } else {
        val amount = money.toBigDecimalOrNull()
        require(amount != null && amount >= java.math.BigDecimal.ZERO) {
            "Value must be zero or more Australian dollars."
        }
        amount.multiply(java.math.BigDecimal(100))
            .setScale(0, java.math.RoundingMode.HALF_UP)
            .longValueExact()
    }
    val rate = confidence.trim()
    val integerRate = if (rate.isEmpty()) {
        null
    } else {
        val value = rate.toIntOrNull()
        require(value != null && value in 0..100) { "Confidence must be a whole number from 0 to 100." }
        value
    }
    val close = expectedCloseAt.trim().ifEmpty { null }
    if (close != null) {
        require(runCatching { Instant.parse(close) }.isSuccess) { "Choose a valid expected close date." }
    }

    // An empty close date is always sent, as JSON null.
    val body = JSONObject().put("action", "update").put("valuePeriod", period)
        .put("expectedCloseAt", close ?: JSONObject.NULL)
        .apply {
            if (cleanName.isNotEmpty()) put("name", cleanName)
            if (cents != null) put("value", cents)
            if (integerRate != null) put("confidence", integerRate)
            // Here a null ownerId leaves the field out. A blank ownerId is sent as an empty
            // string, which the create payload never does.
            if (ownerId != null) {
                require(ownerId.length <= 200) { "Owner ID must be 200 characters or fewer." }
                put("ownerId", ownerId.trim())
            }
        }
    return body
}

/**
 * Returns an empty list when the body, "data" or "pipelines" is missing. Pipelines without a
 * string id are skipped.
 */
fun parseOpportunityPipelines(body: JSONObject?): List<OpportunityPipeline> {
    val pipelines = body?.optJSONObject("data")?.optJSONArray("pipelines") ?: return emptyList()
    return mapObjects(pipelines).mapNotNull { pipeline ->
        val id = pipeline.text("id") ?: return@mapNotNull null
        // A pipeline with no statuses array gets an empty stage list.
        val statuses = pipeline.optJSONArray("statuses") ?: JSONArray()
        OpportunityPipeline(
            id = id,
            name = pipeline.text("name") ?: "Pipeline",
            stages = mapObjects(statuses).mapNotNull { status ->
                val statusId = status.text("id") ?: return@mapNotNull null
                // Stages missing a string id or label are dropped. The rest sort by sort, with
                // label breaking ties.
                val label = status.text("label") ?: return@mapNotNull null
                OpportunityStage(
                    id = statusId,
                    label = label,
                    type = status.text("type") ?: "active",
                    sort = status.optInt("sort", 0),
                )
            }.sortedWith(compareBy(OpportunityStage::sort, OpportunityStage::label)),
        )
    }
}

/**
 * Reads records from "data.items". Each field takes the camelCase key first and then the
 * snake_case key. Items without a string id are skipped. The name falls back to the company name
 * and then to "Opportunity".
 */
fun parseOpportunities(body: JSONObject?): List<OpportunityRecord> {
    val items = body?.optJSONObject("data")?.optJSONArray("items") ?: return emptyList()
    return mapObjects(items).mapNotNull { item ->
        val id = item.text("id") ?: return@mapNotNull null
        // stageId becomes an empty string when neither status key is present, so such a record
        // never matches a stage id.
        OpportunityRecord(
            id = id,
            name = item.text("name") ?: item.text("companyName") ?: "Opportunity",
            companyName = item.text("companyName") ?: item.text("company_name"),
            contactName = item.text("contactName") ?: item.text("contact_name"),
            stageId = item.text("statusId") ?: item.text("status_id") ?: "",
            stageLabel = item.text("statusLabel") ?: item.text("status_label"),
            value = item.scalar("value"),
            valuePeriod = item.text("valuePeriod") ?: item.text("value_period"),
            confidence = item.scalar("confidence"),
            ownerName = item.text("ownerName") ?: item.text("owner_name"),
            expectedCloseAt = item.text("expectedCloseAt") ?: item.text("expected_close_at"),
            ownerId = item.text("ownerId") ?: item.text("owner_id"),
        )
    }
}

/**
 * Array entries that are not JSON objects are skipped.
 */
private fun mapObjects(array: JSONArray): List<JSONObject> =
    (0 until array.length()).mapNotNull(array::optJSONObject)

/**
 * Only true string values count. A number, or an explicit JSON null, gives null.
 */
private fun JSONObject.text(key: String): String? = opt(key) as? String

/**
 * Numbers become their toString text, so 5000 and 5000.0 stay different strings.
 */
private fun JSONObject.scalar(key: String): String? = when (val value = opt(key)) {
    is String -> value
    is Number -> value.toString()
    else -> null
}
