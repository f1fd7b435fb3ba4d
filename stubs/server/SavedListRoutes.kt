/*
 * A saved list's records, members and outgoing requests for the stand-in server (see StandInServer.kt;
 * the lists themselves, kind "saved_lists", and the report rows live in ReportsRoutes.kt).
 * GET /api/lists/saved/{id}/results pages the list's records (its filter's matches, or its members for a
 * hand-picked list, one without a filter), 25 a page; .../members answers {memberIds, version}. POST
 * .../members {entity, entityIds} adds records of the workspace to a hand-picked list its owner manages
 * (a missing record counts as rejected, a member as neither); DELETE .../members {entity, additions}
 * removes exactly the additions the same member made at addedAt. A change raises the list's version.
 * POST /api/reports/explorer {listId, format: "csv"} exports the list inline (ReportsRoutes hands it here).
 * Agents are kind "agents" ({tenantId, name, status, version, triggerType, triggerSourceId}; GET /api/agents
 * is ModulesRoutes' list). GET /api/agents/{id}/enroll?listId= previews the list's recipients (a contact
 * list's contacts, a company list's companies' contacts): eligible with an email and not yet enrolled in
 * the agent; POST .../enroll enrols them when the expected counts, version and fingerprint still hold
 * (409 PREVIEW_CHANGED otherwise). Operation holdNextListRequest makes the next export or enrolment answer
 * 409 idempotency_in_progress without doing anything.
 */
package ch.forwardslash.android.server

import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

object SavedListRoutes : Routes {
    private var holdNext = false

    private fun StandInServer.list(req: Request): JSONObject =
        store.get(req.tenant, "saved_lists", req.param("id")) ?: notFound("saved list")

    private fun members(list: JSONObject): List<JSONObject> =
        list.optJSONArray("members")?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.orEmpty()

    /** The list's records as report rows, in the order the report explorer shows them. */
    internal fun StandInServer.listRows(tenant: String, list: JSONObject): List<JSONObject> {
        val entity = list.getString("entity")
        list.optJSONObject("filter")?.let { return ReportsRoutes.run { rows(tenant, entity, it) } }
        return members(list).mapNotNull { store.get(tenant, ReportsRoutes.KINDS.getValue(entity), it.getString("id")) }
            .map { ReportsRoutes.row(entity, it) }
    }

    internal fun StandInServer.exportList(req: Request, id: String): Response {
        if (holdNext) { holdNext = false; return fail(409, "idempotency_in_progress", "This request is still being processed.") }
        val list = store.get(req.tenant, "saved_lists", id) ?: notFound("saved list")
        val rows = listRows(req.tenant, list)
        return ok(JSONObject().put("rowCount", rows.size).put("jobBacked", false).put("csv", ReportsRoutes.csv(list.getString("entity"), rows)))
    }

    private fun Request.manage(list: JSONObject) {
        if (list.opt("ownerId") != user.id) throw ApiError(403, "forbidden", "Only the list's owner can change its members.")
        if (!list.isNull("filter")) badRequest("Only hand-picked lists have members to change.")
        if (json.optString("entity") != list.getString("entity")) badRequest("Choose records of the list's type.")
    }

    private fun ids(array: JSONArray?): List<Any?> = array?.let { a -> (0 until a.length()).map { a.opt(it) } } ?: badRequest("Choose records.")

    /** Per recipient contact: "eligible", "already_enrolled" or "no_email". */
    private fun StandInServer.recipients(tenant: String, list: JSONObject, agentId: String): List<Pair<String, String>> {
        val records = listRows(tenant, list).map { it.getString("id") }
        val contacts = if (list.getString("entity") == "contact") records.mapNotNull { store.get(tenant, "contacts", it) }
            else store.all(tenant, "contacts") { it.optString("companyId") in records }
        val enrolled = store.all(tenant, "enrollments") { it.optString("agentId") == agentId }.map { it.getString("contactId") }.toSet()
        return contacts.map { c ->
            c.getString("id") to when {
                c.getString("id") in enrolled -> "already_enrolled"
                (c.optJSONArray("emails")?.length() ?: 0) == 0 -> "no_email"
                else -> "eligible"
            }
        }
    }

    private fun StandInServer.preview(req: Request, listId: String?): Triple<JSONObject, List<Pair<String, String>>, JSONObject> {
        val agent = store.get(req.tenant, "agents", req.param("id")) ?: notFound("agent")
        val list = listId?.let { store.get(req.tenant, "saved_lists", it) } ?: notFound("saved list")
        if (list.getString("entity") !in setOf("company", "contact")) badRequest("Only company and contact lists can be enrolled.")
        val accepts = agent.optString("status") != "archived" && (agent.isNull("triggerType") ||
            agent.optString("triggerType") == "list" && agent.optString("triggerSourceId") == listId && agent.optString("status") == "active")
        if (!accepts) throw ApiError(409, "AGENT_UNAVAILABLE", "This agent does not accept this list.")
        val recipients = recipients(req.tenant, list, agent.getString("id"))
        val count = { status: String -> recipients.count { it.second == status } }
        val digest = MessageDigest.getInstance("SHA-256").digest(
            (listOf(listId, list.getInt("version"), agent.getString("id")) + recipients.sortedBy { it.first }).joinToString("|").toByteArray())
        val preview = JSONObject().put("sourceCount", listRows(req.tenant, list).size).put("recipientCount", recipients.size)
            .put("eligible", count("eligible")).put("suppressed", 0).put("already_enrolled", count("already_enrolled"))
            .put("no_email", count("no_email")).put("no_phone", 0).put("consent_or_dnc", 0).put("viewVersion", list.getInt("version"))
            .put("fingerprint", digest.joinToString("") { "%02x".format(it) })
        return Triple(agent, recipients, preview)
    }

    override fun install(server: StandInServer) = with(server) {
        route("GET", "/api/lists/saved/{id}/results") { req ->
            val rows = listRows(req.tenant, list(req))
            val cursor = req.query("cursor")
            val start = cursor?.let { c -> rows.indexOfFirst { it.getString("id") == c }.takeIf { it >= 0 }?.plus(1) ?: badRequest("The cursor is not valid.") } ?: 0
            val page = rows.drop(start).take(25)
            val next = if (start + page.size < rows.size) page.last().getString("id") else null
            ok(JSONObject().put("total", rows.size).put("items", JSONArray(page)).put("nextCursor", next ?: JSONObject.NULL))
        }
        route("GET", "/api/lists/saved/{id}/members") { req ->
            val list = list(req)
            ok(JSONObject().put("memberIds", JSONArray(members(list).map { it.getString("id") })).put("version", list.getInt("version")))
        }
        route("POST", "/api/lists/saved/{id}/members") { req ->
            val list = list(req)
            req.manage(list)
            val requested = ids(req.json.optJSONArray("entityIds"))
            if (requested.size !in 1..500 || requested.any { it !is String }) badRequest("Choose between one and 500 records.")
            val current = members(list)
            val kind = ReportsRoutes.KINDS.getValue(list.getString("entity"))
            val additions = mutableListOf<JSONObject>()
            var rejected = 0
            requested.map { it as String }.distinct().forEach { id ->
                when {
                    current.any { it.getString("id") == id } -> Unit
                    store.get(req.tenant, kind, id) == null -> rejected++
                    else -> additions += JSONObject().put("id", id).put("addedAt", StandInServer.now().toString()).put("addedBy", req.user.id)
                }
            }
            val version = list.getInt("version") + if (additions.isEmpty()) 0 else 1
            store.update(req.tenant, "saved_lists", list.getString("id"), JSONObject().put("members", JSONArray(current + additions)).put("version", version))
            ok(JSONObject().put("added", additions.size).put("rejected", rejected).put("version", version)
                .put("additions", JSONArray(additions.map { JSONObject().put("id", it.getString("id")).put("addedAt", it.getString("addedAt")) })))
        }
        route("DELETE", "/api/lists/saved/{id}/members") { req ->
            val list = list(req)
            req.manage(list)
            val additions = ids(req.json.optJSONArray("additions")).map { it as? JSONObject ?: badRequest("Name each addition.") }
            val current = members(list)
            val removed = current.filter { m ->
                m.optString("addedBy") == req.user.id && additions.any { it.optString("id") == m.getString("id") && it.optString("addedAt") == m.getString("addedAt") }
            }
            val version = list.getInt("version") + if (removed.isEmpty()) 0 else 1
            store.update(req.tenant, "saved_lists", list.getString("id"), JSONObject().put("members", JSONArray(current - removed.toSet())).put("version", version))
            ok(JSONObject().put("removed", removed.size).put("skipped", additions.size - removed.size).put("version", version))
        }
        route("GET", "/api/agents/{id}/enroll") { req -> ok(JSONObject().put("preview", preview(req, req.query("listId")).third)) }
        route("POST", "/api/agents/{id}/enroll") { req ->
            if (holdNext) { holdNext = false; return@route fail(409, "idempotency_in_progress", "This request is still being processed.") }
            val body = req.json
            val (agent, recipients, preview) = preview(req, body.optString("listId"))
            val expected = mapOf("expectedSourceCount" to "sourceCount", "expectedRecipientCount" to "recipientCount",
                "expectedViewVersion" to "viewVersion", "expectedPreviewFingerprint" to "fingerprint")
            if (expected.any { (sent, key) -> body.opt(sent)?.toString() != preview.get(key).toString() })
                throw ApiError(409, "PREVIEW_CHANGED", "The list or its recipients changed since the preview. Review a fresh preview.")
            val ids = recipients.filter { it.second == "eligible" }.map { (contactId, _) ->
                store.create(req.tenant, "enrollments", JSONObject().put("agentId", agent.getString("id")).put("contactId", contactId)).getString("id")
            }
            ok(JSONObject().put("enrolled", ids.size).put("suppressed", 0).put("already_enrolled", preview.getInt("already_enrolled"))
                .put("no_email", preview.getInt("no_email")).put("no_phone", 0).put("consent_or_dnc", 0).put("enrollmentIds", JSONArray(ids)))
        }
        operation("holdNextListRequest") { holdNext = true; null }
        onReset { holdNext = false }
    }
}
