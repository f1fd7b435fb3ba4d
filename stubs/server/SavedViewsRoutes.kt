/*
 * Saved list definitions for the stand-in server (see StandInServer.kt): PATCH /api/lists/saved/{id}
 * renames, pins or replaces the filter of one of ReportsRoutes' "saved_lists" records (which lists and
 * creates them), DELETE /api/lists/saved/{id}?version= deletes one. Only the list's owner manages it; a
 * change naming another version gets 409 VERSION_CONFLICT, a name another list of the record type has
 * 409 LIST_NAME_TAKEN. Operations: "holdNextSavedList" makes the next change answer 409
 * IDEMPOTENCY_IN_PROGRESS without doing it (its first attempt still running); "savedList" (tenant,
 * owner email, name, entity, filter JSON or "null") stores a list; "savedListRenamed" (tenant, id, name)
 * renames one as another session would.
 */
package ch.forwardslash.android.server

import org.json.JSONObject

object SavedViewsRoutes : Routes {
    private var holdNext = false

    private fun StandInServer.managed(req: Request, version: Int?): JSONObject {
        val list = store.get(req.tenant, "saved_lists", req.param("id")) ?: notFound("list")
        if (list.opt("ownerId") != req.user.id) throw ApiError(403, "forbidden", "Only the list's owner can change it.")
        if (version != list.getInt("version")) throw ApiError(409, "VERSION_CONFLICT", "This list changed since you read it. Refresh and review again.")
        if (holdNext) {
            holdNext = false
            throw ApiError(409, "IDEMPOTENCY_IN_PROGRESS", "The original list request is still being processed.")
        }
        return list
    }

    override fun install(server: StandInServer) = with(server) {
        onReset { holdNext = false }
        route("PATCH", "/api/lists/saved/{id}") { req ->
            val body = req.json
            val list = managed(req, body.optInt("version").takeIf { body.has("version") })
            val patch = JSONObject().put("version", list.getInt("version") + 1)
            when {
                body.has("name") -> {
                    val name = body.optString("name").trim()
                    if (name.length !in 1..200) badRequest("Enter a list name of up to 200 characters.")
                    if (store.all(req.tenant, "saved_lists") { it.getString("id") != list.getString("id") && it.getString("entity") == list.getString("entity") && it.optString("name").trim().equals(name, true) }.isNotEmpty())
                        throw ApiError(409, "LIST_NAME_TAKEN", "A list of this record type already has this name.")
                    patch.put("name", name)
                }
                body.has("pinned") -> patch.put("pinned", body.getBoolean("pinned"))
                body.has("filter") -> {
                    val filter = body.optJSONObject("filter")
                    // Evaluating the filter refuses unsupported fields and conditions with 400.
                    if (filter != null) with(ReportsRoutes) { rows(req.tenant, list.getString("entity"), filter) }
                    else if (list.getString("entity") !in setOf("company", "contact")) badRequest("Add a filter.")
                    patch.put("filter", filter ?: JSONObject.NULL)
                }
                else -> badRequest("Choose a list change.")
            }
            ok(JSONObject().put("view", ReportsRoutes.view(store.update(req.tenant, "saved_lists", list.getString("id"), patch)!!, req.tenant)))
        }
        route("DELETE", "/api/lists/saved/{id}") { req ->
            managed(req, req.query("version")?.toIntOrNull())
            store.delete(req.tenant, "saved_lists", req.param("id"))
            ok(JSONObject().put("deleted", true))
        }
        operation("holdNextSavedList") { holdNext = true; null }
        operation("savedList") { (tenant, email, name, entity, filter) ->
            val owner = AuthRoutes.accounts.values.first { it.email == email }
            store.create(tenant, "saved_lists", JSONObject().put("name", name).put("entity", entity)
                .put("filter", if (filter == "null") JSONObject.NULL else JSONObject(filter)).put("pinned", false).put("sort", 0)
                .put("ownerId", owner.id).put("version", 1)).getString("id")
        }
        operation("savedListRenamed") { (tenant, id, name) ->
            val list = store.get(tenant, "saved_lists", id)!!
            store.update(tenant, "saved_lists", id, JSONObject().put("name", name).put("version", list.getInt("version") + 1)); null
        }
    }
}
