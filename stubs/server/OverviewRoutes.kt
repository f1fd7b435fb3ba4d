/*
 * What the shell's Overview and notification center read (see StandInServer.kt): today's counts of
 * people, tasks due and unread (state new) inbox items from the workspace's records (kinds
 * contacts, tasks, inbox), and the task notifications (kind notifications) newer than ?since. The companies count
 * is the companies list's (GET /api/companies?count=true), which the companies area serves.
 * Operator action for tests: overviewRecord (tenant, kind, JSON object) stores a record and answers its id.
 */
package ch.forwardslash.android.server

import java.time.ZoneOffset
import org.json.JSONArray
import org.json.JSONObject

object OverviewRoutes : Routes {
    override fun install(server: StandInServer) = with(server) {
        route("GET", "/api/contacts/counts") { req -> ok(JSONObject().put("total", store.count(req.tenant, "contacts"))) }

        route("GET", "/api/tasks/summary") { req ->
            val today = now().atOffset(ZoneOffset.UTC).toLocalDate().toString()
            val due = store.count(req.tenant, "tasks") { it.isNull("completedAt") && it.optString("dueAt").startsWith(today) }
            ok(JSONObject().put("dueToday", due))
        }

        route("GET", "/api/inbox/counts") { req ->
            ok(JSONObject().put("unread", store.count(req.tenant, "inbox") { it.optString("state") == "new" }))
        }

        // Newest first; since is the createdAt of the newest notification already seen.
        route("GET", "/api/tasks/notifications") { req ->
            val since = req.query("since").orEmpty()
            val rows = store.all(req.tenant, "notifications") { it.optString("createdAt") > since }
            ok(JSONObject().put("notifications", JSONArray(rows)).put("hasMore", false)
                .put("nextSince", rows.maxOfOrNull { it.optString("createdAt") } ?: since.ifEmpty { null } ?: JSONObject.NULL))
        }

        operation("overviewRecord") { args -> store.create(args[0], args[1], JSONObject(args[2])).getString("id") }
    }
}
