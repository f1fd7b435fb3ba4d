/*
 * Reports and saved lists for the stand-in server (see StandInServer.kt).
 * GET /api/filters/schema?entity= answers the filterable fields of a record type; POST /api/reports/explorer
 * runs {entity, filter, groupBy?, cursor?} over the workspace's records (companies, contacts, calls, emails,
 * opportunities, meetings, tasks, as the other areas store them), 25 a page, or with format "csv" answers
 * the whole result inline as CSV. Saved lists are kind "saved_lists" ({name, entity, filter, pinned, sort,
 * ownerId, version}); a new one needs a name no list of the same record type has (409 otherwise).
 */
package ch.forwardslash.android.server

import org.json.JSONArray
import org.json.JSONObject

object ReportsRoutes : Routes {
    private val TEXT_OPS = listOf("contains", "eq", "neq", "not_contains", "starts_with", "is_null", "is_not_null")
    private val DATE_OPS = listOf("gt", "lt", "is_null", "is_not_null")
    private val KINDS = mapOf("company" to "companies", "contact" to "contacts", "call" to "calls", "email" to "emails",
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
    private fun row(entity: String, record: JSONObject): JSONObject = JSONObject().apply {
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

    private fun StandInServer.rows(tenant: String, entity: String, filter: JSONObject): List<JSONObject> {
        val fields = FIELDS.getValue(entity).map { it.first }.toSet()
        return store.all(tenant, KINDS.getValue(entity)).map { row(entity, it) }.filter { matches(filter, it, fields) }
    }

    private fun csv(entity: String, rows: List<JSONObject>): String {
        val columns = listOf("id") + FIELDS.getValue(entity).map { it.first }
        fun cell(value: String) = if (value.any { it == ',' || it == '"' || it == '\n' }) "\"" + value.replace("\"", "\"\"") + "\"" else value
        return (listOf(columns.joinToString(",")) + rows.map { r -> columns.joinToString(",") { cell(r.optString(it)) } }).joinToString("\n")
    }

    private fun view(list: JSONObject, tenant: String) = JSONObject().put("id", list.getString("id")).put("tenantId", tenant)
        .put("name", list.opt("name")).put("entity", list.getString("entity")).put("filter", list.opt("filter"))
        .put("pinned", list.getBoolean("pinned")).put("sort", list.opt("sort")).put("ownerId", list.opt("ownerId"))
        .put("lastUsedAt", JSONObject.NULL).put("version", list.getInt("version")).put("slug", JSONObject.NULL)

    override fun install(server: StandInServer) = with(server) {
        route("GET", "/api/filters/schema") { req ->
            val entity = entity(req.query("entity"))
            ok(JSONObject().put("entity", entity).put("fields", schema(entity)))
        }
        route("POST", "/api/reports/explorer") { req ->
            val body = req.json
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
            val lists = store.all(req.tenant, "saved_lists").sortedBy { it.optInt("sort") }
            val counts = JSONObject()
            lists.forEach { list ->
                val filter = list.optJSONObject("filter")
                counts.put(list.getString("id"), if (filter == null) list.optJSONArray("members")?.length() ?: 0 else rows(req.tenant, list.getString("entity"), filter).size)
            }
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
