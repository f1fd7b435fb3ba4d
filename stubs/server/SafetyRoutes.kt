/*
 * Safety settings for the stand-in server (see StandInServer.kt): the sending caps, the suppression
 * register (suppress, process, remove with a restore token, restore), the do-not-call register and
 * the settings exports (one per hour per workspace; owners only). Records per workspace in store:
 * "safety" (one row, id "caps"), "suppression", "dnc", "exports".
 * Operator action: unsubscribe (an outstanding provider request for an address in a workspace).
 */
package ch.forwardslash.android.server

import java.time.Instant
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Caps merge CEILINGS with numeric overrides on the "caps" row: the effective value is the
 * override, or else the ceiling. A PATCH sets one key, and null falls back to the ceiling. POST
 * /api/suppression branches in order. A restore token puts back the entry saved at removal while
 * its one-day window lasts. Otherwise outstanding requests for the address are completed, an
 * existing entry answers 409, and failing both a manual entry is added. Removal needs the typed
 * address, a 12 to 500 character reason, and expected_version equal to processed_at in epoch
 * milliseconds. Exports allow one per hour across both scopes.
 */
object SafetyRoutes : Routes {
    private val CEILINGS = linkedMapOf("dailyEmail" to 500L, "hourlyEmail" to 100L, "dailySms" to 200L, "dailyDial" to 300L)

    private fun caps(tenant: String): JSONObject {
        val overrides = StandInServer.store.get(tenant, "safety", "caps") ?: JSONObject()
        return JSONObject().apply {
            CEILINGS.forEach { (key, env) ->
                val override = overrides.opt(key).takeIf { it is Number }
                put(key, JSONObject().put("env", env).put("override", override ?: JSONObject.NULL)
                    .put("effective", (override as? Number)?.toLong() ?: env))
            }
        }
    }

    private fun Request.owner() = user.workspaces.first { it.id == tenant }.role == "owner"
    private fun Request.admin() = user.workspaces.first { it.id == tenant }.role in setOf("owner", "admin")

    private fun email(raw: Any?): String = (raw as? String)?.trim()?.lowercase()
        ?.takeIf { Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(it) } ?: badRequest("Enter a valid email address.")

    private fun suppressed(tenant: String, address: String) = StandInServer.store.all(tenant, "suppression") { it.optString("email") == address }

    override fun install(server: StandInServer) = with(server) {
        route("GET", "/api/settings/safety") { req ->
            ok(JSONObject().put("caps", caps(req.tenant))
                .put("counts", JSONObject().apply { CEILINGS.keys.forEach { put(it, 0) } })
                .put("suppressionCount", store.count(req.tenant, "suppression") { it.optString("state") == "completed" })
                .put("dncCount", store.count(req.tenant, "dnc")))
        }

        route("PATCH", "/api/settings/safety") { req ->
            if (!req.admin()) throw ApiError(403, "forbidden", "Only workspace admins and owners can change safety caps.")
            val key = req.json.keys().asSequence().singleOrNull()?.takeIf { it in CEILINGS } ?: badRequest("Save one safety cap at a time.")
            val value = req.json.opt(key)
            if (value != JSONObject.NULL && (value !is Number || value.toLong() < 0 || value.toLong() > CEILINGS.getValue(key))) {
                badRequest("The override must be a whole number up to the platform ceiling.")
            }
            val row = store.get(req.tenant, "safety", "caps") ?: store.create(req.tenant, "safety", JSONObject().put("id", "caps"))
            store.update(req.tenant, "safety", row.getString("id"), JSONObject().put(key, value))
            ok(JSONObject().put("caps", caps(req.tenant)))
        }

        route("GET", "/api/suppression") { req ->
            val limit = req.query("limit")?.toIntOrNull() ?: 50
            val state = req.query("state") ?: "all"
            val reason = req.query("reason") ?: "all"
            val needle = req.query("query").orEmpty().trim().lowercase()
            val all = store.all(req.tenant, "suppression")
            val matching = all.filter {
                (state == "all" || it.optString("state") == state) && (reason == "all" || it.optString("reason") == reason) &&
                    it.optString("email").contains(needle)
            }
            ok(JSONObject().put("items", JSONArray(matching.take(limit)))
                .put("counts", JSONObject().put("outstanding", all.count { it.optString("state") == "outstanding" })
                    .put("completed", all.count { it.optString("state") == "completed" }))
                .put("filtered_count", matching.size).put("limited", matching.size > limit))
        }

        // suppress (reason manual), process (an outstanding request) and restore (restore_token) share one POST.
        route("POST", "/api/suppression") { req ->
            val address = email(req.json.opt("email"))
            val existing = suppressed(req.tenant, address)
            val now = now().toString()
            val token = req.json.optString("restore_token")
            when {
                token.isNotEmpty() -> {
                    if (token != "readd:$address") badRequest("This restore link is not valid.")
                    val removed = store.get(req.tenant, "suppression_removed", address)
                        ?.takeIf { Instant.parse(it.getString("expires_at")) > now() } ?: throw ApiError(409, "conflict", "The restore window has closed.")
                    store.delete(req.tenant, "suppression_removed", address)
                    store.create(req.tenant, "suppression", removed.getJSONObject("entry"))
                }
                existing.any { it.optString("state") == "outstanding" } -> {
                    existing.filter { it.optString("state") == "outstanding" }.forEach {
                        store.update(req.tenant, "suppression", it.getString("id"), JSONObject().put("state", "completed").put("processed_at", now))
                    }
                }
                existing.isNotEmpty() -> throw ApiError(409, "conflict", "This address is already suppressed.")
                else -> {
                    if (req.json.optString("reason", "manual") != "manual") badRequest("Choose a supported reason.")
                    store.create(req.tenant, "suppression", JSONObject().put("state", "completed").put("email", address)
                        .put("source", "operator").put("scope", "email").put("retention", "retained_until_authorised_removal")
                        .put("received_at", now).put("processed_at", now).put("reason", "manual"))
                }
            }
            ok(JSONObject().put("email", address).put("suppressed", true))
        }

        route("DELETE", "/api/suppression/{email}") { req ->
            if (!req.admin()) throw ApiError(403, "forbidden", "Only workspace admins and owners can remove suppressions.")
            val address = email(req.param("email"))
            val entry = suppressed(req.tenant, address).firstOrNull { it.optString("state") == "completed" } ?: notFound("suppression")
            if (entry.optString("source") != "operator" || entry.optString("reason") != "manual") {
                throw ApiError(409, "conflict", "This suppression changes through the compliance or provider process.")
            }
            if (runCatching { email(req.json.opt("confirm_address")) }.getOrNull() != address) badRequest("Type the exact email address to confirm removal.")
            if (req.json.optString("reason").trim().length !in 12..500) badRequest("Enter a reviewed reason of 12 to 500 characters.")
            if (req.json.optLong("expected_version", -1) != Instant.parse(entry.getString("processed_at")).toEpochMilli()) {
                throw ApiError(409, "conflict", "This suppression changed. Refresh it before deciding again.")
            }
            store.delete(req.tenant, "suppression", entry.getString("id"))
            val expires = now().plus(1, ChronoUnit.DAYS).toString()
            store.delete(req.tenant, "suppression_removed", address)
            store.create(req.tenant, "suppression_removed", JSONObject().put("id", address).put("entry", entry).put("expires_at", expires))
            ok(JSONObject().put("email", address).put("removed", true)
                .put("send_gate_impact", "Sending to this address is allowed again.")
                .put("verification", "recorded")
                .put("restore", JSONObject().put("idempotent", true).put("token", "readd:$address").put("expires_at", expires)))
        }

        route("GET", "/api/dnc") { req ->
            val rows = store.all(req.tenant, "dnc").take(req.query("limit")?.toIntOrNull() ?: 1000)
            ok(JSONObject().put("items", JSONArray(rows.map {
                JSONObject().put("phone", it.getString("phone")).put("reason", it.opt("reason") ?: JSONObject.NULL).put("createdAt", it.getString("createdAt"))
            })))
        }

        route("POST", "/api/dnc") { req ->
            val phone = req.json.optString("phone").trim().takeIf { Regex("\\+[1-9][0-9]{6,14}").matches(it) }
                ?: badRequest("Enter a phone number with + and its country code, without spaces.")
            if (store.get(req.tenant, "dnc", phone) != null) throw ApiError(409, "conflict", "This number is already on the do-not-call register.")
            store.create(req.tenant, "dnc", JSONObject().put("id", phone).put("phone", phone)
                .put("reason", req.json.optString("reason").trim().ifEmpty { null } ?: JSONObject.NULL))
            ok(JSONObject().put("phone", phone).put("added", true))
        }

        route("DELETE", "/api/dnc/{phone}") { req ->
            val phone = req.param("phone")
            store.delete(req.tenant, "dnc", phone) ?: notFound("do-not-call entry")
            ok(JSONObject().put("phone", phone).put("removed", true))
        }

        fun scope(req: Request) = req.query("scope")?.takeIf { it in setOf("workspace", "suppression") } ?: badRequest("Choose an export scope.")

        route("GET", "/api/settings/export/status") { req ->
            val latest = store.all(req.tenant, "exports") { it.optString("scope") == scope(req) }.firstOrNull()
            ok(JSONObject().put("request", latest?.let {
                JSONObject().put("id", it.getString("id")).put("status", it.getString("status")).put("expiresAt", JSONObject.NULL)
                    .put("sizeBytes", JSONObject.NULL).put("emailedTo", it.getString("emailedTo")).put("createdAt", it.getString("createdAt"))
            } ?: JSONObject.NULL))
        }

        route("POST", "/api/settings/export") { req ->
            val scope = scope(req)
            if (!req.owner()) throw ApiError(403, "forbidden", "Only workspace owners can request exports.")
            val hourAgo = now().minusSeconds(3600)
            store.all(req.tenant, "exports").firstOrNull { Instant.parse(it.getString("createdAt")) > hourAgo }?.let {
                throw ApiError(429, "rate_limited", "One export per hour. Try again later.", 3600)
            }
            val row = store.create(req.tenant, "exports", JSONObject().put("scope", scope).put("status", "queued")
                .put("emailedTo", req.user.email).put("createdAt", now().toString()))
            ok(JSONObject().put("requestId", row.getString("id")).put("status", "queued"), status = 202)
        }

        operation("unsubscribe") { args ->
            store.create(args[0], "suppression", JSONObject().put("state", "outstanding").put("email", args[1].lowercase())
                .put("source", "unsubscribe_link").put("scope", "email").put("retention", "retained_until_authorised_removal")
                .put("received_at", now().toString()).put("processed_at", JSONObject.NULL).put("reason", "unsub")).getString("id")
        }
    }
}
