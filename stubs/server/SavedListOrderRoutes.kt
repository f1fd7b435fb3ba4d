/*
 * Reordering saved lists for the stand-in server (see StandInServer.kt; the lists are ReportsRoutes'
 * kind "saved_lists", read through GET /api/lists/saved). POST /api/lists/saved/reorder
 * {order:[{id, sort, pinned, version}]} checks every entry first: an absent list answers 404, a list
 * the caller does not own 403, a version other than the stored one 409 (nothing is written then).
 * Each list then takes its new sort and pinned flag and its version goes up by one; the reply is
 * {ok:true, updated:[ids]}.
 */
package ch.forwardslash.android.server

import org.json.JSONArray
import org.json.JSONObject

object SavedListOrderRoutes : Routes {
    override fun install(server: StandInServer) = with(server) {
        route("POST", "/api/lists/saved/reorder") { req ->
            val order = req.json.optJSONArray("order")?.takeIf { it.length() > 0 } ?: badRequest("Send the lists to reorder.")
            val entries = (0 until order.length()).map { order.optJSONObject(it) ?: badRequest("Each order entry is an object.") }
            if (entries.map { it.optString("id") }.distinct().size != entries.size) badRequest("Name each list once.")
            val found = entries.map { entry ->
                if (entry.opt("sort") !is Int || entry.opt("pinned") !is Boolean || entry.opt("version") !is Int)
                    badRequest("Each order entry needs sort, pinned and version.")
                val list = store.get(req.tenant, "saved_lists", entry.optString("id")) ?: notFound("list")
                if (list.opt("ownerId") != req.user.id) throw ApiError(403, "forbidden", "Only the list's owner can move it.")
                if (list.getInt("version") != entry.getInt("version"))
                    throw ApiError(409, "VERSION_CONFLICT", "A list changed since you read it. Read the lists again before moving one.")
                list
            }
            entries.zip(found).forEach { (entry, list) ->
                store.update(req.tenant, "saved_lists", list.getString("id"), JSONObject().put("sort", entry.getInt("sort"))
                    .put("pinned", entry.getBoolean("pinned")).put("version", list.getInt("version") + 1))
            }
            ok(JSONObject().put("ok", true).put("updated", JSONArray(found.map { it.getString("id") })))
        }
    }
}
