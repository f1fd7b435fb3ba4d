/*
 * Contacts and leads for the stand-in server (see StandInServer.kt): list/search/filter, create
 * (with possible duplicates by email or phone), detail (contact, company, channels, history,
 * custom fields), update (fields, lawful basis with its consent history), delete, custom fields,
 * email/phone channels (add, edit, make primary, remove with a replacement, verify), privacy
 * requests (export, erasure), duplicates (matches, merge plan, merge) and CSV import (inspect,
 * analyze, run, history). Records: kind "contacts" (emails/phones/history/consents/customValues
 * kept inside the record), "dsar" and "contact_imports". Operator action for tests:
 * failNextPrivacy (the next privacy write answers 503 after doing nothing).
 */
package ch.forwardslash.android.server

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

object ContactsRoutes : Routes {
    val statuses = setOf("Potential", "Interested", "HOT", "Customer", "Unsubscribed")
    private val emailPattern = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")
    private val bases = setOf("consent", "legitimate_interest", "contract", "none")
    private val importFields = listOf("email" to "Email address", "first_name" to "First name",
        "last_name" to "Last name", "title" to "Job title", "phone" to "Phone")
    private var failNextPrivacy = false

    /** Field catalogue shared by contacts and companies: group -> definitions. */
    val fieldCatalogue = JSONObject().put("Profile", JSONArray()
        .put(JSONObject().put("fieldId", "cf_segment").put("name", "Segment").put("type", "choices")
            .put("choices", JSONArray(listOf("Retail", "Wholesale", "Public"))))
        .put(JSONObject().put("fieldId", "cf_topics").put("name", "Topics").put("type", "choices")
            .put("acceptsMultiple", true).put("choices", JSONArray(listOf("Pricing", "Support", "Events"))))
        .put(JSONObject().put("fieldId", "cf_background").put("name", "Background").put("type", "text")))

    fun arr(o: JSONObject, key: String): List<JSONObject> = o.optJSONArray(key)?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.orEmpty()
    fun nul(v: Any?): Any = v ?: JSONObject.NULL
    fun String.trimmedOrNull(): String? = trim().ifEmpty { null }

    fun customFields(values: JSONObject?) = JSONObject().also { out ->
        fieldCatalogue.keys().forEach { group ->
            out.put(group, JSONArray(arr(fieldCatalogue, group).map { JSONObject(it.toString()).put("value", values?.opt(it.getString("fieldId")) ?: JSONObject.NULL) }))
        }
    }

    /** Checks {"values":[{fieldId,value}]} against the catalogue and returns the merged values. */
    fun applyCustomValues(current: JSONObject?, body: JSONObject): JSONObject {
        val defs = fieldCatalogue.keys().asSequence().flatMap { arr(fieldCatalogue, it) }.associateBy { it.getString("fieldId") }
        val values = JSONObject((current ?: JSONObject()).toString())
        val items = arr(body, "values").ifEmpty { badRequest("Send at least one field value.") }
        items.forEach { item ->
            val def = defs[item.optString("fieldId")] ?: badRequest("This custom field does not exist.")
            val value = item.opt("value")
            val choices = def.optJSONArray("choices")?.let { c -> (0 until c.length()).map { c.getString(it) } }
            val picked = when (value) { is JSONArray -> (0 until value.length()).map { value.opt(it).toString() }; JSONObject.NULL, null -> emptyList(); else -> listOf(value.toString()) }
            if (choices != null && !choices.containsAll(picked)) badRequest("Choose one of the offered values for ${def.getString("name")}.")
            if (value is JSONArray && !def.optBoolean("acceptsMultiple")) badRequest("${def.getString("name")} takes one value.")
            values.put(def.getString("fieldId"), value ?: JSONObject.NULL)
        }
        return values
    }

    fun history(type: String, summary: String) = JSONObject().put("id", newId("act")).put("type", type)
        .put("summary", summary).put("occurredAt", Instant.now().toString())

    private fun StandInServer.contact(req: Request, id: String = req.param("id")): JSONObject =
        store.get(req.tenant, "contacts", id)?.takeIf { it.isNull("archivedAt") } ?: notFound("contact")

    private fun StandInServer.save(req: Request, c: JSONObject, event: JSONObject? = null): JSONObject {
        if (event != null) c.put("history", JSONArray(listOf(event) + arr(c, "history")))
        return store.update(req.tenant, "contacts", c.getString("id"), c)!!
    }

    fun StandInServer.row(tenant: String, c: JSONObject): JSONObject {
        val phones = arr(c, "phones")
        return JSONObject().put("id", c.getString("id")).put("name", nul(c.opt("name"))).put("title", nul(c.optString("title").ifEmpty { null }))
            .put("status", nul(c.opt("status"))).put("companyId", nul(c.optString("companyId").ifEmpty { null }))
            .put("companyName", nul(c.optString("companyId").ifEmpty { null }?.let { store.get(tenant, "companies", it)?.optString("name") }))
            .put("firstName", nul(c.optString("firstName").ifEmpty { null })).put("lastName", nul(c.optString("lastName").ifEmpty { null }))
            .put("hasEmail", arr(c, "emails").isNotEmpty()).put("hasPhone", phones.isNotEmpty())
            .put("hasMobile", phones.any { it.optString("type") == "mobile" })
    }

    private fun kindKey(kind: String) = if (kind == "emails") "email" else "phone"

    private fun camel(tenant: String, c: JSONObject, kind: String, e: JSONObject) = JSONObject(e.toString())
        .put("tenantId", tenant).put("contactId", c.getString("id"))

    private fun snake(e: JSONObject) = JSONObject(e.toString()).apply { put("is_primary", remove("isPrimary")) }

    private fun channelReply(c: JSONObject, kind: String, changed: JSONObject): JSONObject = JSONObject()
        .put(kindKey(kind), snake(changed)).put(kind, JSONArray(arr(c, kind).map(::snake)))
        .put("primary", nul(arr(c, kind).firstOrNull { it.optBoolean("isPrimary") }?.getString("id")))

    /** The stored phone for raw input: a known raw keeps its number, else it is normalised. */
    private fun phoneFor(entries: List<JSONObject>, raw: String): String =
        entries.firstOrNull { it.optString("raw") == raw }?.getString("phone")
            ?: ch.forwardslash.android.data.normalizedNativeContactPhone(raw) ?: badRequest("Enter a valid phone number.")

    /**
     * The channel writes of the routes below, shared with McpRoutes' channel tools: each changes the
     * contact c, saves it and answers the reply's data. An add of a known value answers that row
     * (created false); body.isPrimary (MCP only) makes the row the primary.
     */
    fun StandInServer.addChannel(req: Request, c: JSONObject, kind: String, body: JSONObject): Pair<JSONObject, Boolean> {
        val entries = arr(c, kind)
        val type = body.optString("type").trimmedOrNull()
        val value = if (kind == "emails") body.optString("email").trim().lowercase().also { if (!emailPattern.matches(it)) badRequest("Enter a valid email address.") }
            else phoneFor(entries, body.optString("raw").trim())
        val existing = entries.firstOrNull { it.getString(kindKey(kind)).equals(value, ignoreCase = true) }
        val entry = existing ?: JSONObject().put("id", newId(kind.take(2))).put(kindKey(kind), value).apply {
            if (kind == "phones") put("raw", body.optString("raw").trim())
        }.put("type", if (kind == "emails") "office" else "mobile").put("isPrimary", entries.isEmpty())
            .put("status", if (kind == "emails") "unknown" else "valid")
        if (type != null) entry.put("type", type)
        if (body.optBoolean("isPrimary")) (entries + entry).forEach { it.put("isPrimary", it === entry) }
        c.put(kind, JSONArray(entries.filter { it !== existing } + entry))
        return channelReply(save(req, c, history("custom", "Channel added")), kind, entry) to (existing == null)
    }

    fun StandInServer.editChannel(req: Request, c: JSONObject, kind: String, channelId: String, body: JSONObject): JSONObject {
        val entries = arr(c, kind)
        val entry = entries.firstOrNull { it.getString("id") == channelId } ?: notFound("channel")
        if (body.optBoolean("isPrimary")) entries.forEach { it.put("isPrimary", it === entry) }
        if (body.has("email")) body.getString("email").trim().lowercase().let {
            if (!emailPattern.matches(it)) badRequest("Enter a valid email address.")
            if (!it.equals(entry.getString("email"), true)) entry.put("email", it).put("status", "unknown")
        }
        if (body.has("raw")) body.getString("raw").trim().let { raw -> phoneFor(entries, raw).let {
            if (it != entry.getString("phone")) entry.put("phone", it).put("raw", raw).put("status", "unknown")
        } }
        if (body.has("type")) entry.put("type", body.getString("type").trim())
        c.put(kind, JSONArray(entries))
        return channelReply(save(req, c, history("custom", "Channel changed")), kind, entry)
    }

    fun StandInServer.removeChannel(req: Request, c: JSONObject, kind: String, channelId: String, replacement: String?): JSONObject {
        val entries = arr(c, kind)
        val entry = entries.firstOrNull { it.getString("id") == channelId } ?: notFound("channel")
        val rest = entries.filter { it !== entry }
        if (entry.optBoolean("isPrimary") && rest.isNotEmpty()) {
            val next = rest.firstOrNull { it.getString("id") == replacement }
                ?: throw ApiError(409, "REPLACEMENT_REQUIRED", "Choose which remaining channel becomes primary.")
            rest.forEach { it.put("isPrimary", it === next) }
        } else if (replacement != null) badRequest("A replacement is only taken when the primary channel is removed.")
        c.put(kind, JSONArray(rest))
        save(req, c, history("custom", "Channel removed"))
        return JSONObject().put("deleted", entry.getString("id")).put("primary", nul(rest.firstOrNull { it.optBoolean("isPrimary") }?.getString("id")))
    }

    private fun role(req: Request) = req.user.workspaces.firstOrNull { it.id == req.tenant }?.role

    private fun StandInServer.matches(req: Request, c: JSONObject): List<JSONObject> {
        val emails = arr(c, "emails").map { it.getString("email").lowercase() }.toSet()
        val phones = arr(c, "phones").map { it.getString("phone") }.toSet()
        return store.all(req.tenant, "contacts") { it.isNull("archivedAt") && it.getString("id") != c.getString("id") }.mapNotNull { o ->
            val hits = arr(o, "emails").map { it.getString("email") }.filter { it.lowercase() in emails } +
                arr(o, "phones").map { it.getString("phone") }.filter { it in phones }
            if (hits.isEmpty()) null else JSONObject().put("contact_id", o.getString("id")).put("name", nul(o.opt("name")))
                .put("matched_values", JSONArray(hits)).put("contact", JSONObject().put("status", nul(o.opt("status"))))
                .put("organizations", JSONArray(listOfNotNull(row(req.tenant, o).opt("companyName").takeIf { it is String })))
        }
    }

    private fun csvRows(text: String): List<List<String>> = text.lines().filter { it.isNotBlank() }.map { line -> line.split(',').map { it.trim().trim('"') } }

    override fun install(server: StandInServer) = with(server) {
        onReset { failNextPrivacy = false }
        operation("failNextPrivacy") { failNextPrivacy = true; null }

        route("GET", "/api/contacts") { req ->
            val status = req.query("status")
            if (status != null && status !in statuses) badRequest("Unsupported contact status filter.")
            val page = store.page(req, "contacts") { c ->
                c.isNull("archivedAt") && (status == null || c.optString("status") == status) &&
                    (req.query("companyId") == null || c.optString("companyId") == req.query("companyId"))
            }
            ok(JSONObject().put("items", JSONArray(page.items.map { row(req.tenant, it) })).put("nextCursor", nul(page.nextCursor)))
        }

        route("POST", "/api/contacts") { req ->
            val b = req.json
            val name = b.optString("name").trim().ifEmpty { badRequest("Enter a contact name.") }
            val status = b.optString("status", "Potential").takeIf { it in statuses } ?: badRequest("Unsupported contact status.")
            val companyId = b.optString("companyId").trimmedOrNull()
            if (companyId != null && store.get(req.tenant, "companies", companyId) == null) badRequest("The company could not be found.")
            val email = b.optString("email").trimmedOrNull()?.also { if (!emailPattern.matches(it)) badRequest("Enter a valid email address.") }
            val phone = b.optString("phone").trimmedOrNull()?.let { raw -> JSONObject().put("id", newId("ph")).put("phone", phoneFor(emptyList(), raw))
                .put("raw", raw).put("type", "mobile").put("isPrimary", true).put("status", "valid") }
            val c = store.create(req.tenant, "contacts", JSONObject().put("tenantId", req.tenant).put("name", name).put("status", status)
                .put("title", b.optString("title").trim()).put("companyId", companyId ?: "").put("archivedAt", JSONObject.NULL)
                .put("emails", JSONArray(listOfNotNull(email?.let { JSONObject().put("id", newId("em")).put("email", it.lowercase())
                    .put("type", "office").put("isPrimary", true).put("status", "unknown") })))
                .put("phones", JSONArray(listOfNotNull(phone))).put("customValues", JSONObject())
                .put("history", JSONArray().put(history("import", "Contact created"))))
            ok(JSONObject().put("contact", row(req.tenant, c)).put("possibleDuplicates", JSONArray(matches(req, c).map {
                JSONObject().put("contact_id", it.getString("contact_id")).put("name", it.opt("name"))
                    .put("company_name", it.getJSONArray("organizations").opt(0) ?: JSONObject.NULL)
            })), 201)
        }

        route("GET", "/api/contacts/{id}") { req ->
            val c = contact(req)
            val company = c.optString("companyId").ifEmpty { null }?.let { store.get(req.tenant, "companies", it) }
            ok(JSONObject().put("contact", JSONObject().put("id", c.getString("id")).put("tenantId", req.tenant)
                    .put("name", nul(c.opt("name"))).put("title", c.optString("title")).put("status", nul(c.opt("status")))
                    .put("companyId", nul(c.optString("companyId").ifEmpty { null })).put("archivedAt", JSONObject.NULL)
                    .put("lawfulBasis", nul(c.opt("lawfulBasis"))).put("basisSource", nul(c.opt("basisSource")))
                    .put("basisRecordedAt", nul(c.opt("basisRecordedAt"))))
                .put("company", company?.let { JSONObject().put("id", it.getString("id")).put("name", it.optString("name")) } ?: JSONObject.NULL)
                .put("emails", JSONArray(arr(c, "emails").map { camel(req.tenant, c, "emails", it) }))
                .put("phones", JSONArray(arr(c, "phones").map { camel(req.tenant, c, "phones", it) }))
                .put("history", JSONObject().put("items", JSONArray(arr(c, "history"))))
                .put("opportunities", JSONArray()).put("campaigns", JSONArray())
                .put("customFields", customFields(c.optJSONObject("customValues"))))
        }

        route("PATCH", "/api/contacts/{id}") { req ->
            val c = contact(req)
            val b = req.json
            if (b.has("name") && b.optString("name").isBlank()) badRequest("Enter a contact name.")
            if (b.has("status") && b.optString("status") !in statuses) badRequest("Unsupported contact status.")
            val companyId = b.optString("companyId").trimmedOrNull()
            if (companyId != null && store.get(req.tenant, "companies", companyId) == null) badRequest("The company could not be found.")
            listOf("name", "title", "status", "firstName", "lastName", "companyId").forEach { if (b.has(it)) c.put(it, b.getString(it)) }
            var event = history("custom", "Contact details updated")
            if (b.has("lawfulBasis")) {
                val basis = b.optString("lawfulBasis").takeIf { it in bases } ?: badRequest("Choose a lawful basis.")
                val at = Instant.now().toString()
                val source = b.optString("basisSource", "manual")
                c.put("lawfulBasis", basis).put("basisSource", source).put("basisRecordedAt", at)
                c.put("consents", JSONArray(listOf(JSONObject().put("id", newId("con")).put("basis", basis).put("source", source)
                    .put("evidence", JSONObject.NULL).put("createdAt", at)) + arr(c, "consents")))
                event = history("custom", "Lawful basis set to $basis")
            }
            ok(JSONObject().put("contact", row(req.tenant, save(req, c, event))))
        }

        route("DELETE", "/api/contacts/{id}") { req ->
            contact(req)
            store.delete(req.tenant, "contacts", req.param("id"))
            ok(JSONObject().put("deleted", req.param("id")))
        }

        route("PATCH", "/api/contacts/{id}/custom_fields") { req ->
            val c = contact(req)
            c.put("customValues", applyCustomValues(c.optJSONObject("customValues"), req.json))
            ok(JSONObject().put("customFields", customFields(save(req, c, history("custom", "Custom fields updated")).optJSONObject("customValues"))))
        }

        route("GET", "/api/contacts/{id}/consent") { req ->
            ok(JSONObject().put("events", JSONArray(arr(contact(req), "consents").take(req.query("limit")?.toIntOrNull() ?: 25))))
        }

        for (kind in listOf("emails", "phones")) {
            route("POST", "/api/contacts/{id}/$kind") { req ->
                val (data, created) = addChannel(req, contact(req), kind, req.json)
                ok(data, if (created) 201 else 200)
            }
            route("PATCH", "/api/contacts/{id}/$kind/{channel}") { req ->
                ok(editChannel(req, contact(req), kind, req.param("channel"), req.json))
            }
            route("DELETE", "/api/contacts/{id}/$kind/{channel}") { req ->
                ok(removeChannel(req, contact(req), kind, req.param("channel"), req.query("replacement_id")))
            }
            route("POST", "/api/contacts/{id}/$kind/{channel}/verify") { req ->
                val c = contact(req)
                val entry = arr(c, kind).firstOrNull { it.getString("id") == req.param("channel") } ?: notFound("channel")
                ok(JSONObject().put("configured", false).put("status", "unknown").put("detail", "No verifier is configured.")
                    .put(kindKey(kind), camel(req.tenant, c, kind, entry)))
            }
        }

        route("GET", "/api/contacts/{id}/dsar") { req ->
            val id = req.param("id")
            ok(JSONObject().put("requests", JSONArray(store.all(req.tenant, "dsar") { it.getString("contactId") == id }.take(50)
                .map { JSONObject(it.toString()).apply { remove("contactId"); remove("updatedAt") } })))
        }
        for (type in listOf("export", "erasure")) route("POST", "/api/contacts/{id}/dsar/$type") { req ->
            if (failNextPrivacy) { failNextPrivacy = false; throw ApiError(503, "UNAVAILABLE", "The privacy service did not answer.") }
            val c = contact(req)
            if (type == "erasure") {
                if (role(req) !in setOf("admin", "owner")) throw ApiError(403, "FORBIDDEN", "Only admins can request erasure.")
                val reason = req.json.optString("reason").trim()
                val confirm = req.json.optString("confirmEmail").trim()
                if (reason.length !in 3..1000) badRequest("Give a reason of 3 to 1,000 characters.")
                if (arr(c, "emails").none { it.getString("email").equals(confirm, true) }) badRequest("Type one of the contact's current email addresses.")
            }
            val at = Instant.now().toString()
            val r = store.create(req.tenant, "dsar", JSONObject().put("contactId", c.getString("id")).put("type", type)
                .put("status", if (type == "erasure") "done" else "requested").put("reason", nul(req.json.optString("reason").trimmedOrNull()))
                .put("createdAt", at).put("completedAt", if (type == "erasure") at else JSONObject.NULL))
            if (type == "erasure") store.delete(req.tenant, "contacts", c.getString("id"))
            ok(if (type == "export") JSONObject().put("requestId", r.getString("id")).put("status", "requested")
                else JSONObject().put("requestId", r.getString("id")).put("replayed", false))
        }

        route("GET", "/api/contacts/duplicates") { req ->
            val all = matches(req, contact(req, req.query("contactId") ?: badRequest("Choose a contact.")))
            val limit = req.query("limit")?.toIntOrNull() ?: 50
            val from = req.query("cursor")?.toIntOrNull() ?: 0
            val more = all.size > from + limit
            ok(JSONObject().put("candidates", JSONArray(all.drop(from).take(limit))).put("has_more", more)
                .put("next_cursor", if (more) "${from + limit}" else JSONObject.NULL))
        }
        route("GET", "/api/contacts/duplicates/merge_plan") { req ->
            val winner = contact(req, req.query("winner_id") ?: badRequest("Choose the survivor."))
            val loser = contact(req, req.query("loser_id") ?: badRequest("Choose the archived contact."))
            val conflicts = listOf("name", "title", "status", "companyId").filter {
                winner.optString(it).isNotEmpty() && loser.optString(it).isNotEmpty() && winner.optString(it) != loser.optString(it)
            }
            ok(JSONObject().put("conflicts", JSONArray(conflicts.map { JSONObject().put("field", it).put("value", "${winner.optString(it)} / ${loser.optString(it)}") }))
                .put("custom_field_conflicts", JSONArray()).put("blocked", JSONArray())
                .put("associations", JSONArray(listOf(JSONObject().put("label", "${arr(loser, "emails").size} email(s) and ${arr(loser, "phones").size} phone(s) move to the survivor")))))
        }
        route("POST", "/api/contacts/duplicates") { req ->
            val b = req.json
            val winner = contact(req, b.optString("winner_id").ifEmpty { badRequest("Choose the survivor.") })
            val loser = store.get(req.tenant, "contacts", b.optString("loser_id"))?.takeIf { it.isNull("archivedAt") }
                ?: throw ApiError(409, "CONFLICT", "The archived contact changed or was merged already.")
            val choices = b.optJSONObject("choices") ?: JSONObject()
            choices.keys().forEach { field -> if (choices.optString(field) == "loser" && field in setOf("name", "title", "status", "companyId")) winner.put(field, loser.optString(field)) }
            for (kind in listOf("emails", "phones")) {
                val kept = arr(winner, kind)
                val moved = arr(loser, kind).filter { m -> kept.none { it.getString(kindKey(kind)).equals(m.getString(kindKey(kind)), true) } }
                    .map { it.put("isPrimary", false) }
                winner.put(kind, JSONArray(kept + moved))
            }
            save(req, winner, history("custom", "Merged with ${loser.optString("name")}"))
            store.update(req.tenant, "contacts", loser.getString("id"), JSONObject().put("archivedAt", Instant.now().toString()).put("status", "trash"))
            ok(JSONObject().put("survivor_id", winner.getString("id")).put("archived_id", loser.getString("id")))
        }

        route("GET", "/api/contact_imports") { req ->
            ok(JSONObject().put("items", JSONArray(store.list(req.tenant, "contact_imports", req.query("limit")?.toIntOrNull() ?: 25, null)
                .items.filter { it.optBoolean("done") }.map { JSONObject().put("id", it.getString("id")).put("date", it.getString("updatedAt"))
                    .put("operator", req.user.name).put("file", it.optString("filename")) })))
        }
        route("POST", "/api/contact_imports") { req ->
            val b = req.json
            val rows = csvRows(b.optString("csv"))
            if (rows.isEmpty()) badRequest("The CSV file is empty.")
            val headers = rows.first()
            when (b.optString("mode")) {
                "inspect" -> ok(JSONObject().put("analysis", JSONObject().put("filename", b.optString("filename")).put("headers", JSONArray(headers))
                    .put("fields", JSONArray(importFields.map { JSONObject().put("value", it.first).put("label", it.second) }))
                    .put("mapping", JSONObject().also { m -> headers.forEach { h -> importFields.firstOrNull { f ->
                        h.replace(' ', '_').lowercase().let { it == f.first || f.second.lowercase() == h.lowercase() } }?.let { m.put(h, it.first) } } })))
                "analyze" -> {
                    val mapping = b.optJSONObject("mapping") ?: JSONObject()
                    if (!mapping.keys().asSequence().any { mapping.getString(it) == "email" }) badRequest("Map a column to the email address.")
                    val parsed = rows.drop(1).map { r -> JSONObject().also { o -> headers.forEachIndexed { i, h -> mapping.optString(h).ifEmpty { null }?.let { o.put(it, r.getOrElse(i) { "" }) } } } }
                    val valid = parsed.filter { emailPattern.matches(it.optString("email")) }
                    val run = store.create(req.tenant, "contact_imports", JSONObject().put("filename", b.optString("filename"))
                        .put("rows", JSONArray(valid)).put("policy", b.optString("duplicatePolicy", "skip")).put("done", false))
                    ok(JSONObject().put("runId", run.getString("id")).put("analysis", JSONObject().put("preview",
                        JSONObject().put("total", valid.size).put("issues", parsed.size - valid.size).put("rows", JSONArray(valid.take(100))))))
                }
                "run" -> {
                    val run = store.get(req.tenant, "contact_imports", b.optString("runId"))?.takeIf { !it.optBoolean("done") }
                        ?: throw ApiError(409, "STALE_PREVIEW", "This preview was already used or is unknown.")
                    if (!b.optBoolean("confirmed")) badRequest("Confirm the import.")
                    var created = 0; var updated = 0; var skipped = 0
                    arr(run, "rows").forEach { r ->
                        val email = r.getString("email").lowercase()
                        val name = listOf(r.optString("first_name"), r.optString("last_name")).filter { it.isNotBlank() }.joinToString(" ").ifEmpty { email }
                        val existing = store.all(req.tenant, "contacts") { c -> c.isNull("archivedAt") && arr(c, "emails").any { it.getString("email") == email } }.firstOrNull()
                        when {
                            existing == null -> { created++; store.create(req.tenant, "contacts", JSONObject().put("tenantId", req.tenant).put("name", name)
                                .put("status", "Potential").put("title", r.optString("title")).put("companyId", "").put("archivedAt", JSONObject.NULL)
                                .put("firstName", r.optString("first_name")).put("lastName", r.optString("last_name"))
                                .put("emails", JSONArray().put(JSONObject().put("id", newId("em")).put("email", email).put("type", "office").put("isPrimary", true).put("status", "unknown")))
                                .put("phones", JSONArray()).put("customValues", JSONObject()).put("history", JSONArray().put(history("import", "Imported from ${run.optString("filename")}")))) }
                            run.optString("policy") == "update" -> { updated++; store.update(req.tenant, "contacts", existing.getString("id"), JSONObject().put("name", name)) }
                            else -> skipped++
                        }
                    }
                    store.update(req.tenant, "contact_imports", run.getString("id"), JSONObject().put("done", true))
                    ok(JSONObject().put("result", JSONObject().put("message", "Import finished.").put("created", created).put("updated", updated).put("skipped", skipped)))
                }
                else -> badRequest("Unsupported import step.")
            }
        }
    }
}
