/*
 * Retention for the stand-in server (see StandInServer.kt): the workspace's retention rules (admins
 * save them all at once with a reason; enabling anonymisation needs the workspace name typed),
 * legal holds (place, release with a reason; a hold on the same record answers created=false) and
 * the runs list. Records per workspace in store: "retention_rules" (id = entity), "legal_holds",
 * "retention_runs". Operator action: retentionRun (tenant, entity) records a finished run.
 */
package ch.forwardslash.android.server

import org.json.JSONArray
import org.json.JSONObject

/**
 * Rules, holds and runs are read whole from StandInServer.store on each GET, and each rule in the
 * policies list is answered without id, createdAt and updatedAt. A save must name exactly the
 * entities in ENTITIES. Each rule is then updated by its entity id, or created with that id when
 * absent. A new hold is checked against existing ones by trimmed entity_type and entity_id. A
 * release deletes the hold row, so every listed hold has a null release time.
 */
object RetentionRoutes : Routes {
    private val ENTITIES = listOf("activities", "emails", "trash", "call_recordings")

    private fun holdJson(row: JSONObject) = JSONObject().put("id", row.getString("id")).put("entityType", row.getString("entity_type"))
        .put("entityId", row.getString("entity_id")).put("reason", row.getString("reason")).put("createdAt", row.getString("createdAt"))
        .put("releasedAt", JSONObject.NULL)

    private fun holdReply(tenant: String, row: JSONObject) = JSONObject().put("id", row.getString("id")).put("organization_id", tenant)
        .put("entity_type", row.getString("entity_type")).put("entity_id", row.getString("entity_id"))
        .put("reason", row.getString("reason")).put("created_at", row.getString("createdAt")).put("released_at", JSONObject.NULL)

    private fun runs(tenant: String) = JSONArray(StandInServer.store.all(tenant, "retention_runs"))

    override fun install(server: StandInServer) = with(server) {
        fun Request.admin() = user.workspaces.first { it.id == tenant }.let { it.role == "owner" || it.role == "admin" }

        route("GET", "/api/settings/retention") { req ->
            val ws = req.user.workspaces.first { it.id == req.tenant }
            ok(JSONObject().put("workspaceName", ws.name)
                .put("policies", JSONArray(store.all(req.tenant, "retention_rules").map { it.apply { remove("id"); remove("createdAt"); remove("updatedAt") } }))
                .put("holds", JSONArray(store.all(req.tenant, "legal_holds").map(::holdJson)))
                .put("latestRuns", runs(req.tenant)))
        }

        route("GET", "/api/settings/retention/runs") { req -> ok(JSONObject().put("runs", runs(req.tenant))) }

        route("PUT", "/api/settings/retention") { req ->
            if (!req.admin()) throw ApiError(403, "forbidden", "Only workspace admins and owners can change retention.")
            val rules = req.json.optJSONArray("rules") ?: badRequest("Review every supported retention rule.")
            val rows = (0 until rules.length()).map { rules.getJSONObject(it) }
            if (rows.map { it.optString("entity") }.sorted() != ENTITIES.sorted()) badRequest("Review every supported retention rule.")
            if (req.json.optString("reason").trim().length !in 3..500) badRequest("Enter a reason of 3 to 500 characters.")
            rows.forEach {
                if (it.optString("action") !in setOf("anonymise", "purge") || it.optInt("olderThanDays") !in 1..3650) {
                    badRequest("Choose a supported action and an age between 1 and 3650 days.")
                }
            }
            val name = req.user.workspaces.first { it.id == req.tenant }.name
            if (rows.any { it.optBoolean("enabled") && it.optString("action") == "anonymise" } && req.json.optString("confirmation") != name) {
                badRequest("Type the workspace name exactly to enable anonymisation.")
            }
            rows.forEach { row ->
                val record = JSONObject().put("entity", row.getString("entity")).put("action", row.getString("action"))
                    .put("olderThanDays", row.getInt("olderThanDays")).put("enabled", row.getBoolean("enabled"))
                store.update(req.tenant, "retention_rules", row.getString("entity"), record)
                    ?: store.create(req.tenant, "retention_rules", record.put("id", row.getString("entity")))
            }
            ok(JSONObject().put("saved", rows.size))
        }

        route("POST", "/api/legal_holds") { req ->
            val type = req.json.optString("entity_type").trim()
            val id = req.json.optString("entity_id").trim()
            val reason = req.json.optString("reason").trim()
            if (type.isEmpty() || id.isEmpty()) badRequest("Enter a record type and record ID.")
            if (reason.length !in 3..500) badRequest("Enter a hold reason of 3 to 500 characters.")
            store.all(req.tenant, "legal_holds") { it.optString("entity_type") == type && it.optString("entity_id") == id }.firstOrNull()?.let {
                return@route ok(JSONObject().put("created", false).put("hold", holdReply(req.tenant, it)))
            }
            val row = store.create(req.tenant, "legal_holds", JSONObject().put("entity_type", type).put("entity_id", id).put("reason", reason))
            ok(JSONObject().put("created", true).put("hold", holdReply(req.tenant, row)), status = 201)
        }

        route("DELETE", "/api/legal_holds/{id}") { req ->
            if (req.json.optString("reason").trim().length !in 3..500) badRequest("Enter a release reason of 3 to 500 characters.")
            store.delete(req.tenant, "legal_holds", req.param("id")) ?: notFound("legal hold")
            ok(JSONObject().put("id", req.param("id")).put("released", true))
        }

        operation("retentionRun") { args ->
            val at = now().toString()
            store.create(args[0], "retention_runs", JSONObject().put("entity", args[1]).put("status", "completed").put("scanned", 10)
                .put("actioned", 3).put("skippedByHold", 1).put("skippedByDsar", 0).put("dryRun", false)
                .put("startedAt", at).put("finishedAt", at)).getString("id")
        }
    }
}
