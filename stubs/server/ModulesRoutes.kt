/*
 * Stand-in routes for the generic module lists and details (ModuleScreen, ModuleRecordDetailScreen):
 * campaigns (list, create, read, metadata update), projects' list and read (kind "task_projects";
 * create and archive are in BoardsRoutes), forms and their submissions (kind "form_submissions", by
 * formId; the app's legacy form writes never reach the server), agents, automations, integrations, reports.
 * Lists answer one page {items, nextCursor}; a record answers under its wrapper key ({"campaign":…}).
 * Operator action for tests: moduleRecord (tenant, kind, JSON object) stores a record and answers
 * its id, for kinds the app only reads.
 */
package ch.forwardslash.android.server

import org.json.JSONArray
import org.json.JSONObject

object ModulesRoutes : Routes {
    /** Collection path segment -> (store kind, wrapper key of one record). */
    private val readable = mapOf(
        "campaigns" to ("campaigns" to "campaign"),
        "task_projects" to ("task_projects" to "project"),
        "forms" to ("forms" to "form"),
        "agents" to ("agents" to "agent"),
    )

    override fun install(server: StandInServer) = with(server) {
        readable.forEach { (segment, kindAndKey) ->
            val (kind, key) = kindAndKey
            route("GET", "/api/$segment") { req -> ok(store.page(req, kind).json()) }
            route("GET", "/api/$segment/{id}") { req ->
                ok(JSONObject().put(key, store.get(req.tenant, kind, req.param("id")) ?: notFound(key)))
            }
        }
        route("GET", "/api/forms/{id}/submissions") { req ->
            val form = store.get(req.tenant, "forms", req.param("id")) ?: notFound("form")
            ok(JSONObject().put("submissions", JSONArray(store.all(req.tenant, "form_submissions") { it.optString("formId") == form.getString("id") })))
        }
        route("GET", "/api/automations") { req -> ok(store.page(req, "automations").json()) }
        route("GET", "/api/settings/integrations") { req -> ok(store.page(req, "integrations").json()) }
        route("GET", "/api/reports") { req -> ok(store.page(req, "reports").json()) }

        route("POST", "/api/campaigns") { req ->
            val name = req.json.optString("name").trim()
            if (name.length !in 1..300) badRequest("Campaign name must contain 1 to 300 characters.")
            ok(JSONObject().put("campaign", store.create(req.tenant, "campaigns", JSONObject()
                .put("name", name).put("status", "draft").put("version", 1))))
        }
        route("PATCH", "/api/campaigns/{id}") { req ->
            val id = req.param("id")
            store.get(req.tenant, "campaigns", id) ?: notFound("campaign")
            val patch = JSONObject()
            for (field in listOf("name", "category", "score", "senderDefault")) {
                if (req.json.has(field)) patch.put(field, req.json.get(field))
            }
            if (patch.has("name") && patch.optString("name").trim().length !in 1..300) {
                badRequest("Enter a campaign name up to 300 characters.")
            }
            if (patch.length() == 0) badRequest("There are no campaign changes to save.")
            ok(JSONObject().put("campaign", store.update(req.tenant, "campaigns", id, patch)))
        }

        operation("moduleRecord") { a -> store.create(a[0], a[1], JSONObject(a[2])).getString("id") }
    }
}
