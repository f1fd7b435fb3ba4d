/*
 * Deals, tasks, calls, calendar and meetings for the stand-in server (see StandInServer.kt).
 * Kinds in the store: pipelines (made on first read: Sales and Partners), opportunities (soft
 * delete sets deletedAt; a move to a won stage makes a task_projects record), tasks (assigned to the
 * creator unless assigneeId says otherwise), calls (version counts edits; an edit naming another
 * version gets 409), calendar_events (native events; expectedSequence must match, else 409),
 * meetings and meeting_notes (notes made on first read; summarise proposes from the saved text,
 * create_tasks makes tasks tied to the meeting; a new native event gets its own meeting, its
 * linkedMeetingId). GET /api/calendar merges native events, other meetings (m_ ids), tasks with a
 * due date and calls in the window.
 * Operator actions for tests: dealsRecord (tenant, kind, JSON object) stores a record (companies,
 * contacts) and answers its id; dealsMeeting (tenant, userId, title, startsAt, endsAt) and
 * dealsInvite (tenant, attendee email, title, startsAt, endsAt) answer the new id.
 */
package ch.forwardslash.android.server

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

/**
 * Registers routes and test operations on the given server's store, each keyed by tenant. Read
 * routes copy the stored record through its JSON text and add looked-up names, reference objects
 * and flags; opportunity and task capabilities are always true. Company and contact names come
 * from name, which uses the record's name or else joins firstName and lastName. Every stage lookup
 * goes through pipelines, so the first read or write of any opportunity seeds the two pipelines
 * for that tenant.
 */
object DealsRoutes : Routes {
    private val PERIODS = setOf("one_time", "daily", "weekly", "monthly", "quarterly", "annual")
    private val KINDS = setOf("todo", "call", "email", "sms", "reminder")

    private fun JSONObject.value(key: String): Any = if (has(key)) get(key) else JSONObject.NULL
    private fun JSONObject.text(key: String): String? = if (has(key) && !isNull(key)) getString(key) else null
    private fun ref(id: String?, name: String?): Any =
        id?.let { JSONObject().put("id", it).put("name", name ?: JSONObject.NULL) } ?: JSONObject.NULL
    private fun userName(id: String?): String? = id?.let { AuthRoutes.accounts[it]?.name }
    private fun instant(value: String?, field: String): Instant =
        runCatching { Instant.parse(value) }.getOrElse { badRequest("Enter $field as an ISO-8601 instant.") }

    override fun install(server: StandInServer) = with(server) {
        fun name(tenant: String, kind: String, id: String?): String? = id?.let { store.get(tenant, kind, it) }?.let {
            it.text("name") ?: listOfNotNull(it.text("firstName"), it.text("lastName")).joinToString(" ").ifBlank { null }
        }

        // Pipelines ---------------------------------------------------------------------------
        fun pipelines(tenant: String): List<JSONObject> {
            if (store.count(tenant, "pipelines") == 0) {
                listOf("pl-partners" to listOf("Intro" to "active", "Signed" to "won"),
                    "pl-sales" to listOf("Lead" to "active", "Proposal" to "active", "Won" to "won", "Lost" to "lost"),
                ).forEachIndexed { index, (id, stages) ->
                    store.create(tenant, "pipelines", JSONObject().put("id", id).put("tenant_id", tenant)
                        .put("name", if (id == "pl-sales") "Sales" else "Partners").put("sort", 1 - index).put("archived_at", JSONObject.NULL)
                        .put("statuses", JSONArray(stages.mapIndexed { sort, (label, type) ->
                            JSONObject().put("id", "$id-${label.lowercase()}").put("tenant_id", tenant).put("pipeline_id", id)
                                .put("label", label).put("type", type).put("sort", sort).put("archived_at", JSONObject.NULL)
                        })))
                }
            }
            return store.all(tenant, "pipelines").sortedBy { it.getInt("sort") }
        }
        fun stage(tenant: String, id: String): JSONObject? = pipelines(tenant)
            .flatMap { p -> (0 until p.getJSONArray("statuses").length()).map { p.getJSONArray("statuses").getJSONObject(it) } }
            .firstOrNull { it.getString("id") == id }
        route("GET", "/api/pipelines") { req -> ok(JSONObject().put("pipelines", JSONArray(pipelines(req.tenant)))) }

        // Opportunities -------------------------------------------------------------------------
        fun opportunity(tenant: String, o: JSONObject): JSONObject {
            val status = o.text("statusId")?.let { stage(tenant, it) }
            val company = name(tenant, "companies", o.text("companyId"))
            return JSONObject(o.toString())
                .put("status", status?.let { JSONObject().put("id", it.getString("id")).put("label", it.getString("label")).put("type", it.getString("type")) } ?: JSONObject.NULL)
                .put("statusLabel", status?.getString("label") ?: JSONObject.NULL)
                .put("company", ref(o.text("companyId"), company)).put("companyName", company ?: JSONObject.NULL)
                .put("owner", ref(o.text("ownerId"), userName(o.text("ownerId")))).put("ownerName", userName(o.text("ownerId")) ?: JSONObject.NULL)
                .put("capabilities", JSONObject().put("canEdit", true).put("canDelete", true).put("canMoveStage", true))
        }
        fun liveOpportunity(req: Request): JSONObject =
            store.get(req.tenant, "opportunities", req.param("id"))?.takeIf { it.isNull("deletedAt") } ?: notFound("opportunity")
        fun checkFields(body: JSONObject) {
            if (body.has("valuePeriod") && body.text("valuePeriod") !in PERIODS) badRequest("Choose a valid value period.")
            if (body.has("confidence") && !body.isNull("confidence") && body.getInt("confidence") !in 0..100) badRequest("Confidence must be from 0 to 100.")
            if (body.has("value") && !body.isNull("value") && body.getLong("value") < 0) badRequest("Value must be zero or more.")
            body.text("expectedCloseAt")?.let { instant(it, "the expected close date") }
        }

        route("GET", "/api/opportunities") { req ->
            val companyId = req.query("companyId")
            val pipelineId = req.query("pipelineId") ?: badRequest("Choose a pipeline.")
            val statusId = req.query("statusId")
            val page = store.list(req.tenant, "opportunities", req.query("limit")?.toIntOrNull() ?: 50, req.query("cursor")) {
                it.isNull("deletedAt") && it.text("pipelineId") == pipelineId &&
                    (companyId == null || it.text("companyId") == companyId) && (statusId == null || it.text("statusId") == statusId)
            }
            ok(Page(page.items.map { opportunity(req.tenant, it) }, page.nextCursor).json())
        }
        route("GET", "/api/opportunities/{id}") { req -> ok(JSONObject().put("opportunity", opportunity(req.tenant, liveOpportunity(req)))) }
        route("POST", "/api/opportunities") { req ->
            val body = req.json
            val companyId = body.text("companyId") ?: badRequest("Choose a company.")
            store.get(req.tenant, "companies", companyId) ?: notFound("company")
            val status = stage(req.tenant, body.text("statusId").orEmpty())?.takeIf { it.getString("pipeline_id") == body.text("pipelineId") }
                ?: badRequest("Choose a stage of the selected pipeline.")
            checkFields(body)
            if (body.text("valuePeriod") == null) badRequest("Choose a valid value period.")
            val record = JSONObject().put("tenantId", req.tenant).put("companyId", companyId).put("pipelineId", body.getString("pipelineId"))
                .put("statusId", status.getString("id")).put("name", body.text("name") ?: name(req.tenant, "companies", companyId) ?: JSONObject.NULL)
                .put("value", body.value("value")).put("valuePeriod", body.getString("valuePeriod")).put("confidence", body.value("confidence"))
                .put("ownerId", body.text("ownerId") ?: req.user.id).put("expectedCloseAt", body.value("expectedCloseAt"))
                .put("campaignId", JSONObject.NULL).put("people", JSONArray()).put("deletedAt", JSONObject.NULL)
                .put("stageHistory", JSONArray().put(JSONObject().put("at", now().toString()).put("summary", "Created in ${status.getString("label")}").put("userId", req.user.id)))
            ok(JSONObject().put("opportunity", opportunity(req.tenant, store.create(req.tenant, "opportunities", record))))
        }
        route("PATCH", "/api/opportunities/{id}") { req ->
            val current = liveOpportunity(req)
            val body = req.json
            when (body.text("action")) {
                "move" -> {
                    val target = stage(req.tenant, body.text("toStatusId").orEmpty()) ?: badRequest("Choose a valid opportunity stage.")
                    val from = current.text("statusId")
                    val history = current.getJSONArray("stageHistory").put(JSONObject().put("at", now().toString())
                        .put("summary", "Moved to ${target.getString("label")}").put("userId", req.user.id))
                    val moved = store.update(req.tenant, "opportunities", current.getString("id"), JSONObject().put("statusId", target.getString("id"))
                        .put("pipelineId", target.getString("pipeline_id")).put("stageHistory", history))!!
                    var created = false
                    val project = if (target.getString("type") != "won") null else
                        store.all(req.tenant, "task_projects") { it.text("opportunityId") == current.getString("id") }.firstOrNull()
                            ?: store.create(req.tenant, "task_projects", JSONObject().put("tenantId", req.tenant).put("opportunityId", current.getString("id"))
                                .put("name", "Delivery: ${current.text("name") ?: "Opportunity"}")
                                .put("version", 1).put("archived", false).put("archivedAt", JSONObject.NULL)).also { created = true }
                    ok(JSONObject().put("opportunity", opportunity(req.tenant, moved)).put("fromStatusId", from ?: JSONObject.NULL)
                        .put("concurrent", body.has("expectedFromStatusId") && body.text("expectedFromStatusId") != from)
                        .put("projectCreated", created).put("project", project ?: JSONObject.NULL))
                }
                "update" -> {
                    checkFields(body)
                    val patch = JSONObject()
                    listOf("name", "value", "valuePeriod", "confidence", "ownerId", "expectedCloseAt").forEach { if (body.has(it)) patch.put(it, body.get(it)) }
                    if (patch.length() == 0) badRequest("There are no opportunity changes to save.")
                    ok(JSONObject().put("opportunity", opportunity(req.tenant, store.update(req.tenant, "opportunities", current.getString("id"), patch)!!)))
                }
                else -> badRequest("Choose a supported opportunity action.")
            }
        }
        route("DELETE", "/api/opportunities/{id}") { req ->
            store.update(req.tenant, "opportunities", liveOpportunity(req).getString("id"), JSONObject().put("deletedAt", now().toString()))
            ok(JSONObject().put("deleted", true))
        }

        // Tasks ----------------------------------------------------------------------------------
        fun task(tenant: String, t: JSONObject): JSONObject = JSONObject(t.toString())
            .put("companyName", name(tenant, "companies", t.text("companyId")) ?: JSONObject.NULL)
            .put("contactName", name(tenant, "contacts", t.text("contactId")) ?: JSONObject.NULL)
            .put("completed", !t.isNull("completedAt"))
        fun dueAt(value: Any): Any = (value as? String)?.let { due ->
            runCatching { LocalDate.parse(due).atTime(9, 0).atZone(ZoneId.systemDefault()).toInstant().toString() }
                .getOrElse { instant(due, "the due date").toString() }
        } ?: JSONObject.NULL
        fun newTask(req: Request, text: String, kind: String, due: Any, companyId: Any, contactId: Any, assignee: Any, meetingId: Any) =
            store.create(req.tenant, "tasks", JSONObject().put("tenantId", req.tenant).put("text", text).put("kind", kind).put("dueAt", dueAt(due))
                .put("completedAt", JSONObject.NULL).put("assigneeId", assignee).put("companyId", companyId).put("contactId", contactId)
                .put("createdBy", req.user.id).put("sourceMeetingId", meetingId).put("revision", 1))

        route("GET", "/api/tasks") { req ->
            val zone = ZoneId.systemDefault()
            val start = LocalDate.now(zone).atStartOfDay(zone).toInstant()
            val end = LocalDate.now(zone).plusDays(1).atStartOfDay(zone).toInstant()
            val assignee = req.query("assignee")?.let { if (it == "me") req.user.id else it }
            val page = store.list(req.tenant, "tasks", req.query("limit")?.toIntOrNull() ?: 50, req.query("cursor")) { t ->
                val due = t.text("dueAt")?.let(Instant::parse)
                (assignee == null || t.text("assigneeId") == assignee) &&
                    (req.query("completed") == null || req.query("completed").toBoolean() == !t.isNull("completedAt")) &&
                    (req.query("companyId") == null || t.text("companyId") == req.query("companyId")) &&
                    (req.query("contact_id") == null || t.text("contactId") == req.query("contact_id")) &&
                    when (req.query("due")) {
                        null -> true
                        "overdue" -> due != null && due < now()
                        "today" -> due != null && due >= start && due < end
                        "future" -> due != null && due >= end
                        else -> badRequest("Unsupported task due filter.")
                    }
            }
            ok(Page(page.items.map { task(req.tenant, it) }, page.nextCursor).json())
        }
        route("GET", "/api/tasks/{id}") { req ->
            val t = store.get(req.tenant, "tasks", req.param("id")) ?: notFound("task")
            ok(JSONObject().put("task", JSONObject().put("id", t.getString("id")).put("text", t.value("text")).put("kind", t.value("kind"))
                .put("dueAt", t.value("dueAt")).put("completedAt", t.value("completedAt")).put("revision", t.optInt("revision", 1))
                .put("company", ref(t.text("companyId"), name(req.tenant, "companies", t.text("companyId"))))
                .put("contact", ref(t.text("contactId"), name(req.tenant, "contacts", t.text("contactId"))))
                .put("assignee", ref(t.text("assigneeId"), userName(t.text("assigneeId"))))
                .put("sourceMeetingId", t.value("sourceMeetingId")).put("createdBy", t.value("createdBy")).put("createdAt", t.getString("createdAt"))
                .put("capabilities", JSONObject().put("canEdit", true).put("canComplete", true).put("canDelete", true))))
        }
        route("POST", "/api/tasks") { req ->
            val body = req.json
            val text = body.text("text")?.trim()?.takeIf { it.isNotEmpty() } ?: badRequest("Task text is required.")
            val kind = body.text("kind") ?: "todo"
            if (kind !in KINDS) badRequest("Unsupported task kind.")
            ok(JSONObject().put("task", task(req.tenant, newTask(req, text, kind, body.value("dueAt"), body.value("companyId"),
                body.value("contactId"), body.text("assigneeId") ?: req.user.id, JSONObject.NULL))))
        }
        route("PATCH", "/api/tasks/{id}") { req ->
            val current = store.get(req.tenant, "tasks", req.param("id")) ?: notFound("task")
            val body = req.json
            if (body.has("text") && body.text("text").isNullOrBlank()) badRequest("Task text is required.")
            if (body.has("kind") && body.text("kind") !in KINDS) badRequest("Unsupported task kind.")
            val patch = JSONObject().put("revision", current.optInt("revision", 1) + 1)
            mapOf("text" to "text", "kind" to "kind", "assigneeId" to "assigneeId", "company_id" to "companyId", "contact_id" to "contactId")
                .forEach { (from, to) -> if (body.has(from)) patch.put(to, body.get(from)) }
            if (body.has("dueAt")) patch.put("dueAt", dueAt(body.get("dueAt")))
            if (body.has("completed")) patch.put("completedAt", if (body.getBoolean("completed")) now().toString() else JSONObject.NULL)
            ok(JSONObject().put("task", task(req.tenant, store.update(req.tenant, "tasks", current.getString("id"), patch)!!)))
        }
        route("DELETE", "/api/tasks/{id}") { req ->
            store.delete(req.tenant, "tasks", req.param("id")) ?: notFound("task")
            ok(JSONObject().put("deleted", true))
        }

        // Calls ----------------------------------------------------------------------------------
        fun call(tenant: String, c: JSONObject): JSONObject = JSONObject(c.toString()).put("outcome", c.value("disposition"))
            .put("company", ref(c.text("companyId"), name(tenant, "companies", c.text("companyId"))))
            .put("companyName", name(tenant, "companies", c.text("companyId")) ?: JSONObject.NULL)
            .put("contact", ref(c.text("contactId"), name(tenant, "contacts", c.text("contactId"))))
            .put("contactName", name(tenant, "contacts", c.text("contactId")) ?: JSONObject.NULL)
            .put("user", ref(c.text("userId"), userName(c.text("userId"))))

        route("GET", "/api/activities/calls") { req ->
            val sydney = ZoneId.of("Australia/Sydney")
            val page = store.list(req.tenant, "calls", req.query("limit")?.toIntOrNull() ?: 50, req.query("cursor"), req.query("q")) { c ->
                (req.query("direction") == null || c.text("direction") == req.query("direction")) &&
                    (req.query("userId") == null || c.text("userId") == req.query("userId")) &&
                    (req.query("companyId") == null || c.text("companyId") == req.query("companyId")) &&
                    when (req.query("state")) {
                        null -> true
                        "completed" -> c.text("status") == "completed" && !c.getBoolean("dryRun") &&
                            Instant.parse(c.getString("startedAt")).atZone(sydney).toLocalDate() == now().atZone(sydney).toLocalDate()
                        "current" -> c.text("status") in setOf("ringing", "in_progress") && !c.getBoolean("dryRun")
                        else -> badRequest("Unsupported call state.")
                    }
            }
            ok(Page(page.items.map { call(req.tenant, it) }, page.nextCursor).json())
        }
        route("GET", "/api/activities/calls/{id}") { req ->
            ok(JSONObject().put("call", call(req.tenant, store.get(req.tenant, "calls", req.param("id")) ?: notFound("call"))))
        }
        route("POST", "/api/activities/calls") { req ->
            val body = req.json
            val direction = body.text("direction") ?: "out"
            if (direction !in setOf("in", "out")) badRequest("Choose inbound or outbound.")
            if (body.has("durationSec") && body.getInt("durationSec") < 0) badRequest("The duration cannot be negative.")
            val started = body.text("startedAt")?.let { instant(it, "the start time") } ?: now()
            val record = JSONObject().put("tenantId", req.tenant).put("userId", req.user.id).put("version", 1).put("direction", direction)
                .put("status", "completed").put("startedAt", started.toString()).put("endedAt", started.toString())
                .put("dryRun", false).put("hasRecording", false).put("hasTranscript", false)
            listOf("companyId", "contactId", "fromNumber", "toNumber", "disposition", "durationSec", "note").forEach { record.put(it, body.value(it)) }
            ok(JSONObject().put("call", call(req.tenant, store.create(req.tenant, "calls", record))))
        }
        route("PATCH", "/api/activities/calls/{id}") { req ->
            val current = store.get(req.tenant, "calls", req.param("id")) ?: notFound("call")
            val body = req.json
            if (body.optInt("version") != current.getInt("version")) {
                throw ApiError(409, "VERSION_CONFLICT", "This call changed since it was read. Read it again before editing.")
            }
            val patch = JSONObject().put("version", current.getInt("version") + 1)
            listOf("disposition", "note").forEach { if (body.has(it)) patch.put(it, body.get(it)) }
            ok(JSONObject().put("call", call(req.tenant, store.update(req.tenant, "calls", current.getString("id"), patch)!!)))
        }

        // Calendar -------------------------------------------------------------------------------
        fun event(req: Request, e: JSONObject): JSONObject {
            val organizing = e.text("organizerUserId") == req.user.id
            val invited = e.getJSONArray("attendees").let { a -> (0 until a.length()).any { a.getJSONObject(it).text("email") == req.user.email } }
            return JSONObject(e.toString()).put("organizer", ref(e.text("organizerUserId"), e.text("organizerName") ?: userName(e.text("organizerUserId"))))
                .put("sync", JSONObject().put("status", "synced").put("conflict", false))
                .put("capabilities", JSONObject().put("canUpdate", organizing && e.isNull("tombstonedAt"))
                    .put("canCancel", organizing && e.isNull("tombstonedAt")).put("canRespond", invited && !organizing && e.isNull("tombstonedAt")))
        }
        fun sequenced(req: Request): JSONObject {
            val e = store.get(req.tenant, "calendar_events", req.param("id")) ?: notFound("event")
            if (req.json.opt("expectedSequence") != e.getInt("sequence")) {
                throw ApiError(409, "SEQUENCE_CONFLICT", "This event changed since it was read. Read it again before changing it.")
            }
            return e
        }
        fun checkTimes(starts: String?, ends: String?) {
            if (!instant(ends, "the end").isAfter(instant(starts, "the start"))) badRequest("Meeting end must be after its start.")
        }

        route("GET", "/api/calendar") { req ->
            val from = instant(req.query("from"), "from")
            val to = instant(req.query("to"), "to")
            val types = req.query("types")?.split(',')?.toSet() ?: setOf("task", "call", "meeting", "campaign")
            fun inWindow(at: String?) = at != null && Instant.parse(at).let { it >= from && it < to }
            val items = mutableListOf<JSONObject>()
            if ("meeting" in types) {
                store.all(req.tenant, "calendar_events") { it.isNull("tombstonedAt") && inWindow(it.text("startsAt")) }.forEach { e ->
                    val caps = event(req, e).getJSONObject("capabilities")
                    items += JSONObject().put("id", "ce_" + e.getString("id")).put("type", "meeting").put("title", e.getString("title"))
                        .put("at", e.getString("startsAt")).put("endsAt", e.getString("endsAt")).put("timezone", e.getString("timezone"))
                        .put("sequence", e.getInt("sequence")).put("readOnly", !caps.getBoolean("canUpdate")).put("recurrenceRule", JSONObject.NULL)
                        .put("capabilities", JSONArray(listOfNotNull("event.update".takeIf { caps.getBoolean("canUpdate") },
                            "event.delete".takeIf { caps.getBoolean("canCancel") }, "event.respond".takeIf { caps.getBoolean("canRespond") })))
                }
                store.all(req.tenant, "meetings") { it.isNull("calendarEventId") && it.text("status") != "cancelled" && inWindow(it.text("starts_at")) }.forEach { m ->
                    items += JSONObject().put("id", "m_" + m.getString("id")).put("type", "meeting").put("title", m.text("title") ?: "Meeting")
                        .put("at", m.getString("starts_at")).put("endsAt", m.value("ends_at"))
                }
            }
            if ("task" in types) store.all(req.tenant, "tasks") { inWindow(it.text("dueAt")) }.forEach { t ->
                items += JSONObject().put("id", "t_" + t.getString("id")).put("type", "task").put("title", t.getString("text")).put("at", t.getString("dueAt"))
            }
            if ("call" in types) store.all(req.tenant, "calls") { inWindow(it.text("startedAt")) }.forEach { c ->
                items += JSONObject().put("id", "c_" + c.getString("id")).put("type", "call")
                    .put("title", "Call ${c.text("toNumber") ?: c.text("fromNumber") ?: ""}".trim()).put("at", c.getString("startedAt"))
            }
            ok(JSONObject().put("items", JSONArray(items.sortedBy { it.getString("at") }))
                .put("timezone", ZoneId.systemDefault().id).put("partial", false))
        }
        route("GET", "/api/calendar/events/{id}") { req ->
            ok(JSONObject().put("event", event(req, store.get(req.tenant, "calendar_events", req.param("id")) ?: notFound("event"))))
        }
        route("POST", "/api/calendar/events") { req ->
            val body = req.json
            val title = body.text("title")?.trim()?.takeIf { it.length in 1..300 } ?: badRequest("Meeting title must contain 1 to 300 characters.")
            checkTimes(body.text("startsAt"), body.text("endsAt"))
            val zone = body.text("timezone")?.takeIf { runCatching { ZoneId.of(it) }.isSuccess } ?: badRequest("Choose a valid time zone.")
            val id = newId("evt")
            val meeting = store.create(req.tenant, "meetings", JSONObject().put("tenantId", req.tenant).put("title", title)
                .put("location", JSONObject.NULL).put("starts_at", body.getString("startsAt")).put("ends_at", body.getString("endsAt"))
                .put("company_id", JSONObject.NULL).put("contact_id", JSONObject.NULL).put("user_id", req.user.id).put("status", "scheduled")
                .put("outcome", JSONObject.NULL).put("notes", JSONObject.NULL).put("calendarEventId", id))
            val record = JSONObject().put("id", id).put("tenantId", req.tenant).put("calendarId", "cal-${req.user.id}").put("authority", "native")
                .put("provider", "native").put("title", title).put("description", JSONObject.NULL).put("location", JSONObject.NULL)
                .put("joinUrl", "https://app.example/meet/$id").put("startsAt", body.getString("startsAt")).put("endsAt", body.getString("endsAt"))
                .put("timezone", zone).put("allDay", false).put("status", "confirmed").put("privacy", "private").put("sequence", 0)
                .put("recurrenceRule", JSONObject.NULL).put("organizerUserId", req.user.id).put("tombstonedAt", JSONObject.NULL)
                .put("linkedMeetingId", meeting.getString("id")).put("attendees", JSONArray().put(JSONObject().put("name", req.user.name)
                    .put("email", req.user.email).put("role", "organizer").put("response", "accepted").put("organizer", true)))
            ok(JSONObject().put("event", event(req, store.create(req.tenant, "calendar_events", record))).put("deliveries", JSONArray()))
        }
        route("PATCH", "/api/calendar/events/{id}") { req ->
            val e = sequenced(req)
            val body = req.json
            if (!event(req, e).getJSONObject("capabilities").getBoolean("canUpdate")) throw ApiError(403, "forbidden", "Only the organizer can edit this event.")
            checkTimes(body.text("startsAt") ?: e.getString("startsAt"), body.text("endsAt") ?: e.getString("endsAt"))
            val patch = JSONObject().put("sequence", e.getInt("sequence") + 1)
            listOf("title", "startsAt", "endsAt").forEach { if (body.has(it)) patch.put(it, body.getString(it).trim()) }
            ok(JSONObject().put("event", event(req, store.update(req.tenant, "calendar_events", e.getString("id"), patch)!!)).put("deliveries", JSONArray()))
        }
        route("DELETE", "/api/calendar/events/{id}") { req ->
            val e = sequenced(req)
            val duplicate = e.text("status") == "cancelled"
            if (!duplicate && !event(req, e).getJSONObject("capabilities").getBoolean("canCancel")) throw ApiError(403, "forbidden", "Only the organizer can cancel this event.")
            val saved = if (duplicate) e else store.update(req.tenant, "calendar_events", e.getString("id"), JSONObject()
                .put("status", "cancelled").put("tombstonedAt", now().toString()).put("sequence", e.getInt("sequence") + 1))!!
            ok(JSONObject().put("event", event(req, saved)).put("deliveries", JSONArray()).put("duplicate", duplicate))
        }
        route("POST", "/api/calendar/events/{id}/respond") { req ->
            val e = store.get(req.tenant, "calendar_events", req.param("id")) ?: notFound("event")
            val response = req.json.text("response")?.takeIf { it in setOf("accepted", "tentative", "declined") } ?: badRequest("Choose a response.")
            if (!event(req, e).getJSONObject("capabilities").getBoolean("canRespond")) throw ApiError(403, "forbidden", "This event has no invitation for you.")
            val attendees = e.getJSONArray("attendees")
            (0 until attendees.length()).map { attendees.getJSONObject(it) }.filter { it.text("email") == req.user.email }.forEach { it.put("response", response) }
            store.update(req.tenant, "calendar_events", e.getString("id"), JSONObject().put("attendees", attendees))
            ok(JSONObject().put("eventId", e.getString("id")).put("response", response).put("notification", JSONObject.NULL))
        }

        // Meetings and their notes ------------------------------------------------------------------
        fun meeting(req: Request): JSONObject = store.get(req.tenant, "meetings", req.param("id")) ?: notFound("meeting")
        fun notes(req: Request): JSONObject {
            val m = meeting(req)
            return store.all(req.tenant, "meeting_notes") { it.text("meeting_id") == m.getString("id") }.firstOrNull()
                ?: store.create(req.tenant, "meeting_notes", JSONObject().put("tenant_id", req.tenant).put("meeting_id", m.getString("id"))
                    .put("agenda_md", JSONObject.NULL).put("notes_md", JSONObject.NULL).put("summary", JSONObject.NULL)
                    .put("decisions", JSONArray()).put("action_items", JSONArray()).put("updated_by", JSONObject.NULL)
                    .put("created_at", now().toString()).put("updated_at", now().toString()).put("summarised_at", JSONObject.NULL))
        }
        fun meetingReply(m: JSONObject, taskId: Any?) = JSONObject().put("meeting", m).put("calendar_sync", "skipped").apply {
            if (taskId != null) put("follow_up_task_id", taskId)
        }

        route("GET", "/api/meetings/{id}") { req -> ok(JSONObject().put("meeting", meeting(req))) }
        route("PATCH", "/api/meetings/{id}") { req ->
            val m = meeting(req)
            val body = req.json
            val patch = JSONObject()
            var task: Any = JSONObject.NULL
            when (body.text("action")) {
                "update" -> {
                    listOf("title", "location", "starts_at", "ends_at").forEach { if (body.has(it)) patch.put(it, body.get(it)) }
                    if (patch.has("starts_at") || patch.has("ends_at")) {
                        checkTimes(patch.text("starts_at") ?: m.text("starts_at"), patch.text("ends_at") ?: m.text("ends_at"))
                        patch.put("status", "scheduled").put("outcome", "rescheduled")
                    }
                }
                "outcome" -> {
                    val outcome = body.text("outcome")?.takeIf { it in setOf("held", "no_show", "rescheduled") } ?: badRequest("Choose an outcome.")
                    patch.put("outcome", outcome).put("status", body.text("status") ?: mapOf("held" to "completed", "no_show" to "no_show")[outcome] ?: "scheduled")
                    if (body.has("notes")) patch.put("notes", body.getString("notes"))
                    body.optJSONObject("follow_up_task")?.let { f ->
                        task = newTask(req, f.getString("text"), "todo", f.value("due_at"), m.value("company_id"), m.value("contact_id"),
                            req.user.id, JSONObject.NULL).getString("id")
                    }
                }
                else -> badRequest("Choose a supported meeting action.")
            }
            ok(meetingReply(store.update(req.tenant, "meetings", m.getString("id"), patch)!!, task))
        }
        route("DELETE", "/api/meetings/{id}") { req ->
            ok(meetingReply(store.update(req.tenant, "meetings", meeting(req).getString("id"), JSONObject().put("status", "cancelled"))!!, null))
        }
        route("GET", "/api/meetings/{id}/notes") { req -> ok(JSONObject().put("notes", notes(req))) }
        route("PUT", "/api/meetings/{id}/notes") { req ->
            val patch = JSONObject().put("updated_by", req.user.id).put("updated_at", now().toString())
            req.json.keys().forEach { key ->
                if (key !in setOf("agenda_md", "notes_md", "summary", "decisions", "action_items")) badRequest("Unsupported notes field $key.")
                patch.put(key, req.json.get(key))
            }
            ok(JSONObject().put("notes", store.update(req.tenant, "meeting_notes", notes(req).getString("id"), patch)))
        }
        route("POST", "/api/meetings/{id}/notes/summarise") { req ->
            val n = notes(req)
            val lines = listOfNotNull(n.text("agenda_md"), n.text("notes_md")).flatMap { it.lines() }.map { it.trim() }.filter { it.isNotEmpty() }
            if (lines.isEmpty()) badRequest("Save agenda or notes before generating a proposal.")
            fun tagged(tag: String) = lines.filter { it.startsWith(tag, ignoreCase = true) }.map { it.drop(tag.length).trim() }.filter { it.isNotEmpty() }
            val prose = lines.filterNot { it.startsWith("Decision:", true) || it.startsWith("Action:", true) }
            val draft = JSONObject().put("summary", (prose.ifEmpty { lines }).joinToString(" ").take(500).trim())
                .put("decisions", JSONArray(tagged("Decision:")))
                .put("action_items", JSONArray(tagged("Action:").map { JSONObject().put("title", it).put("assignee", JSONObject.NULL).put("due_date", JSONObject.NULL) }))
            ok(JSONObject().put("stream_id", newId("str")).put("draft", draft))
        }
        route("POST", "/api/meetings/{id}/notes/action_items/create_tasks") { req ->
            val m = meeting(req)
            val items = req.json.optJSONArray("action_items")?.takeIf { it.length() > 0 } ?: badRequest("Select saved action items.")
            val ids = (0 until items.length()).map { items.getJSONObject(it) }.map { item ->
                newTask(req, item.getString("title"), "todo", item.value("due_date"), m.value("company_id"), m.value("contact_id"),
                    req.user.id, m.getString("id")).getString("id")
            }
            ok(JSONObject().put("task_ids", JSONArray(ids)))
        }

        operation("dealsRecord") { args -> store.create(args[0], args[1], JSONObject(args[2]).put("tenantId", args[0])
            .put("archivedAt", JSONObject.NULL)).getString("id") }
        operation("dealsMeeting") { args ->
            store.create(args[0], "meetings", JSONObject().put("tenantId", args[0]).put("title", args[2]).put("location", JSONObject.NULL)
                .put("starts_at", args[3]).put("ends_at", args[4]).put("company_id", JSONObject.NULL).put("contact_id", JSONObject.NULL)
                .put("user_id", args[1]).put("status", "scheduled").put("outcome", JSONObject.NULL).put("notes", JSONObject.NULL)).getString("id")
        }
        operation("dealsInvite") { args ->
            store.create(args[0], "calendar_events", JSONObject().put("tenantId", args[0]).put("calendarId", "cal-shared").put("authority", "invitation")
                .put("provider", "invitation").put("title", args[2]).put("description", JSONObject.NULL).put("location", JSONObject.NULL)
                .put("joinUrl", "https://app.example/meet/invite").put("startsAt", args[3]).put("endsAt", args[4]).put("timezone", "UTC")
                .put("allDay", false).put("status", "confirmed").put("privacy", "private").put("sequence", 0).put("recurrenceRule", JSONObject.NULL)
                .put("organizerUserId", "usr-external").put("organizerName", "Olga Organizer").put("tombstonedAt", JSONObject.NULL)
                .put("linkedMeetingId", JSONObject.NULL).put("attendees", JSONArray().put(JSONObject().put("name", JSONObject.NULL)
                    .put("email", args[1]).put("role", "attendee").put("response", "needs_action").put("organizer", false)))).getString("id")
        }
    }
}
