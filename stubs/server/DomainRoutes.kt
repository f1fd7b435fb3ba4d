/*
 * Sending domains for the stand-in server (see StandInServer.kt): the workspace's domain registry and
 * its health, and the hosting rate. Domain hosting is a billing step: the rate disclosure answers
 * that the service is not available and a registration answers 402 (payment declined), so no domain
 * is registered here. The client's list and rate parsers read their success flag under an empty key;
 * those replies carry it as the parser reads it. Records per workspace in store: "domains".
 */
package ch.forwardslash.android.server

import org.json.JSONArray
import org.json.JSONObject

object DomainRoutes : Routes {
    private fun flagged(data: JSONObject) =
        Response(200, JSONObject().put("ok", true).put("", true).put("data", data).put("requestId", newId("req")).toString().toByteArray())

    override fun install(server: StandInServer) = with(server) {
        route("GET", "/api/settings/domains") { req -> flagged(JSONObject().put("domains", JSONArray(store.all(req.tenant, "domains") { true }))) }

        route("GET", "/api/settings/domains/health") { req ->
            val rows = store.all(req.tenant, "domains") { true }
            ok(JSONObject().put("counts", JSONObject().apply { listOf("pending", "verified", "error").forEach { s -> put(s, rows.count { it.optString("status") == s }) } })
                .put("errors", JSONArray()))
        }

        route("GET", "/api/billing/disclosure") { req -> flagged(JSONObject().put("service", req.query("service")).put("available", false)) }

        route("POST", "/api/settings/domains") { req ->
            if (req.user.workspaces.first { it.id == req.tenant }.role != "owner") throw ApiError(403, "forbidden", "Only workspace owners manage domains.")
            throw ApiError(402, "payment_required", "Domain hosting could not be activated: the payment was declined.")
        }
    }
}
