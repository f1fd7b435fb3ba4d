/*
 * Reports and saved lists for the stand-in server (see StandInServer.kt).
 * GET /api/filters/schema?entity= answers the filterable fields of a record type; POST /api/reports/explorer
 * runs {entity, filter, groupBy?, cursor?} over the workspace's records (companies, contacts, calls, emails,
 * opportunities, meetings, tasks, as the other areas store them), 25 a page, or with format "csv" answers
 * the whole result inline as CSV. Saved lists are kind "saved_lists" ({name, entity, filter, pinned, sort,
 * ownerId, version}); a new one needs a name no list of the same record type has (409 otherwise).
 * Targets are kind "targets" ({name, objective, metric, goalValue, rangeStart, rangeEnd, ownerId, links,
 * version, archived}); workspace admins and owners manage them, a change naming another version gets 409,
 * and progress counts the metric's records created in the range.
 * Automation rules are kind "automations" ({trigger, action, enabled, config, name, status}); POST
 * /api/automations creates one, or with an id replaces it (404 when absent).
 */
package ch.forwardslash.android.server

import org.json.JSONArray
import org.json.JSONObject

/**
 * Every route here reads and writes StandInServer.store by tenant and kind. Report rows keep a
 * record's scalar values and add dateCreated from createdAt, plus displayName and companyName for
 * companies. Filters recurse through "and"/"or" arrays, and each leaf compares the lowercased
 * field text with the lowercased value. An unknown record type, field or op answers 400. The
 * explorer filters first, then answers CSV, per-value group counts (blank values under a null
 * key), or a page of 25 whose nextCursor is the last row's id. Target progress is recomputed on
 * each read, edits bump version by one, and delete only marks archived.
 */
object ReportsRoutes : Routes {
    private val TEXT_OPS = listOf("contains", "eq", "neq", "not_contains", "starts_with", "is_null", "is_not_null")
    private val DATE_OPS = listOf("gt", "lt", "is_null", "is_not_null")
    internal val KINDS = mapOf("company" to "companies", "contact" to "contacts", "call" to "calls", "email" to "emails",
        "opportunity" to "opportunities", "meeting" to "meetings", "task" to "tasks")
    /** Per record type: field name -> (label, kind); the row value is read under the same name. */
    private val FIELDS = mapOf(
        "company" to listOf("displayName" to "Name", "url" to "Website", "dateCreated" to "Created"),
        "contact" to listOf("name" to "Name", "title" to "Title", "status" to "Status", "dateCreated" to "Created"),
        "call" to listOf("status" to "Status", "direction" to "Direction"),
        "email" to listOf("subject" to "Subject", "status" to "Status"),
        "opportunity" to listOf("name" to "Name"),
        "meeting" to listOf("title" to "Title", "status" to "Status"),
        "task" to listOf("text" to "Text", "kind" to "Kind"),
    )

    private fun entity(name: String?): String = name?.takeIf { it in KINDS } ?: badRequest("Choose a supported record type.")

    private fun schema(entity: String) = JSONArray(FIELDS.getValue(entity).map { (name, label) ->
        val date = name == "dateCreated"
        JSONObject().put("name", name).put("label", label).put("kind", if (date) "date" else "text")
            .put("ops", JSONArray(if (date) DATE_OPS else TEXT_OPS)).put("groupable", !date && name != "displayName" && name != "name")
    })

    /** A stored record as a report row: the record's own scalar values plus the names the schema uses. */
    internal fun row(entity: String, record: JSONObject): JSONObject = JSONObject().apply {
        record.keys().forEach { key -> record.opt(key).takeIf { it is String || it is Number || it is Boolean }?.let { put(key, it) } }
        put("dateCreated", record.optString("createdAt"))
        if (entity == "company") put("displayName", record.optString("name")).put("companyName", record.optString("name"))
    }

    private fun matches(filter: JSONObject, row: JSONObject, fields: Set<String>): Boolean {
        filter.optJSONArray("and")?.let { all -> return (0 until all.length()).all { matches(all.getJSONObject(it), row, fields) } }
        filter.optJSONArray("or")?.let { any -> return (0 until any.length()).any { matches(any.getJSONObject(it), row, fields) } }
        val field = filter.optString("field").takeIf { it in fields } ?: badRequest("Choose a supported record field.")
        val actual = row.optString(field).lowercase()
        val wanted = filter.opt("value")?.toString()?.lowercase().orEmpty()
        return when (filter.optString("op")) {
            "eq" -> actual == wanted
            "neq" -> actual != wanted
            "contains" -> actual.contains(wanted)
            "not_contains" -> !actual.contains(wanted)
            "starts_with" -> actual.startsWith(wanted)
            "is_null" -> actual.isEmpty()
            "is_not_null" -> actual.isNotEmpty()
            "gt" -> actual > wanted
            "lt" -> actual.isNotEmpty() && actual < wanted
            else -> badRequest("Choose a supported filter condition.")
        }
    }

    internal fun StandInServer.rows(tenant: String, entity: String, filter: JSONObject): List<JSONObject> {
        val fields = FIELDS.getValue(entity).map { it.first }.toSet()
        return store.all(tenant, KINDS.getValue(entity)).map { row(entity, it) }.filter { matches(filter, it, fields) }
    }

    internal fun csv(entity: String, rows: List<JSONObject>): String {
        val columns = listOf("id") + FIELDS.getValue(entity).map { it.first }
        fun cell(value: String) = if (value.any { it == ',' || it == '"' || it == '\n' }) "\"" + value.replace("\"", "\"\"") + "\"" else value
        return (listOf(columns.joinToString(",")) + rows.map { r -> columns.joinToString(",") { cell(r.optString(it)) } }).joinToString("\n")
    }

    internal fun view(list: JSONObject, tenant: String) = JSONObject().put("id", list.getString("id")).put("tenantId", tenant)
        .put("name", list.opt("name")).put("entity", list.getString("entity")).put("filter", list.opt("filter"))
        .put("pinned", list.getBoolean("pinned")).put("sort", list.opt("sort")).put("ownerId", list.opt("ownerId"))
        .put("lastUsedAt", JSONObject.NULL).put("version", list.getInt("version")).put("slug", JSONObject.NULL)

    private val METRIC_KINDS = mapOf("meetings_booked" to "meetings", "opportunities_created" to "opportunities",
        "opportunities_won" to "task_projects", "sent_emails" to "emails", "tasks_completed" to "tasks")
    private val TARGET_KEYS = setOf("name", "objective", "metric", "goalValue", "rangeStart", "rangeEnd", "ownerId", "links")

    private fun StandInServer.target(tenant: String, t: JSONObject): JSONObject {
        val owner = AuthRoutes.accounts[t.optString("ownerId")]
        val inRange = { r: JSONObject -> r.optString("createdAt") >= t.getString("rangeStart") && r.optString("createdAt") < t.getString("rangeEnd") }
        val current = store.count(tenant, METRIC_KINDS.getValue(t.getString("metric")), inRange)
        val percent = current * 100.0 / t.getLong("goalValue")
        val links = t.getJSONArray("links").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.map { link ->
            val kind = mapOf("project" to "task_projects", "company" to "companies", "pipeline" to "pipelines").getValue(link.getString("entityType"))
            val record = store.get(tenant, kind, link.getString("entityId"))
            JSONObject(link.toString()).put("status", if (record == null) "missing" else "available").put("name", record?.optString("name") ?: JSONObject.NULL)
        }
        return JSONObject(t.toString()).put("owner", JSONObject().put("status", if (owner == null) "missing" else "available").put("name", owner?.name ?: JSONObject.NULL))
            .put("links", JSONArray(links)).put("currentValue", current).put("progressPercent", percent)
            .put("progressState", when { percent >= 100 -> "complete"; current == 0 -> "not_started"; else -> "on_track" })
    }
    private fun Request.manager() {
        if (user.workspaces.firstOrNull { it.id == tenant }?.role !in setOf("admin", "owner"))
            throw ApiError(403, "forbidden", "Workspace Admin or Owner access is required to manage Targets.")
    }
    private fun StandInServer.checkTarget(req: Request, body: JSONObject, id: String?) {
        body.keys().forEach { if (it !in TARGET_KEYS && it != "version") badRequest("Unknown Target field $it.") }
        body.optString("name").takeIf { body.has("name") }?.let { name ->
            if (name.trim().length !in 1..160) badRequest("Enter a Target name of up to 160 characters.")
            if (store.all(req.tenant, "targets") { !it.optBoolean("archived") && it.getString("id") != id && it.optString("name").equals(name.trim(), true) }.isNotEmpty())
                throw ApiError(409, "TARGET_NAME_TAKEN", "A Target with this name already exists.")
        }
        if (body.has("metric") && body.optString("metric") !in METRIC_KINDS) badRequest("Choose a supported metric.")
        if (body.has("goalValue") && body.optLong("goalValue") !in 1..1_000_000_000L) badRequest("Enter a whole number between 1 and 1,000,000,000.")
    }
    private fun StandInServer.liveTarget(req: Request): JSONObject =
        store.get(req.tenant, "targets", req.param("id"))?.takeIf { !it.optBoolean("archived") } ?: notFound("Target")
    private fun versionOf(found: JSONObject, version: Int?) {
        if (version != found.getInt("version")) throw ApiError(409, "VERSION_CONFLICT", "This Target changed since you read it. Refresh and review again.")
    }

    override fun install(server: StandInServer) = with(server) {
        route("POST", "/api/automations") { req ->
            val body = req.json
            val trigger = body.optString("trigger")
            val action = body.optString("action")
            val allowed = mapOf("form_submission" to setOf("create_task", "sequence_enroll"), "status_change" to setOf("create_task", "sequence_enroll"), "email_bounce" to setOf("suppress"))
            if (action !in allowed[trigger].orEmpty()) badRequest("Choose a supported trigger and action.")
            val rule = JSONObject().put("trigger", trigger).put("action", action).put("enabled", body.optBoolean("enabled"))
                .put("config", body.optJSONObject("config") ?: JSONObject())
                .put("name", "${trigger.replace('_', ' ')}: ${action.replace('_', ' ')}").put("status", if (body.optBoolean("enabled")) "Enabled" else "Disabled")
            val id = body.optString("id").takeIf { it.isNotBlank() }
            val saved = if (id == null) store.create(req.tenant, "automations", rule)
                else store.update(req.tenant, "automations", id, rule) ?: notFound("automation rule")
            ok(JSONObject().put("rule", saved), if (id == null) 201 else 200)
        }
        route("GET", "/api/targets") { req ->
            val manage = req.user.workspaces.firstOrNull { it.id == req.tenant }?.role in setOf("admin", "owner")
            fun choices(kind: String) = JSONArray(store.all(req.tenant, kind).map { JSONObject().put("id", it.getString("id")).put("name", it.optString("name").ifBlank { it.getString("id") }) })
            ok(JSONObject().put("aggregation", "workspace").put("canManage", manage).put("optionsUnavailable", false)
                .put("items", JSONArray(store.all(req.tenant, "targets") { !it.optBoolean("archived") }.map { target(req.tenant, it) }))
                .put("options", JSONObject()
                    .put("owners", JSONArray(AuthRoutes.accounts.values.filter { a -> a.workspaces.any { it.id == req.tenant } }
                        .map { JSONObject().put("id", it.id).put("name", it.name) }))
                    .put("projects", choices("task_projects")).put("companies", choices("companies")).put("pipelines", choices("pipelines"))))
        }
        route("POST", "/api/targets") { req ->
            req.manager()
            val body = req.json
            if (!TARGET_KEYS.all(body::has)) badRequest("Enter every Target field.")
            checkTarget(req, body, null)
            val created = store.create(req.tenant, "targets", JSONObject(body.toString()).put("name", body.getString("name").trim()).put("version", 1).put("archived", false))
            ok(JSONObject().put("target", target(req.tenant, created)), 201)
        }
        route("PATCH", "/api/targets/{id}") { req ->
            req.manager()
            val found = liveTarget(req)
            versionOf(found, req.json.optInt("version").takeIf { req.json.has("version") })
            checkTarget(req, req.json, found.getString("id"))
            val patch = JSONObject(req.json.toString()).put("version", found.getInt("version") + 1)
            req.json.optString("name").takeIf { req.json.has("name") }?.let { patch.put("name", it.trim()) }
            ok(JSONObject().put("target", target(req.tenant, store.update(req.tenant, "targets", found.getString("id"), patch)!!)))
        }
        route("DELETE", "/api/targets/{id}") { req ->
            req.manager()
            val found = liveTarget(req)
            versionOf(found, req.query("version")?.toIntOrNull())
            store.update(req.tenant, "targets", found.getString("id"), JSONObject().put("archived", true).put("version", found.getInt("version") + 1))
            ok(JSONObject().put("archived", true))
        }

        route("GET", "/api/filters/schema") { req ->
            val entity = entity(req.query("entity"))
            ok(JSONObject().put("entity", entity).put("fields", schema(entity)))
        }
        route("POST", "/api/reports/explorer") { req ->
            val body = req.json
            // A saved list's export is SavedListRoutes' work.
            body.optString("listId").takeIf { it.isNotBlank() }?.let { return@route with(SavedListRoutes) { exportList(req, it) } }
            val entity = entity(body.optString("entity"))
            val filter = body.optJSONObject("filter") ?: badRequest("Add a filter.")
            val rows = rows(req.tenant, entity, filter)
            if (body.optString("format") == "csv") {
                return@route ok(JSONObject().put("rowCount", rows.size).put("jobBacked", false).put("csv", csv(entity, rows)))
            }
            val groupBy = body.optString("groupBy").takeIf { it.isNotBlank() }
            if (groupBy != null) {
                val groups = rows.groupBy { it.optString(groupBy).ifBlank { null } }
                return@route ok(JSONObject().put("total", rows.size).put("groups", JSONArray(groups.map { (key, members) ->
                    JSONObject().put("key", key ?: JSONObject.NULL).put("count", members.size)
                })))
            }
            val cursor = body.optString("cursor").takeIf { it.isNotBlank() }
            val start = cursor?.let { c -> rows.indexOfFirst { it.getString("id") == c }.takeIf { it >= 0 }?.plus(1) ?: badRequest("The cursor is not valid.") } ?: 0
            val page = rows.drop(start).take(25)
            val next = if (start + page.size < rows.size) page.last().getString("id") else null
            ok(JSONObject().put("total", rows.size).put("groups", JSONObject.NULL).put("items", JSONArray(page))
                .put("nextCursor", next ?: JSONObject.NULL))
        }
        route("GET", "/api/lists/saved") { req ->
            val lists = store.all(req.tenant, "saved_lists") { req.query("entity") == null || it.getString("entity") == req.query("entity") }
                .sortedBy { it.optInt("sort") }
            fun count(list: JSONObject) = list.optJSONObject("filter")?.let { rows(req.tenant, list.getString("entity"), it).size }
                ?: list.optJSONArray("members")?.length() ?: 0
            // The campaign builder's choices (detail=true) have their own shape.
            if (req.query("detail") == "true") return@route ok(JSONObject().put("total", lists.size).put("lists", JSONArray(lists.map {
                JSONObject().put("id", it.getString("id")).put("name", it.optString("name")).put("entity", it.getString("entity"))
                    .put("version", it.getInt("version")).put("memberCount", count(it)).put("needsFilterRepair", false)
            })))
            val counts = JSONObject()
            lists.forEach { list -> counts.put(list.getString("id"), count(list)) }
            ok(JSONObject().put("items", JSONArray(lists.map { view(it, req.tenant).put("canManage", it.opt("ownerId") == req.user.id) }))
                .put("counts", counts))
        }
        route("POST", "/api/lists/saved") { req ->
            val body = req.json
            val name = body.optString("name").trim()
            if (name.length !in 1..200) badRequest("Enter a list name of up to 200 characters.")
            val entity = entity(body.optString("entity"))
            if (store.all(req.tenant, "saved_lists").any { it.getString("entity") == entity && it.optString("name").trim().equals(name, true) })
                throw ApiError(409, "LIST_NAME_TAKEN", "A list of this record type already has this name.")
            val list = store.create(req.tenant, "saved_lists", JSONObject().put("name", name).put("entity", entity)
                .put("filter", body.optJSONObject("filter") ?: JSONObject.NULL).put("pinned", true).put("sort", 0)
                .put("ownerId", req.user.id).put("version", 1))
            ok(JSONObject().put("view", view(list, req.tenant)), 201)
        }
    }
}
