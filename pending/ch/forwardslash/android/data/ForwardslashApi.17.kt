/*
 * Builds and checks the relative API paths and JSON request bodies a CRM client sends, and turns
 * loosely shaped JSON responses back into display rows. Path builders join encoded query pairs,
 * and every record path goes through crmItemPath, which validates the collection, percent-encodes
 * the ID and then calls requireCanonicalApiPath. Payload builders trim and length-check their
 * input and throw IllegalArgumentException through require before any JSON is built. The parsers
 * accept either a bare object or one wrapped in "data", search a bounded depth for the record
 * array, and drop keys for which isSensitiveCrmFieldKey returns true.
 */
package ch.forwardslash.android.data

import java.net.URLEncoder
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keys must be 16 to 128 characters long, drawn only from ASCII letters, digits, dot, underscore,
 * colon and hyphen; matches() requires the whole key to fit.
 */
private val IDEMPOTENCY_KEY_PATTERN = Regex("[A-Za-z0-9._:-]{16,128}")

internal fun taskListPath(
    limit: Int = 50,
    cursor: String? = null,
    due: String? = null,
    completed: Boolean = false,
): String {
    // Limits outside 1..200 throw before any path is built, so a caller never sends an
    // out-of-range page size.
    require(limit in 1..200) { "Task page size must be between 1 and 200." }
    require(due == null || due in setOf("overdue", "today", "future", "all")) {
        "Unsupported task due filter."
    }
    val query = buildList {
        add("limit=$limit")
        // Every task listing is scoped to the signed-in user's tasks; no parameter can change
        // this.
        add("assignee=me")
        add("completed=$completed")
        // Blank cursors are treated as absent, so the first page and a cleared cursor produce the
        // same path.
        cursor?.takeIf { it.isNotBlank() }?.let { add("cursor=${URLEncoder.encode(it, Charsets.UTF_8.name())}") }
        due?.takeIf { it != "all" }?.let { add("due=${URLEncoder.encode(it, Charsets.UTF_8.name())}") }
    }.joinToString("&")
    return "/api/tasks?$query"
}

internal fun companyListPath(
    limit: Int = 50,
    cursor: String? = null,
    search: String? = null,
): String {
    require(limit in 1..200) { "Company page size must be between 1 and 200." }
    val query = buildList {
        add("limit=$limit")
        // Companies are always listed most recent first; no sort parameter is exposed.
        add("sort=recent")
        cursor?.takeIf { it.isNotBlank() }?.let { add("cursor=${URLEncoder.encode(it, Charsets.UTF_8.name())}") }
        // The search text is trimmed before encoding, so whitespace-only input sends no search
        // pair. URLEncoder writes spaces as '+', so "acme co" becomes search=acme+co.
        search?.trim()?.takeIf { it.isNotEmpty() }?.let {
            add("search=${URLEncoder.encode(it, Charsets.UTF_8.name())}")
        }
    }.joinToString("&")
    return "/api/companies?$query"
}

internal fun contactListPath(
    limit: Int = 50,
    cursor: String? = null,
    search: String? = null,
    leadsOnly: Boolean = false,
    companyId: String? = null,
    status: String? = null,
): String {
    require(limit in 1..200) { "Contact page size must be between 1 and 200." }
    // Status values are case-sensitive and must match exactly, for example "HOT" rather than
    // "hot".
    require(
        status == null ||
            status in setOf("Potential", "Interested", "HOT", "Customer", "Unsubscribed"),
    ) { "Unsupported contact status filter." }
    val query = buildList {
        add("limit=$limit")
        add("sort=recent")
        // leadsOnly wins over status: with leadsOnly true, any status argument is ignored and
        // status=Potential is sent.
        when {
            leadsOnly -> add("status=Potential")
            status != null -> add("status=${URLEncoder.encode(status, Charsets.UTF_8.name())}")
        }
        companyId?.takeIf(String::isNotBlank)?.let {
            add("companyId=${URLEncoder.encode(it, Charsets.UTF_8.name())}")
        }
        cursor?.takeIf { it.isNotBlank() }?.let { add("cursor=${URLEncoder.encode(it, Charsets.UTF_8.name())}") }
        search?.trim()?.takeIf { it.isNotEmpty() }?.let {
            add("search=${URLEncoder.encode(it, Charsets.UTF_8.name())}")
        }
    }.joinToString("&")
    return "/api/contacts?$query"
}

internal fun globalSearchPath(query: String, limit: Int = 25): String {
    val trimmed = query.trim()
    // The 300-character limit is measured after trimming, so surrounding spaces do not count
    // against it.
    require(trimmed.isNotEmpty() && trimmed.length <= 300) {
        "Enter a search of 1 to 300 characters."
    }
    require(limit in 1..25) { "Search result limit must be between 1 and 25." }
    // The query is encoded but the limit is not, because it is a checked integer.
    return "/api/search?q=${URLEncoder.encode(trimmed, Charsets.UTF_8.name())}&limit=$limit"
}

internal fun taskCreatePayload(
    text: String,
    kind: String,
    dueAt: String? = null,
    companyId: String? = null,
    contactId: String? = null,
    assigneeId: String? = null,
): JSONObject {
    // text is trimmed before the emptiness check, so whitespace-only text is rejected.
    val task = text.trim()
    require(task.isNotEmpty()) { "Task text is required." }
    require(kind in setOf("todo", "call", "email", "sms", "reminder")) { "Unsupported task kind." }
    // Parsing only validates dueAt as an ISO-8601 instant such as 2024-01-02T03:04:05Z. The parsed
    // value is discarded and the original string is sent. Bad input throws DateTimeParseException
    // rather than the require messages.
    dueAt?.let { Instant.parse(it) }
    val company = companyId?.trim().orEmpty()
    val person = contactId?.trim().orEmpty()
    val owner = assigneeId?.trim().orEmpty()
    require(company.length <= 200 && person.length <= 200 && owner.length <= 200) {
        "Task relationship IDs must be 200 characters or fewer."
    }
    return JSONObject()
        .put("text", task)
        .put("kind", kind)
        .also { payload ->
            dueAt?.let { payload.put("dueAt", it) }
            if (company.isNotEmpty()) payload.put("companyId", company)
            if (person.isNotEmpty()) payload.put("contactId", person)
            if (owner.isNotEmpty()) payload.put("assigneeId", owner)
        }
}

internal fun taskUpdatePayload(
    text: String,
    kind: String,
    dueAt: String?,
    assigneeId: String? = null,
    companyId: String? = null,
    contactId: String? = null,
): JSONObject {
    val task = text.trim()
    require(task.isNotEmpty()) { "Task text is required." }
    require(kind in setOf("todo", "call", "email", "sms", "reminder")) { "Unsupported task kind." }
    // Same validate-only parse as in taskCreatePayload; the caller's string is what goes into the
    // body.
    dueAt?.let { Instant.parse(it) }
    // dueAt is always present: null is sent as JSON null, so omitting a due date clears it instead
    // of leaving it unchanged.
    return JSONObject()
        .put("text", task)
        .put("kind", kind)
        .put("dueAt", dueAt ?: JSONObject.NULL)
        .also { payload ->
            assigneeId?.let {
                val value = it.trim()
                require(value.length <= 200) { "Assignee ID must be 200 characters or fewer." }
                payload.put("assigneeId", value.ifEmpty { JSONObject.NULL })
            }
            companyId?.let {
                val value = it.trim()
                require(value.length <= 200) { "Company ID must be 200 characters or fewer." }
                // This body uses company_id and contact_id, the same keys taskPatchPayload
                // accepts, while taskCreatePayload uses camelCase companyId and contactId.
                payload.put("company_id", value.ifEmpty { JSONObject.NULL })
            }
            contactId?.let {
                val value = it.trim()
                require(value.length <= 200) { "Person ID must be 200 characters or fewer." }
                payload.put("contact_id", value.ifEmpty { JSONObject.NULL })
            }
        }
}

internal fun companyCreatePayload(
    name: String,
    domain: String?,
    url: String? = null,
): JSONObject {
    val cleanName = name.trim()
    // Name length is checked after trimming, so "  Acme  " counts as 4 characters.
    require(cleanName.isNotEmpty() && cleanName.length <= 300) {
        "Company name must contain 1 to 300 characters."
    }
    val cleanDomain = domain?.trim().orEmpty()
    require(cleanDomain.length <= 300) { "Company domain must be 300 characters or fewer." }
    val cleanUrl = url?.trim().orEmpty()
    require(cleanUrl.length <= 2_000) { "Company website must be 2,000 characters or fewer." }
    // Blank domain and URL are omitted rather than sent as empty strings.
    return JSONObject()
        .put("name", cleanName)
        .also { payload ->
            if (cleanDomain.isNotEmpty()) payload.put("domain", cleanDomain)
            if (cleanUrl.isNotEmpty()) payload.put("url", cleanUrl)
        }
}

internal fun companyUpdatePayload(
    name: String?,
    domain: String?,
    url: String? = null,
    description: String? = null,
): JSONObject {
    // At least one argument must be non-null, so an empty update body is never built.
    require(name != null || domain != null || url != null || description != null) {
        "Change at least one company field."
    }
    // Each non-null field is sent, even when trimming leaves it empty. An empty domain, URL or
    // description is therefore sent as "", while name must stay non-empty.
    return JSONObject().also { payload ->
        name?.let {
            val clean = it.trim()
            require(clean.isNotEmpty() && clean.length <= 300) {
                "Company name must contain 1 to 300 characters."
            }
            payload.put("name", clean)
        }
        domain?.let {
            require(it.length <= 300) { "Company domain must be 300 characters or fewer." }
            payload.put("domain", it.trim())
        }
        url?.let {
            require(it.length <= 2_000) { "Company website must be 2,000 characters or fewer." }
            payload.put("url", it.trim())
        }
        description?.let {
            require(it.length <= 10_000) {
                "Company description must be 10,000 characters or fewer."
            }
            payload.put("description", it.trim())
        }
    }
}

internal fun callLogCreatePayload(
    direction: String?,
    toNumber: String?,
    fromNumber: String?,
    contactId: String?,
    companyId: String?,
    disposition: String?,
    durationSec: Int?,
    startedAt: String?,
): JSONObject {
    // Direction, when given, must be exactly "in" or "out" and is sent without trimming.
    require(direction == null || direction in setOf("in", "out")) {
        "Unsupported call direction."
    }
    // Zero is accepted and sent, so a call of 0 seconds is recorded rather than omitted.
    require(durationSec == null || durationSec >= 0) {
        "Call duration cannot be negative."
    }
    startedAt?.let {
        // A bad timestamp is rethrown as IllegalArgumentException with a user-facing message,
        // matching the other require failures in this function.
        runCatching { Instant.parse(it) }.getOrElse {
            throw IllegalArgumentException("Choose a valid call start time.")
        }
    }
    // All five text fields share one limit, measured after trimming. One over-long value rejects
    // the whole call log.
    listOf(toNumber, fromNumber, contactId, companyId, disposition).forEach { value ->
        require(value == null || value.trim().length <= 200) {
            "Call details must be 200 characters or fewer."
        }
    }
    // Only the fields the caller supplied appear; blank text fields are skipped, so the server
    // sees no key rather than an empty value.
    return JSONObject().also { payload ->
        direction?.let { payload.put("direction", it) }
        toNumber?.trim()?.takeIf(String::isNotEmpty)?.let { payload.put("toNumber", it) }
        fromNumber?.trim()?.takeIf(String::isNotEmpty)?.let { payload.put("fromNumber", it) }
        contactId?.trim()?.takeIf(String::isNotEmpty)?.let { payload.put("contactId", it) }
        companyId?.trim()?.takeIf(String::isNotEmpty)?.let { payload.put("companyId", it) }
        disposition?.trim()?.takeIf(String::isNotEmpty)?.let {
            payload.put("disposition", it)
        }
        durationSec?.let { payload.put("durationSec", it) }
        startedAt?.let { payload.put("startedAt", it) }
    }
}

internal fun companyStatusUpdatePayload(statusId: String): JSONObject {
    // Trimming happens before the check, so a blank status is rejected with the same message as a
    // missing one.
    val status = statusId.trim()
    require(status.isNotEmpty() && status.length <= 200) {
        "Choose a company status."
    }
    return JSONObject().put("statusId", status)
}

/**
 * Accepts a caller-built partial task update and checks it against the same rules as the other
 * task payloads before it is sent.
 */
internal fun taskPatchPayload(fields: JSONObject): JSONObject {
    val allowed = setOf(
        "text",
        "kind",
        "dueAt",
        "assigneeId",
        "company_id",
        "contact_id",
    )
    // The body must have at least one key, and every key must be in the allowed set. Unknown keys
    // such as "companyId" are rejected instead of being silently dropped.
    require(
        fields.length() > 0 &&
            fields.keys().asSequence().all { it in allowed },
    ) { "Unsupported task changes." }
    if (fields.has("text")) {
        // Unlike taskCreatePayload, text is not trimmed here; it must contain a non-blank
        // character and stay within 10,000 characters as given.
        require(fields.getString("text").isNotBlank() && fields.getString("text").length <= 10_000) {
            "Task text must contain 1 to 10,000 characters."
        }
    }
    if (fields.has("kind")) {
        require(fields.getString("kind") in setOf("todo", "call", "email", "sms", "reminder")) {
            "Unsupported task kind."
        }
    }
    // An explicit JSON null for dueAt is allowed to clear the date; only non-null values are
    // parsed.
    if (fields.has("dueAt") && !fields.isNull("dueAt")) {
        Instant.parse(fields.getString("dueAt"))
    }
    // Relationship keys may be JSON null to clear the link; only string values are length-checked.
    listOf("assigneeId", "company_id", "contact_id").forEach { key ->
        if (fields.has(key) && !fields.isNull(key)) {
            require(fields.getString(key).length <= 200) {
                "Task relationship IDs must be 200 characters or fewer."
            }
        }
    }
    // Returns a new object parsed from the serialized text, so later changes to fields do not
    // reach the returned payload.
    return JSONObject(fields.toString())
}

internal fun moduleListPagePath(path: String, cursor: String?): String {
    // With no usable cursor the path is returned unchanged, so page one needs no special case.
    val value = cursor?.takeIf { it.isNotBlank() } ?: return path
    require(value.length <= 2_048) { "Page cursor is too long." }
    // The separator depends on whether path already has a query. For example, "/api/lists?limit=5"
    // with cursor "abc" gives "/api/lists?limit=5&cursor=abc".
    val separator = if (path.contains('?')) '&' else '?'
    return "$path${separator}cursor=${URLEncoder.encode(value, Charsets.UTF_8.name())}"
}

internal fun contactCreatePayload(
    name: String,
    title: String?,
    status: String,
    email: String? = null,
    phone: String? = null,
    companyId: String? = null,
): JSONObject {
    val cleanName = name.trim()
    require(cleanName.isNotEmpty() && cleanName.length <= 300) {
        "Contact name must contain 1 to 300 characters."
    }
    require(status in setOf("Potential", "Interested", "HOT", "Customer", "Unsubscribed")) {
        "Unsupported contact status."
    }
    // The trimmed title is held in owner; it is sent as "title" only when non-empty.
    val owner = title?.trim().orEmpty()
    require(owner.length <= 200) { "Contact title must be 200 characters or fewer." }
    val cleanEmail = email?.trim().orEmpty()
    require(
        cleanEmail.length <= 320 &&
            (cleanEmail.isEmpty() || cleanEmail.matches(Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$"))),
    ) { "Enter a valid email address." }
    val cleanPhone = phone?.trim().orEmpty()
    require(cleanPhone.length <= 80) { "Phone number must be 80 characters or fewer." }
    val company = companyId?.trim().orEmpty()
    require(company.length <= 200) { "Company ID must be 200 characters or fewer." }
    return JSONObject()
        .put("name", cleanName)
        .put("status", status)
        .also { payload ->
            if (owner.isNotEmpty()) payload.put("title", owner)
            if (cleanEmail.isNotEmpty()) payload.put("email", cleanEmail)
            if (cleanPhone.isNotEmpty()) payload.put("phone", cleanPhone)
            if (company.isNotEmpty()) payload.put("companyId", company)
        }
}

internal fun contactUpdatePayload(
    name: String?,
    title: String?,
    status: String? = null,
    firstName: String? = null,
    lastName: String? = null,
    companyId: String? = null,
): JSONObject {
    // At least one field must be non-null; this mirrors companyUpdatePayload.
    require(
        name != null || title != null || status != null || firstName != null ||
            lastName != null || companyId != null,
    ) { "Change at least one contact field." }
    // Non-null fields are always sent, so an empty title, first name, last name or companyId
    // reaches the server as "". Name alone must stay non-empty after trimming.
    return JSONObject().also { payload ->
        name?.let {
            val value = it.trim()
            require(value.isNotEmpty() && value.length <= 300) {
                "Contact name must contain 1 to 300 characters."
            }
            payload.put("name", value)
        }
        title?.let {
            // The limit is measured before trimming, as in companyUpdatePayload.
            require(it.length <= 200) { "Contact title must be 200 characters or fewer." }
            payload.put("title", it.trim())
        }
        status?.let {
            require(it in setOf("Potential", "Interested", "HOT", "Customer", "Unsubscribed")) {
                "Unsupported contact status."
            }
            payload.put("status", it)
        }
        firstName?.let {
            require(it.length <= 150) {
                "First name must be 150 characters or fewer."
            }
            payload.put("firstName", it.trim())
        }
        lastName?.let {
            require(it.length <= 150) {
                "Last name must be 150 characters or fewer."
            }
            payload.put("lastName", it.trim())
        }
        companyId?.let {
            require(it.length <= 200) {
                "Company ID must be 200 characters or fewer."
            }
            payload.put("companyId", it.trim())
        }
    }
}

internal fun taskItemPath(id: String): String = crmItemPath("tasks", id)
internal fun companyItemPath(id: String): String = crmItemPath("companies", id)
/**
 * The result is checked again after "/custom_fields" is appended, so the finished path must still
 * pass requireCanonicalApiPath.
 */
internal fun companyCustomFieldsPath(id: String): String =
    "${companyItemPath(id)}/custom_fields".also(::requireCanonicalApiPath)

internal fun contactCustomFieldsPath(id: String): String =
    "${contactItemPath(id)}/custom_fields".also(::requireCanonicalApiPath)

internal fun contactChannelPath(
    contactID: String,
    kind: String,
    channelID: String? = null,
    verify: Boolean = false,
): String {
    // Only the plural collection names are accepted. For example, contact "c1", kind "emails",
    // channel "e2" with verify true gives /api/contacts/c1/emails/e2/verify.
    require(kind in setOf("emails", "phones")) { "Unsupported contact channel." }
    var path = "${contactItemPath(contactID)}/$kind"
    // The channel ID goes through crmItemPath for validation and percent-encoding, and only its
    // encoded last segment is kept. Since '/' is always encoded, that segment is the whole ID.
    channelID?.let { path += "/${crmItemPath("contacts", it).substringAfterLast('/')}" }
    if (verify) path += "/verify"
    return path.also(::requireCanonicalApiPath)
}

internal fun contactItemPath(id: String): String = crmItemPath("contacts", id)
internal fun opportunityItemPath(id: String): String = crmItemPath("opportunities", id)

/**
 * Requests the session list over a fixed 30-day window with every status, and checks the fixed
 * path like any other.
 */
internal fun authSessionListPath(): String =
    "/api/auth/sessions?status=all&range=30d".also(::requireCanonicalApiPath)

internal fun authSessionItemPath(id: String): String = crmItemPath("auth/sessions", id)

internal fun listItemPath(listId: String, seq: Int? = null): String {
    // Item numbers start at 1, so zero and negative values are rejected. With seq 3, list "L"
    // gives /api/lists/L/items/3.
    require(seq == null || seq > 0) { "A valid board item number is required." }
    val base = crmItemPath("lists", listId)
    return if (seq == null) "$base/items" else "$base/items/$seq"
}

internal fun campaignCreatePayload(name: String): JSONObject {
    val value = name.trim()
    require(value.isNotEmpty() && value.length <= 300) {
        "Campaign name must contain 1 to 300 characters."
    }
    return JSONObject().put("name", value)
}

internal fun moduleRecordPath(module: String, id: String): String {
    // Maps a section label to its collection; "Contacts", "People" and "Leads" all open contact
    // records. An unknown label throws instead of building a path.
    val collection = mapOf(
        "Companies" to "companies",
        "Contacts" to "contacts",
        "People" to "contacts",
        "Leads" to "contacts",
        "Lists" to "lists",
        "Campaigns" to "campaigns",
        "Pages" to "pages",
        "Agents" to "agents",
        "Projects" to "task_projects",
        "Forms" to "forms",
    )[module] ?: throw IllegalArgumentException("This CRM section does not provide record details.")
    return crmItemPath(collection, id)
}

internal fun companyActivitiesPath(
    id: String,
    limit: Int = 25,
    cursor: String? = null,
    types: List<String>? = null,
    query: String? = null,
): String {
    require(limit in 1..200) { "Activity page size must be between 1 and 200." }
    // Each type is checked on its own, so one unsupported value rejects the whole request. An
    // empty list passes and sends no types pair.
    types?.forEach { type ->
        require(type in setOf("call", "meeting", "email", "status_change", "sms", "note")) {
            "Unsupported activity filter."
        }
    }
    require(query == null || query.length <= 200) { "Activity search is too long." }
    val values = buildList {
        add("limit=$limit")
        cursor?.takeIf(String::isNotBlank)?.let { add("cursor=${URLEncoder.encode(it, Charsets.UTF_8.name())}") }
        if (!types.isNullOrEmpty()) {
            // Types are joined before encoding, so ["call","note"] is sent as types=call%2Cnote.
            add("types=${URLEncoder.encode(types.joinToString(","), Charsets.UTF_8.name())}")
        }
        query?.trim()?.takeIf(String::isNotEmpty)?.let { add("q=${URLEncoder.encode(it, Charsets.UTF_8.name())}") }
    }.joinToString("&")
    return "${crmItemPath("companies", id)}/activities?$values"
}

internal fun inboxQueuePath(
    view: String,
    type: String?,
    status: String?,
    query: String,
    sort: String,
    cursor: String?,
    campaignId: String? = null,
    from: String? = null,
    to: String? = null,
): String {
    // view, type, status and sort are checked against fixed sets and then sent. view and sort go
    // into the path without encoding because only known values can reach that line.
    require(view in setOf("inbox", "done", "future")) { "Unsupported inbox view." }
    require(
        type == null || type in setOf(
            "email", "call", "sms", "chat", "social", "form", "task", "meeting", "note", "messages",
        ),
    ) { "Unsupported inbox type." }
    require(
        status == null || status in setOf(
            "new", "viewed", "awaiting_response", "completed", "scheduled",
        ),
    ) { "Unsupported inbox state." }
    require(query.length <= 200 && sort in setOf("newest", "oldest")) {
        "Unsupported inbox filter."
    }
    require(campaignId == null || (campaignId.isNotBlank() && campaignId.length <= 200)) {
        "Unsupported campaign filter."
    }
    // from and to are parsed only to check their order; the original strings are what get encoded.
    // Equal instants pass, and a bad timestamp throws DateTimeParseException.
    val start = from?.let(Instant::parse)
    val end = to?.let(Instant::parse)
    require(start == null || end == null || !end.isBefore(start)) {
        "Inbox date range is reversed."
    }
    return buildString {
        // Every inbox page asks for 50 rows; the caller cannot change this.
        append("/api/inbox?view=$view&sort=$sort&limit=50")
        type?.let { append("&type=${URLEncoder.encode(it, Charsets.UTF_8.name())}") }
        status?.let { append("&status=${URLEncoder.encode(it, Charsets.UTF_8.name())}") }
        campaignId?.takeIf(String::isNotBlank)?.let {
            append("&campaign_id=${URLEncoder.encode(it, Charsets.UTF_8.name())}")
        }
        from?.let { append("&from=${URLEncoder.encode(it, Charsets.UTF_8.name())}") }
        to?.let { append("&to=${URLEncoder.encode(it, Charsets.UTF_8.name())}") }
        query.trim().takeIf(String::isNotEmpty)?.let { append("&q=${URLEncoder.encode(it, Charsets.UTF_8.name())}") }
        cursor?.takeIf(String::isNotBlank)?.let { append("&cursor=${URLEncoder.encode(it, Charsets.UTF_8.name())}") }
    }
}

internal fun inboxItemPath(type: String, itemId: String): String {
    // "messages" is a valid queue filter in inboxQueuePath but not an item type here.
    require(type in setOf("email", "call", "sms", "chat", "social", "form", "task", "meeting", "note")) {
        "Unsupported inbox item type."
    }
    // The "inbox/items/<type>" collection is accepted through crmItemPath's "inbox/items/" prefix
    // rule rather than its fixed set.
    return crmItemPath("inbox/items/$type", itemId)
}

internal fun inboxThreadPath(threadId: String): String = crmItemPath("threads", threadId)
internal fun emailReplyPath(emailId: String): String = "${crmItemPath("emails", emailId)}/reply"

/**
 * Builds /api/<collection>/<encoded id>, the one place record IDs are validated and encoded. Every
 * item path in this file relies on it.
 */
internal fun crmItemPath(collection: String, id: String): String {
    require(
        collection in setOf(
            "tasks", "companies", "contacts", "opportunities",
            "campaigns", "calendar/events", "pages", "agents", "task_projects", "forms", "lists",
            "lists/saved", "threads", "emails", "notes", "exports", "auth/sessions",
            "inbox/forms", "inbox/potential", "potential_contacts",
        ) || collection.startsWith("inbox/items/"),
    ) { "Unsupported CRM collection." }
    // "." and ".." are rejected so an ID cannot form a dot segment. The 200-character limit counts
    // characters, not encoded bytes.
    require(id.isNotBlank() && id != "." && id != ".." && id.length <= 200) {
        "A valid record ID is required."
    }
    // Percent-encode every UTF-8 byte except ASCII letters, digits and "-._~".
    val encoded = buildString {
        for (byte in id.toByteArray(Charsets.UTF_8)) {
            // Masking turns the signed byte into 0..255, so a UTF-8 continuation byte such as 0xBC
            // indexes the hex table instead of going negative.
            val code = byte.toInt() and 0xff
            val char = code.toChar()
            // code < 128 is needed because bytes 128..255 taken as chars include Latin-1 letters,
            // which would otherwise be copied raw. For example, "a b/ü" becomes a%20b%2F%C3%BC.
            if ((char.isLetterOrDigit() && code < 128) || char in "-._~") {
                append(char)
            } else {
                append('%')
                // Writes the high and then the low four bits as uppercase hex digits.
                append("0123456789ABCDEF"[code ushr 4])
                append("0123456789ABCDEF"[code and 0xf])
            }
        }
    }
    // An ID containing '/' or '\' encodes to %2F or %5C, which requireCanonicalApiPath rejects, so
    // such IDs always fail here.
    return "/api/$collection/$encoded".also(::requireCanonicalApiPath)
}

internal fun taskCompletionPayload(completed: Boolean): JSONObject =
    JSONObject().put("completed", completed)

internal fun validateIdempotencyKey(key: String) {
    require(IDEMPOTENCY_KEY_PATTERN.matches(key)) { "Invalid idempotency key." }
}

/**
 * Every builder that returns a record path ends here. A failure throws IllegalArgumentException,
 * so an invalid path is never returned.
 */
internal fun requireCanonicalApiPath(path: String) {
    // Only the part before '?' is checked, so encoded query values may contain anything.
    val base = path.substringBefore('?')
    // The path must start with "/api/", and both /api/v1 and anything under it are refused.
    require(
        path.startsWith("/api/") && base != "/api/v1" && !base.startsWith("/api/v1/") &&
            !path.startsWith("//"),
    ) { "Unsupported CRM API path." }
    // Backslashes and encoded slashes (%2F, %5C in either case) are refused in the path part, so
    // an encoded ID cannot add an extra path segment.
    require(
        !base.contains('\\') &&
            !Regex("%(?:2f|5c)", RegexOption.IGNORE_CASE).containsMatchIn(base),
    ) { "Invalid CRM API path." }
    require(base.split('/').none { it == "." || it == ".." }) { "Invalid CRM API path." }
}

internal fun parseCrmModuleSummary(body: JSONObject?): List<Pair<String, String>> {
    if (body == null) return emptyList()
    // Accepts a body wrapped in "data" or a bare object; a null body gives an empty list.
    val root = body.optJSONObject("data") ?: body
    // Keys are sorted, so rows come out in a stable alphabetical order. Only non-blank strings,
    // numbers and booleans become rows; nested objects and arrays are skipped here.
    val direct = root.keys().asSequence()
        .sorted()
        .mapNotNull { key ->
            val value = when (val raw = root.opt(key)) {
                is String -> raw.takeIf(String::isNotBlank)
                is Number, is Boolean -> raw.toString()
                else -> null
            } ?: return@mapNotNull null
            // Turns keys into labels by replacing underscores, then splitting at
            // lowercase-to-uppercase steps and capitalising the first letter. For example,
            // "daily_sentCount" becomes "Daily sent Count".
            key.replace('_', ' ')
                .replace(Regex("([a-z])([A-Z])"), "$1 $2")
                .replaceFirstChar { it.titlecase() } to value
        }
        .toMutableList()
    val email = root.optJSONObject("email")
    val call = root.optJSONObject("call")
    val sms = root.optJSONObject("sms")
    // A missing object or missing "sent" gives -1 and no row. With sent 12 and cap 100 the value
    // is "12 / 100"; with no cap it is just "12".
    fun usage(source: JSONObject?): String? {
        val sent = source?.optLong("sent", -1L) ?: -1L
        if (sent < 0) return null
        val cap = source?.optLong("cap", -1L) ?: -1L
        return if (cap >= 0) "$sent / $cap" else sent.toString()
    }
    usage(email)?.let { direct += "Emails sent" to it }
    usage(call)?.let { direct += "Calls today" to it }
    usage(sms)?.let { direct += "SMS sent" to it }
    // Minutes use integer division, so 125 seconds shows as "2 min" and 59 seconds as "0 min".
    call?.optLong("duration_sec", -1L)?.takeIf { it >= 0 }?.let {
        direct += "Call minutes" to "${it / 60} min"
    }
    return direct
}

internal fun parseCrmModuleItems(body: JSONObject?): List<CrmModuleItem> {
    // The record array is searched by findRecordArray; no array gives an empty list.
    val array = findRecordArray(body) ?: return emptyList()
    return (0 until array.length()).mapNotNull { index ->
        val item = array.optJSONObject(index) ?: return@mapNotNull null
        // Records with no ID get "record-<index>", for example "record-3". These IDs are unique
        // only within one response.
        val id = item.firstText("id", "uuid", "key") ?: "record-$index"
        // The title falls back to the ID, and detail falls back to type, kind or stage, then to
        // "". A record always has some title.
        CrmModuleItem(
            id = id,
            title = item.firstText(
                "name", "displayName", "companyName", "title", "subject", "text",
                "note", "disposition", "label", "email",
            ) ?: id,
            detail = item.firstText("status", "state", "description", "companyName", "updatedAt", "createdAt")
                ?: item.firstText("type", "kind", "stage").orEmpty(),
            fields = item.keys().asSequence().mapNotNull { key ->
                if (isSensitiveCrmFieldKey(key)) return@mapNotNull null
                // Only non-blank strings, numbers and booleans become fields; nested values and
                // JSON null are dropped.
                val value = when (val raw = item.opt(key)) {
                    is String -> raw.takeIf(String::isNotBlank)
                    is Number, is Boolean -> raw.toString()
                    else -> null
                } ?: return@mapNotNull null
                key to value
            }.toMap(),
        )
    }
}

/**
 * Only a cursor inside "data" is read, under either spelling; a top-level cursor or a blank one
 * gives null, which ends paging.
 */
internal fun parseCrmModuleNextCursor(body: JSONObject?): String? =
    body?.optJSONObject("data")?.let { data ->
        listOf("nextCursor", "next_cursor").firstNotNullOfOrNull { key ->
            (data.opt(key) as? String)?.takeIf(String::isNotBlank)
        }
    }

/**
 * Fills a list row with fuller detail from a single-record response; a null body returns the row
 * unchanged.
 */
internal fun parseCrmModuleDetail(body: JSONObject?, fallback: CrmModuleItem): CrmModuleItem {
    if (body == null) return fallback
    val data = body.optJSONObject("data") ?: body
    // Uses the first known wrapper object found under data. If none is present, data itself is
    // treated as the record.
    val record = listOf(
        "company", "contact", "campaign", "opportunity", "page", "agent",
        "project", "task_project", "form", "record",
    ).firstNotNullOfOrNull { data.optJSONObject(it) } ?: data
    val fields = record.keys().asSequence().mapNotNull { key ->
        if (isSensitiveCrmFieldKey(key)) return@mapNotNull null
        val value = when (val raw = record.opt(key)) {
            is String -> raw.takeIf(String::isNotBlank)
            is Number, is Boolean -> raw.toString()
            else -> null
        } ?: return@mapNotNull null
        key to value
    }.toMap()
    // The ID always comes from the fallback. Title and detail are replaced only when the record
    // has one. Map addition lets new field values overwrite fallback values with the same key.
    return fallback.copy(
        title = record.firstText(
            "name", "displayName", "companyName", "title", "subject",
            "text", "note", "disposition", "label", "email",
        ) ?: fallback.title,
        detail = record.firstText(
            "status", "state", "description", "companyName", "updatedAt", "createdAt",
        ) ?: fallback.detail,
        fields = fallback.fields + fields,
    )
}

/**
 * Returns the first key holding a non-blank string, a number or a boolean, in argument order.
 * Blank strings, JSON null and nested values are passed over.
 */
private fun JSONObject.firstText(vararg names: String): String? {
    for (name in names) {
        when (val value = opt(name)) {
            is String -> if (value.isNotBlank()) return value
            is Number, is Boolean -> return value.toString()
        }
    }
    return null
}

/**
 * Finds the first array that looks like a list of records, searching no deeper than five levels so
 * nesting cannot recurse without bound.
 */
private fun findRecordArray(value: Any?, depth: Int = 0): JSONArray? {
    if (depth > 5) return null
    when (value) {
        is JSONObject -> {
            // Known list keys are tried first at each level. When one holds an array it is
            // returned as is, even if that array holds no objects.
            listOf(
                "items",
                "records",
                "results",
                "lists",
                "targets",
                "companies",
                "contacts",
                "campaigns",
                "opportunities",
                "projects",
                "tasks",
                "agents",
                "pages",
                "reports",
                "events",
                "calls",
                "forms",
                "automations",
                "rules",
                "threads",
                "messages",
            ).forEach { key ->
                value.optJSONArray(key)?.let { return it }
            }
            // Failing that, every child value is searched in turn, and the first match found wins.
            value.keys().forEach { key -> value.opt(key)?.let { child ->
                findRecordArray(child, depth + 1)?.let { return it }
            } }
        }
        is JSONArray -> {
            // An empty array or an array of objects is the record list; otherwise search its elements.
            if (value.length() != 0 && (0 until value.length()).any { value.optJSONObject(it) == null }) {
                // Non-null elements are searched one by one; null elements are skipped.
                for (i in 0 until value.length()) {
                    val child = value.opt(i) ?: continue
                    findRecordArray(child, depth + 1)?.let { return it }
                }
            } else {
                // An empty array is returned as the result, so an empty response yields no items
                // instead of searching further.
                return value
            }
        }
    }
    // Strings, numbers and arrays with nothing usable produce null, which callers treat as no
    // records.
    return null
}
