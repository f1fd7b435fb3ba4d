/*
 * Companies for the stand-in server (see StandInServer.kt): list/search (with total when count=true), create, detail (company,
 * addresses, custom fields, counts of its contacts, deals and open tasks), update, status change (against the workspace's status
 * catalogue), custom fields, delete (409 while contacts still belong to it), the activity timeline
 * (notes, status changes, emails) and notes (create, edit, pin, delete). Records: kind "companies",
 * "notes" and "company_events". Operator action for tests: companyEmail(companyId, threadId,
 * subject, address[, emailId]) puts an email activity on a company's timeline (received when emailId is given).
 */
package ch.forwardslash.android.server

import ch.forwardslash.android.server.ContactsRoutes.applyCustomValues
import ch.forwardslash.android.server.ContactsRoutes.customFields
import ch.forwardslash.android.server.ContactsRoutes.nul
import ch.forwardslash.android.server.ContactsRoutes.trimmedOrNull
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

object CompaniesRoutes : Routes {
    private val statuses = listOf(Triple("st_new", "New", "neutral"), Triple("st_active", "Active", "positive"),
        Triple("st_lost", "Lost", "negative"))

    private fun StandInServer.company(req: Request, id: String = req.param("id")) =
        store.get(req.tenant, "companies", id) ?: notFound("company")

    private fun StandInServer.event(tenant: String, companyId: String, fields: JSONObject) =
        store.create(tenant, "company_events", fields.put("companyId", companyId).put("occurredAt", Instant.now().toString()))

    private fun row(c: JSONObject) = JSONObject().put("id", c.getString("id")).put("name", c.optString("name"))
        .put("domain", nul(c.optString("domain").ifEmpty { null })).put("url", nul(c.optString("url").ifEmpty { null }))
        .put("description", nul(c.optString("description").ifEmpty { null })).put("statusId", nul(c.optString("statusId").ifEmpty { null }))
        .put("status", nul(statuses.firstOrNull { it.first == c.optString("statusId") }?.second))
        .put("ownerName", nul(c.opt("ownerName"))).put("lastActivityAt", c.optString("updatedAt"))

    private fun StandInServer.note(req: Request) = store.get(req.tenant, "notes", req.param("id")) ?: notFound("note")

    override fun install(server: StandInServer) = with(server) {
        operation("companyEmail") { args ->
            val (tenant, companyId, threadId, subject, address) = args
            // With an email id the activity is that received email (id "email:<id>"), which can be answered.
            val emailId = args.getOrNull(5)
            event(tenant, companyId, JSONObject().put("type", "email").put("direction", if (emailId == null) "outbound" else "in").put("summary", subject)
                .put("emailThreadId", threadId).put("emailSubject", subject).put("emailAddr", address).put("emailStatus", "delivered")
                .put("activityId", nul(emailId?.let { "email:$it" }))).getString("id")
        }

        route("GET", "/api/statuses") { _ ->
            ok(JSONObject().put("statuses", JSONArray(statuses.mapIndexed { i, (id, label, type) ->
                JSONObject().put("id", id).put("label", label).put("type", type).put("sort", i) })))
        }

        route("GET", "/api/companies") { req ->
            val page = store.page(req, "companies")
            val body = JSONObject().put("items", JSONArray(page.items.map(::row))).put("next_cursor", nul(page.nextCursor))
            // The Overview asks with count=true for the workspace's number of companies.
            if (req.query("count") == "true") body.put("total", store.count(req.tenant, "companies"))
            ok(body)
        }

        route("POST", "/api/companies") { req ->
            val b = req.json
            val name = b.optString("name").trim().ifEmpty { badRequest("Enter a company name.") }
            if (store.all(req.tenant, "companies").any { it.optString("name").equals(name, true) })
                throw ApiError(409, "DUPLICATE_COMPANY", "A company with this name already exists.")
            val c = store.create(req.tenant, "companies", JSONObject().put("name", name).put("domain", b.optString("domain").trim())
                .put("url", b.optString("url").trim()).put("statusId", "st_new").put("ownerName", req.user.name).put("customValues", JSONObject()))
            ok(JSONObject().put("company", row(c)), 201)
        }

        route("GET", "/api/companies/{id}") { req ->
            val c = company(req)
            val id = c.getString("id")
            // tenantId and archivedAt let a new deal or call confirm the company it names.
            ok(JSONObject().put("company", row(c).put("tenantId", req.tenant).put("archivedAt", nul(c.opt("archivedAt")))).put("addresses", JSONArray())
                .put("customFields", customFields(c.optJSONObject("customValues")))
                .put("counts", JSONObject().put("contacts", store.count(req.tenant, "contacts") { it.optString("companyId") == id && it.isNull("archivedAt") })
                    .put("opportunities", store.count(req.tenant, "opportunities") { it.optString("companyId") == id && it.isNull("deletedAt") })
                    .put("openTasks", store.count(req.tenant, "tasks") { it.optString("companyId") == id && it.isNull("completedAt") })))
        }

        route("PATCH", "/api/companies/{id}") { req ->
            val c = company(req)
            val b = req.json
            if (b.has("name") && b.optString("name").isBlank()) badRequest("Enter a company name.")
            if (b.has("statusId")) {
                val status = statuses.firstOrNull { it.first == b.optString("statusId") } ?: badRequest("Choose a valid company status.")
                if (status.first != c.optString("statusId")) event(req.tenant, c.getString("id"), JSONObject().put("type", "status_change")
                    .put("summary", "Status changed to ${status.second}"))
            }
            listOf("name", "domain", "url", "description", "statusId").forEach { if (b.has(it)) c.put(it, b.getString(it).trim()) }
            ok(JSONObject().put("company", row(store.update(req.tenant, "companies", c.getString("id"), c)!!)))
        }

        route("DELETE", "/api/companies/{id}") { req ->
            val id = company(req).getString("id")
            if (store.count(req.tenant, "contacts") { it.optString("companyId") == id && it.isNull("archivedAt") } > 0)
                throw ApiError(409, "COMPANY_IN_USE", "Contacts still belong to this company. Move or delete them first.")
            store.delete(req.tenant, "companies", id)
            ok(JSONObject().put("deleted", id))
        }

        route("PATCH", "/api/companies/{id}/custom_fields") { req ->
            val c = company(req)
            val values = applyCustomValues(c.optJSONObject("customValues"), req.json)
            store.update(req.tenant, "companies", c.getString("id"), JSONObject().put("customValues", values))
            ok(JSONObject().put("customFields", customFields(values)))
        }

        route("GET", "/api/companies/{id}/activities") { req ->
            val id = company(req).getString("id")
            val types = req.query("types")?.split(',')?.toSet()
            val notes = store.all(req.tenant, "notes") { it.getString("companyId") == id }.map {
                JSONObject().put("id", it.getString("id")).put("type", "note").put("summary", it.getString("bodyMd").lines().first())
                    .put("bodyMd", it.getString("bodyMd")).put("pinned", it.optBoolean("pinned")).put("occurredAt", it.getString("createdAt"))
            }
            val events = store.all(req.tenant, "company_events") { it.getString("companyId") == id }
                .map { e -> JSONObject(e.toString()).apply { optString("activityId").ifEmpty { null }?.let { put("id", it) } } }
            val all = (notes + events)
                .filter { types == null || it.getString("type") in types }
                .filter { q -> req.query("q")?.let { q.toString().contains(it, true) } ?: true }
                .sortedWith(compareByDescending<JSONObject> { it.optBoolean("pinned") }.thenByDescending { it.getString("occurredAt") })
            val from = req.query("cursor")?.toIntOrNull() ?: 0
            val limit = req.query("limit")?.toIntOrNull() ?: 25
            ok(JSONObject().put("items", JSONArray(all.drop(from).take(limit)))
                .put("nextCursor", if (all.size > from + limit) "${from + limit}" else JSONObject.NULL))
        }

        route("POST", "/api/notes") { req ->
            val b = req.json
            company(req, b.optString("companyId"))
            val body = b.optString("bodyMd").trimmedOrNull() ?: badRequest("Write a note before saving.")
            ok(JSONObject().put("note", store.create(req.tenant, "notes", JSONObject().put("companyId", b.getString("companyId"))
                .put("bodyMd", body).put("pinned", b.optBoolean("pinned")))), 201)
        }
        route("PATCH", "/api/notes/{id}") { req ->
            note(req)
            val b = req.json
            val patch = JSONObject()
            if (b.has("bodyMd")) patch.put("bodyMd", b.getString("bodyMd").trimmedOrNull() ?: badRequest("Write a note before saving."))
            if (b.has("pinned")) patch.put("pinned", b.getBoolean("pinned"))
            ok(JSONObject().put("note", store.update(req.tenant, "notes", req.param("id"), patch)))
        }
        route("DELETE", "/api/notes/{id}") { req ->
            note(req)
            store.delete(req.tenant, "notes", req.param("id"))
            ok(JSONObject().put("deleted", req.param("id")))
        }
    }
}
