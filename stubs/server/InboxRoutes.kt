/*
 * The inbox, email and search side of the stand-in server (see StandInServer.kt). Records per
 * workspace: inbox (queue items; id = the item id, the queue id is "type:id"), threads (assignee and
 * links), emails (threadId, attachments), inbox_forms (form submissions), inbox_potential (unmatched
 * senders), potential_contacts (provider suggestions). Search reads companies, contacts, tasks,
 * emails, calls and notes, whichever area stored them. Sender actions create companies and contacts
 * in the shared kinds companies / contacts.
 * Operator action for tests: inboxRecord (tenant, kind, JSON object) stores a record and answers its id.
 */
package ch.forwardslash.android.server

import java.time.Duration
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

object InboxRoutes : Routes {
    private val VIEWS = mapOf("inbox" to setOf("new", "viewed", "awaiting_response"), "done" to setOf("completed"), "future" to setOf("scheduled"))
    private val TRIAGE = mapOf("read" to "viewed", "done" to "completed", "inbox" to "new", "future" to "scheduled")
    private val SEARCH = listOf("companies" to "company", "contacts" to "contact", "tasks" to "task", "emails" to "email", "calls" to "call", "notes" to "note")

    private fun JSONObject.v(key: String): Any = opt(key)?.takeUnless { it == JSONObject.NULL } ?: JSONObject.NULL
    private fun JSONObject.s(vararg keys: String): String? = keys.firstNotNullOfOrNull { (opt(it) as? String)?.takeIf(String::isNotBlank) }
    private fun JSONObject.objects(key: String): List<JSONObject> = optJSONArray(key)?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } }.orEmpty()
    private fun record(store: Store, req: Request, kind: String, id: String, what: String) = store.get(req.tenant, kind, id) ?: notFound(what)

    private fun queueItem(r: JSONObject) = JSONObject().put("id", "${r.getString("type")}:${r.getString("id")}")
        .put("item_id", r.getString("id")).put("type", r.getString("type")).put("title", r.s("title") ?: "")
        .put("preview", r.s("preview") ?: "").put("occurred_at", r.s("occurredAt") ?: r.getString("createdAt"))
        .put("direction", r.v("direction")).put("thread_id", r.v("threadId")).put("email_addr", r.v("email"))
        .put("state", r.getString("state")).put("company_id", r.v("companyId")).put("contact_id", r.v("contactId"))
        .put("campaign_id", r.v("campaignId"))

    private fun ref(value: Any?) = (value as? JSONObject)?.let { JSONObject().put("id", it.getString("id")).put("name", it.v("name")) } ?: JSONObject.NULL

    private fun task(r: JSONObject, t: JSONObject) = JSONObject().put("id", r.getString("id")).put("text", t.v("text"))
        .put("kind", t.v("kind")).put("dueAt", t.v("dueAt")).put("completedAt", t.v("completedAt")).put("revision", t.optLong("revision", 1))
        .put("company", ref(t.opt("company"))).put("contact", ref(t.opt("contact"))).put("assignee", ref(t.opt("assignee")))
        .put("sourceMeetingId", t.v("sourceMeetingId")).put("createdBy", t.v("createdBy")).put("createdAt", r.getString("createdAt"))
        .put("capabilities", JSONObject().put("canEdit", true).put("canComplete", true).put("canDelete", true))

    private fun call(r: JSONObject, c: JSONObject) = JSONObject().put("id", r.getString("id")).apply {
        listOf("direction", "fromNumber", "toNumber", "status", "outcome", "durationSec", "note", "startedAt", "endedAt").forEach { put(it, c.v(it)) }
    }.put("dryRun", c.optBoolean("dryRun")).put("hasRecording", c.optBoolean("hasRecording")).put("hasTranscript", c.optBoolean("hasTranscript"))
        .put("company", ref(c.opt("company"))).put("contact", ref(c.opt("contact"))).put("user", ref(c.opt("user"))).put("version", c.optLong("version", 1))

    private fun summary(t: JSONObject) = JSONObject().put("thread", t.getString("id"))
        .put("assignee_user_id", t.v("assigneeUserId")).put("links", t.optJSONArray("links") ?: JSONArray())

    private fun sender(r: JSONObject) = JSONObject().put("id", r.getString("id")).put("state", r.getString("state"))
        .put("createdAt", r.getString("createdAt")).apply {
            listOf("name", "email", "phone", "firstSeenEmailId", "matchedCompanyId", "matchedCompanyName").forEach { put(it, r.v(it)) }
        }

    private fun suggestion(r: JSONObject) = JSONObject().put("id", r.getString("id")).put("source", "provider")
        .put("provider", r.s("provider") ?: "Provider").put("retrievedAt", r.s("retrievedAt") ?: r.getString("createdAt"))
        .put("contactability", JSONObject().put("email", r.s("emailState") ?: if (r.has("email")) "available" else "missing")
            .put("phone", r.s("phoneState") ?: if (r.has("phone")) "available" else "missing"))
        .put("privacy", JSONObject().put("outboundAllowed", false).put("state", r.s("privacyState") ?: "review_required").put("reason", r.v("privacyReason")))
        .put("disposition", r.s("disposition") ?: "suggested").put("freshness", r.s("freshness") ?: "current").apply {
            listOf("name", "title", "company", "email", "phone", "domain", "territory", "permittedUse", "contactId").forEach { put(it, r.v(it)) }
        }

    private fun searchRow(kind: String, type: String, r: JSONObject): JSONObject {
        val label = when (kind) {
            "companies" -> r.s("name", "displayName", "domain")
            "contacts" -> r.s("name", "displayName", "fullName") ?: listOfNotNull(r.s("firstName"), r.s("lastName")).joinToString(" ").ifBlank { r.s("email") }
            "tasks", "notes" -> r.s("text", "title", "body")
            "emails" -> r.s("subject")
            else -> r.s("title", "toNumber", "fromNumber")
        } ?: r.getString("id")
        val row = JSONObject()
        r.keys().forEach { key -> (r.opt(key) as? String ?: (r.opt(key) as? Number) ?: (r.opt(key) as? Boolean))?.let { row.put(key, it) } }
        row.put("type", type).put("id", r.getString("id")).put("label", label)
        row.put("sub", r.s("email", "domain", "fromAddr", "dueAt") ?: JSONObject.NULL)
        if (kind == "tasks") row.put("completed", r.optBoolean("completed") || r.s("completedAt") != null)
        return row
    }

    override fun install(server: StandInServer) = with(server) {
        route("GET", "/api/inbox") { req ->
            val view = req.query("view") ?: "inbox"
            val states = VIEWS[view] ?: badRequest("Unsupported inbox view.")
            val type = req.query("type")
            val types = if (type == "messages") setOf("sms", "chat", "social") else type?.let(::setOf)
            val from = req.query("from")?.let(Instant::parse)
            val to = req.query("to")?.let(Instant::parse)
            val q = req.query("q")?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
            val rows = store.all(req.tenant, "inbox") { it.has("type") && it.has("state") }.map(::queueItem).filter { item ->
                val at = Instant.parse(item.getString("occurred_at"))
                item.getString("state") in states && (types == null || item.getString("type") in types) &&
                    req.query("status").let { it == null || item.getString("state") == it } &&
                    req.query("campaign_id").let { it == null || item.opt("campaign_id") == it } &&
                    (from == null || !at.isBefore(from)) && (to == null || !at.isAfter(to)) &&
                    (q == null || listOf("title", "preview", "email_addr").any { item.optString(it).lowercase().contains(q) })
            }.sortedBy { it.getString("occurred_at") }.let { if (req.query("sort") == "oldest") it else it.reversed() }
            val offset = req.query("cursor")?.let { it.toIntOrNull() ?: badRequest("The cursor is not valid.") } ?: 0
            val limit = req.query("limit")?.toIntOrNull() ?: 50
            val page = rows.drop(offset).take(limit)
            val campaigns = store.all(req.tenant, "inbox").mapNotNull { it.s("campaignId") }.distinct().map { id ->
                JSONObject().put("id", id).put("name", store.get(req.tenant, "campaigns", id)?.s("name") ?: id)
            }
            ok(JSONObject().put("items", JSONArray(page)).put("campaign_options", JSONArray(campaigns))
                .put("next_cursor", if (offset + page.size < rows.size) "${offset + page.size}" else JSONObject.NULL))
        }

        route("GET", "/api/inbox/items/{type}/{id}") { req ->
            val r = record(store, req, "inbox", req.param("id"), "queue item").takeIf { it.optString("type") == req.param("type") } ?: notFound("queue item")
            val item = queueItem(r).put("phone", r.v("phone")).put("source_status", r.v("sourceStatus"))
                .put("task_kind", r.optJSONObject("task")?.v("kind") ?: JSONObject.NULL)
                .put("due_at", r.optJSONObject("task")?.v("dueAt") ?: JSONObject.NULL)
                .put("completed_at", r.optJSONObject("task")?.v("completedAt") ?: JSONObject.NULL)
            ok(JSONObject().put("item", item)
                .put("task", r.optJSONObject("task")?.takeIf { r.getString("type") == "task" }?.let { task(r, it) } ?: JSONObject.NULL)
                .put("call", r.optJSONObject("call")?.takeIf { r.getString("type") == "call" }?.let { call(r, it) } ?: JSONObject.NULL))
        }

        // Triage: read / done / inbox / future (future defers to tomorrow).
        route("PATCH", "/api/inbox/items/{type}/{id}") { req ->
            val r = record(store, req, "inbox", req.param("id"), "queue item").takeIf { it.optString("type") == req.param("type") } ?: notFound("queue item")
            val status = req.json.optString("status")
            val state = TRIAGE[status] ?: badRequest("Choose a valid inbox action.")
            if ((status == "future") != req.json.optBoolean("defer_until_tomorrow")) badRequest("Only a snooze defers the item.")
            val patch = JSONObject().put("state", state).put("unread", false)
                .put("deferUntil", if (status == "future") now().plus(Duration.ofDays(1)).toString() else JSONObject.NULL)
            val updated = store.update(req.tenant, "inbox", r.getString("id"), patch)!!
            ok(JSONObject().put("updated", true).put("item", queueItem(updated)))
        }

        route("GET", "/api/threads/{id}") { req ->
            val thread = record(store, req, "threads", req.param("id"), "conversation")
            val emails = store.all(req.tenant, "emails") { it.optString("threadId") == thread.getString("id") }
                .sortedBy { it.s("sentAt") ?: it.getString("createdAt") }
            ok(summary(thread).put("emails", JSONArray(emails.map { e ->
                JSONObject().put("id", e.getString("id")).put("fromAddr", e.v("fromAddr")).put("direction", e.v("direction"))
                    .put("sentAt", e.s("sentAt") ?: e.getString("createdAt")).put("subject", e.v("subject")).put("bodyText", e.v("bodyText"))
            })))
        }

        // Reassign (assignee_user_id: a workspace member or null) and link / unlink records.
        route("PATCH", "/api/threads/{id}") { req ->
            val thread = record(store, req, "threads", req.param("id"), "conversation")
            val patch = JSONObject()
            if (req.json.has("assignee_user_id")) {
                val assignee = req.json.opt("assignee_user_id").takeUnless { it == JSONObject.NULL } as? String
                if (assignee != null && AuthRoutes.accounts[assignee]?.workspaces?.any { it.id == req.tenant } != true) {
                    badRequest("Choose a member of this workspace.")
                }
                patch.put("assigneeUserId", assignee ?: JSONObject.NULL)
            }
            req.json.optJSONObject("link")?.let { link ->
                val links = thread.objects("links").toMutableList()
                link.objects("add").forEach { target ->
                    val kind = mapOf("company" to "companies", "contact" to "contacts", "opportunity" to "opportunities")[target.optString("type")]
                        ?: badRequest("Unsupported link type.")
                    store.get(req.tenant, kind, target.optString("id")) ?: notFound(target.optString("type"))
                    if (links.none { it.optString("type") == target.optString("type") && it.optString("id") == target.optString("id") }) {
                        links += JSONObject().put("type", target.optString("type")).put("id", target.optString("id"))
                    }
                }
                link.objects("remove").forEach { target ->
                    links.removeAll { it.optString("type") == target.optString("type") && it.optString("id") == target.optString("id") }
                }
                patch.put("links", JSONArray(links))
            }
            if (patch.length() == 0) badRequest("Nothing to change.")
            ok(summary(store.update(req.tenant, "threads", thread.getString("id"), patch)!!))
        }

        route("GET", "/api/tasks/assignees") { req ->
            val members = AuthRoutes.accounts.values.filter { a -> a.workspaces.any { it.id == req.tenant } }
            ok(JSONObject().put("currentUserId", req.user.id).put("items", JSONArray(members.map {
                JSONObject().put("id", it.id).put("email", it.email).put("name", it.name)
            })))
        }

        route("GET", "/api/inbox/forms/{id}") { req ->
            val f = record(store, req, "inbox_forms", req.param("id"), "form submission")
            ok(JSONObject().put("submission", JSONObject().put("id", f.getString("id"))
                .put("page", JSONObject().put("id", f.getString("pageId")).put("title", f.s("pageTitle") ?: "Form"))
                .put("submittedAt", f.s("submittedAt") ?: f.getString("createdAt")).put("kind", f.s("kind") ?: "form")
                .put("submitter", JSONObject().put("name", f.v("name")).put("email", f.v("email")))
                .put("contactId", f.v("contactId")).put("answers", f.optJSONArray("answers") ?: JSONArray())))
        }

        route("GET", "/api/emails/{id}") { req -> ok(JSONObject().put("email", record(store, req, "emails", req.param("id"), "email"))) }

        route("GET", "/api/emails/{id}/attachments") { req ->
            val items = record(store, req, "emails", req.param("id"), "email").objects("attachments").map { a ->
                JSONObject().put("attachmentId", a.getString("attachmentId")).put("name", a.getString("name")).put("size", a.v("size"))
                    .put("contentType", a.v("contentType")).put("scanState", a.s("scanState") ?: "clean").put("ineligibility", a.v("ineligibility"))
            }
            ok(JSONObject().put("items", JSONArray(items)).put("totalBytes", items.sumOf { it.optLong("size") }))
        }

        // A reply becomes an outbound email of the same conversation, queued for delivery.
        route("POST", "/api/emails/{id}/reply") { req ->
            val original = record(store, req, "emails", req.param("id"), "email")
            val body = req.json.optString("body").trim().ifEmpty { badRequest("Enter a reply.") }
            val reply = store.create(req.tenant, "emails", JSONObject().put("threadId", original.v("threadId"))
                .put("direction", "outbound").put("fromAddr", req.user.email).put("status", "queued").put("sentAt", now().toString())
                .put("subject", "Re: " + (original.s("subject") ?: "")).put("bodyText", body).put("inReplyTo", original.getString("id")))
            ok(JSONObject().put("status", "queued").put("dryRun", false).put("emailId", reply.getString("id")))
        }

        route("GET", "/api/inbox/potential") { req ->
            val state = req.query("state") ?: "open"
            if (state !in setOf("open", "created", "attached", "ignored")) badRequest("Choose a valid sender state.")
            val rows = store.all(req.tenant, "inbox_potential") { it.optString("state", "open") == state }
            ok(JSONObject().put("items", JSONArray(rows.take(req.query("limit")?.toIntOrNull() ?: 200).map(::sender))))
        }

        // create_company (company + contact), attach (contact under a company), ignore. Only open senders.
        route("POST", "/api/inbox/potential/{id}") { req ->
            val s = record(store, req, "inbox_potential", req.param("id"), "sender")
            if (s.optString("state") != "open") throw ApiError(409, "conflict", "This sender was already handled.")
            val action = req.json.optString("action")
            val reply = JSONObject().put("id", s.getString("id")).put("action", action)
            fun contact(companyId: String) = store.create(req.tenant, "contacts", JSONObject().put("name", s.v("name"))
                .put("email", s.v("email")).put("phone", s.v("phone")).put("companyId", companyId)).getString("id")
            val patch = when (action) {
                "create_company" -> {
                    val name = req.json.s("displayName") ?: s.s("name", "email") ?: badRequest("Enter a company name.")
                    val company = store.create(req.tenant, "companies", JSONObject().put("name", name))
                    reply.put("companyId", company.getString("id")).put("contactId", contact(company.getString("id")))
                    JSONObject().put("state", "created").put("matchedCompanyId", company.getString("id")).put("matchedCompanyName", name)
                }
                "attach" -> {
                    val company = store.get(req.tenant, "companies", req.json.optString("companyId")) ?: notFound("company")
                    reply.put("companyId", company.getString("id")).put("contactId", contact(company.getString("id")))
                    JSONObject().put("state", "attached").put("matchedCompanyId", company.getString("id")).put("matchedCompanyName", company.v("name"))
                }
                "ignore" -> {
                    reply.put("email", s.v("email")).put("phone", s.v("phone"))
                    JSONObject().put("state", "ignored").put("reason", req.json.v("reason"))
                }
                else -> badRequest("Unsupported sender action.")
            }
            store.update(req.tenant, "inbox_potential", s.getString("id"), patch)
            ok(reply)
        }

        route("GET", "/api/potential_contacts") { req ->
            val rows = store.all(req.tenant, "potential_contacts").take(req.query("limit")?.toIntOrNull() ?: 200).map(::suggestion)
            ok(JSONObject().put("source", "provider").put("count", rows.size).put("items", JSONArray(rows)))
        }

        // Accept: adds the person to contacts, or returns the contact with the same email (created false).
        route("POST", "/api/potential_contacts/{id}") { req ->
            val p = record(store, req, "potential_contacts", req.param("id"), "suggestion")
            if (req.json.optString("action") != "accept") badRequest("Unsupported suggestion action.")
            if (p.s("contactId") != null || (p.s("disposition") ?: "suggested") != "suggested" || p.s("privacyState") == "blocked") {
                throw ApiError(409, "conflict", "This suggestion can no longer be accepted.")
            }
            val existing = p.s("email")?.let { email -> store.all(req.tenant, "contacts") { it.s("email").equals(email, ignoreCase = true) }.firstOrNull() }
            val contactId = existing?.getString("id") ?: store.create(req.tenant, "contacts", JSONObject().put("name", p.v("name"))
                .put("email", p.v("email")).put("phone", p.v("phone")).put("source", "provider")).getString("id")
            store.update(req.tenant, "potential_contacts", p.getString("id"), JSONObject().put("disposition", "accepted").put("contactId", contactId))
            ok(JSONObject().put("contactId", contactId).put("created", existing == null))
        }

        route("GET", "/api/search") { req ->
            val q = req.query("q")?.trim()?.lowercase()?.takeIf { it.length in 1..300 } ?: badRequest("Enter a search of 1 to 300 characters.")
            var left = (req.query("limit")?.toIntOrNull() ?: 25).coerceIn(1, 25)
            val data = JSONObject()
            for ((kind, type) in SEARCH) {
                val hits = store.all(req.tenant, kind) { r -> r.keys().asSequence().any { (r.opt(it) as? String)?.lowercase()?.contains(q) == true } }
                    .take(left).map { searchRow(kind, type, it) }
                left -= hits.size
                data.put(kind, JSONArray(hits))
            }
            ok(data)
        }

        operation("inboxRecord") { args -> store.create(args[0], args[1], JSONObject(args[2])).getString("id") }
    }
}
