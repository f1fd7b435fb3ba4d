/*
 * Gathers a contact's details: nullable lawful-basis and company strings, lists of emails, phones,
 * history, opportunities and campaigns, and custom fields grouped under string keys.
 */
package ch.forwardslash.android.data

import org.json.JSONArray
import org.json.JSONObject

data class ContactProfile(
    val lawfulBasis: String?,
    val basisSource: String?,
    val basisRecordedAt: String?,
    val companyId: String?,
    val companyName: String?,
    val emails: List<ContactChannel>,
    val phones: List<ContactChannel>,
    val history: List<ContactActivity>,
    val opportunities: List<ContactOpportunity>,
    val campaigns: List<ContactCampaign>,
    val customFields: Map<String, List<CompanyCustomField>>,
)

/*
 * Turns API responses into contact-detail models: privacy requests, consent events, and a full
 * profile with channels, history, opportunities and campaigns, plus a filter for activity lists.
 * Each parser first checks response success, then reads the nested "data" object. The list parsers
 * return null on failure, while the profile parser returns a Failed result with a message. Items
 * missing required string fields are dropped rather than failing the whole parse, and optional
 * fields fall back to alternate keys or default labels.
 */
/**
 * Lets an absent array read as empty, so a missing section yields an empty list instead of a
 * failure.
 */
private fun JSONArray?.orEmpty(): JSONArray = this ?: JSONArray()

/**
 * Non-object entries are skipped, so result positions can differ from source array indexes.
 */
private fun mapObjects(array: JSONArray): List<JSONObject> = buildList {
    for (i in 0 until array.length()) {
        array.optJSONObject(i)?.let { add(it) }
    }
}

/**
 * Only real JSON strings count: {"id": 5} yields null, so numeric ids are treated as missing.
 */
private fun stringValue(obj: JSONObject, key: String): String? = obj.opt(key) as? String

/**
 * Also accepts numbers, so 1200.5 becomes "1200.5"; booleans, nested objects and JSON null give
 * null.
 */
private fun scalarString(obj: JSONObject, key: String): String? = when (val value = obj.opt(key)) {
    is String -> value
    is Number -> value.toString()
    else -> null
}

fun parseContactPrivacyRequests(response: ApiResponse): List<ContactPrivacyRequest>? {
    if (!response.isSuccess) return null
    val requests = response.body?.optJSONObject("data")?.optJSONArray("requests") ?: return null
    // Each item needs id, type, status and createdAt as strings. A null entry or an item lacking
    // any of them is dropped, not reported.
    return List(requests.length()) { i -> requests.optJSONObject(i) }
        .mapNotNull { item ->
            val id = stringValue(item ?: return@mapNotNull null, "id") ?: return@mapNotNull null
            val type = stringValue(item, "type") ?: return@mapNotNull null
            val status = stringValue(item, "status") ?: return@mapNotNull null
            val createdAt = stringValue(item, "createdAt") ?: return@mapNotNull null
            ContactPrivacyRequest(id, type, status, createdAt)
        }
}

fun parseContactConsent(response: ApiResponse): List<ContactConsentEvent>? {
    if (!response.isSuccess) return null
    // A null result means the call failed or data.events was absent. An empty list means the array
    // was present but had no usable events.
    val events = response.body?.optJSONObject("data")?.optJSONArray("events") ?: return null
    return List(events.length()) { i -> events.optJSONObject(i) }
        .mapNotNull { item ->
            val id = stringValue(item ?: return@mapNotNull null, "id") ?: return@mapNotNull null
            val basis = stringValue(item, "basis") ?: return@mapNotNull null
            val source = stringValue(item, "source") ?: return@mapNotNull null
            // The event's recordedAt is read from "createdAt"; evidence stays optional and may be
            // null.
            val recordedAt = stringValue(item, "createdAt") ?: return@mapNotNull null
            ContactConsentEvent(
                id = id,
                basis = basis,
                source = source,
                evidence = stringValue(item, "evidence"),
                createdAt = recordedAt,
            )
        }
}

fun parseContactProfile(response: ApiResponse): ContactProfileResult {
    if (!response.isSuccess) {
        return ContactProfileResult.Failed(response.message ?: "Contact details could not be loaded.")
    }

    val body = response.body
    val data = body?.optJSONObject("data")
    val contact = data?.optJSONObject("contact")
    // Only data and data.contact are required; every other section may be missing and then parses
    // as empty or null.
    if (data == null || contact == null) {
        return ContactProfileResult.Failed("The contact detail response was incomplete.")
    }

    val company = data.optJSONObject("company")
    val emails = buildList {
        val values = data.optJSONArray("emails").orEmpty()
        for (i in 0 until values.length()) {
            val item = values.optJSONObject(i) ?: continue
            // Entries without a string email are skipped. The id falls back to the address, and
            // isPrimary reads the camelCase key, then the snake_case key, defaulting to false.
            val address = stringValue(item, "email") ?: continue
            add(
                ContactChannel(
                    id = stringValue(item, "id") ?: address,
                    value = address,
                    type = stringValue(item, "type"),
                    isPrimary = item.optBoolean("isPrimary", item.optBoolean("is_primary", false)),
                    status = stringValue(item, "status"),
                ),
            )
        }
    }

    val phones = buildList {
        val values = data.optJSONArray("phones").orEmpty()
        for (i in 0 until values.length()) {
            val item = values.optJSONObject(i) ?: continue
            // "raw" wins over "phone"; if neither holds a string, the entry is skipped.
            val phone = stringValue(item, "raw") ?: stringValue(item, "phone") ?: continue
            add(
                ContactChannel(
                    id = stringValue(item, "id") ?: phone,
                    value = phone,
                    type = stringValue(item, "type"),
                    isPrimary = item.optBoolean("isPrimary", item.optBoolean("is_primary", false)),
                    status = stringValue(item, "status"),
                ),
            )
        }
    }

    // When an id is missing it becomes "activity-<index>", counting only object entries, so the
    // third object gets "activity-2". The summary is the first string found among summary, title,
    // note and subject.
    val activities = mapObjects(data.optJSONObject("history")?.optJSONArray("items").orEmpty())
        .mapIndexed { index, item ->
            ContactActivity(
                id = stringValue(item, "id") ?: "activity-$index",
                type = stringValue(item, "type") ?: "Activity",
                direction = stringValue(item, "direction"),
                summary = listOf("summary", "title", "note", "subject")
                    .firstNotNullOfOrNull { key -> stringValue(item, key) },
                occurredAt = stringValue(item, "occurredAt") ?: stringValue(item, "createdAt"),
            )
        }

    val opportunities = buildList {
        val values = data.optJSONArray("opportunities").orEmpty()
        for (i in 0 until values.length()) {
            val item = values.optJSONObject(i) ?: continue
            add(
                ContactOpportunity(
                    id = stringValue(item, "id") ?: continue,
                    name = stringValue(item, "name") ?: "Opportunity",
                    value = scalarString(item, "value"),
                    status = stringValue(item, "statusLabel") ?: stringValue(item, "status_label"),
                    fields = item.keys().asSequence()
                        .mapNotNull { key ->
                            if (isSensitiveCrmFieldKey(key)) return@mapNotNull null
                            scalarString(item, key)?.let { key to it }
                        }
                        .toMap(),
                ),
            )
        }
    }

    val campaigns = buildList {
        val values = data.optJSONArray("campaigns").orEmpty()
        for (i in 0 until values.length()) {
            val item = values.optJSONObject(i) ?: continue
            // Campaigns without a string id are skipped; the name defaults to "Campaign".
            add(ContactCampaign(id = stringValue(item, "id") ?: continue, name = stringValue(item, "name") ?: "Campaign"))
        }
    }

    return ContactProfileResult.Ready(
        ContactProfile(
            lawfulBasis = stringValue(contact, "lawfulBasis"),
            basisSource = stringValue(contact, "basisSource"),
            basisRecordedAt = stringValue(contact, "basisRecordedAt"),
            companyId = company?.let { stringValue(it, "id") } ?: stringValue(contact, "companyId"),
            companyName = listOf("displayName", "companyName", "name")
                .firstNotNullOfOrNull { key -> company?.let { stringValue(it, key) } },
            emails = emails,
            phones = phones,
            history = activities,
            opportunities = opportunities,
            campaigns = campaigns,
            customFields = parseCustomFields(data),
        ),
    )
}

/**
 * With an unknown view, every activity passes the view check and only the query filters.
 */
fun matchesContactActivity(activity: ContactActivity, view: String, query: String): Boolean {
    // Trimming and lowercasing let " Email" match the lowercase sets below.
    val type = activity.type.trim().lowercase()
    val byView = when (view) {
        "Important" -> type in setOf("email", "call", "task", "meeting")
        "Conversations" -> type in setOf("email", "sms", "call")
        "Log" -> type in setOf("status_change", "import", "custom", "sequence")
        "Notes" -> type == "note"
        else -> true
    }
    if (!byView) return false
    val needle = query.trim()
    // A blank query matches everything. Otherwise the match is a case-insensitive substring of
    // "type summary", so "call" matches type "call" or the summary "Call back".
    return needle.isEmpty() || "$type ${activity.summary.orEmpty()}".contains(needle, ignoreCase = true)
}
