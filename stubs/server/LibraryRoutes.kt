/*
 * Templates, snippets and webhooks for the stand-in server (see StandInServer.kt). Templates
 * (camelCase rows, archived on delete) and snippets (snake_case rows, deleted) are per workspace;
 * a template renders its {{path}} merge tags from the posted context. Webhooks: create (https only,
 * answers the signing secret once), re-enable, delete. Records in store: "templates", "snippets",
 * "webhooks". Operator actions: webhookFailing (tenant, id) marks a webhook disabled after failures;
 * failNextSnippetDelete (the next snippet delete answers 503 after doing nothing).
 */
package ch.forwardslash.android.server

import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

object LibraryRoutes : Routes {
    private val EVENTS = listOf("contact.created", "contact.updated", "deal.won", "email.replied")
    private var failNextSnippetDelete = false

    private fun template(tenant: String, row: JSONObject) = JSONObject().put("id", row.getString("id")).put("tenantId", tenant)
        .put("kind", row.getString("kind")).put("name", row.opt("name") ?: JSONObject.NULL).put("subject", row.opt("subject") ?: JSONObject.NULL)
        .put("bodyMd", row.opt("bodyMd") ?: JSONObject.NULL).put("senderDefault", JSONObject.NULL).put("shared", true)
        .put("archivedAt", JSONObject.NULL).put("usedCount", row.optInt("usedCount"))

    private fun snippet(tenant: String, row: JSONObject) = JSONObject().put("id", row.getString("id")).put("tenant_id", tenant)
        .put("name", row.opt("name") ?: JSONObject.NULL).put("body_md", row.opt("body_md") ?: JSONObject.NULL)

    private fun webhook(tenant: String, row: JSONObject) = JSONObject(row.toString()).put("tenantId", tenant)
        .apply { remove("updatedAt"); remove("secret") }

    private fun strings(body: JSONObject, allowed: Set<String>): JSONObject {
        if (body.length() == 0 || body.keys().asSequence().any { it !in allowed || body.opt(it) !is String }) {
            badRequest("Review this library change.")
        }
        if (body.optString("name").length > 200) badRequest("Use up to 200 characters for the name.")
        return body
    }

    override fun install(server: StandInServer) = with(server) {
        onReset { failNextSnippetDelete = false }
        operation("failNextSnippetDelete") { failNextSnippetDelete = true; null }
        route("GET", "/api/templates") { req ->
            ok(JSONObject().put("templates", JSONArray(store.all(req.tenant, "templates") { !it.has("archivedAt") }.map { template(req.tenant, it) })))
        }
        route("GET", "/api/templates/{id}") { req ->
            val row = store.get(req.tenant, "templates", req.param("id"))?.takeIf { !it.has("archivedAt") } ?: notFound("template")
            ok(JSONObject().put("template", template(req.tenant, row)))
        }
        route("POST", "/api/templates") { req ->
            val body = strings(req.json, setOf("name", "subject", "bodyMd", "kind"))
            if (body.optString("kind") !in setOf("email", "sms")) badRequest("Choose email or SMS.")
            ok(JSONObject().put("template", template(req.tenant, store.create(req.tenant, "templates", body))), status = 201)
        }
        route("PATCH", "/api/templates/{id}") { req ->
            val body = strings(req.json, setOf("name", "subject", "bodyMd"))
            store.get(req.tenant, "templates", req.param("id"))?.takeIf { !it.has("archivedAt") } ?: notFound("template")
            ok(JSONObject().put("template", template(req.tenant, store.update(req.tenant, "templates", req.param("id"), body)!!)))
        }
        route("DELETE", "/api/templates/{id}") { req ->
            store.get(req.tenant, "templates", req.param("id"))?.takeIf { !it.has("archivedAt") } ?: notFound("template")
            store.update(req.tenant, "templates", req.param("id"), JSONObject().put("archivedAt", now().toString()))
            ok(JSONObject().put("archived", req.param("id")))
        }
        route("POST", "/api/templates/{id}/render") { req ->
            val row = store.get(req.tenant, "templates", req.param("id"))?.takeIf { !it.has("archivedAt") } ?: notFound("template")
            val context = req.json.optJSONObject("context") ?: JSONObject()
            fun render(text: String) = Regex("\\{\\{\\s*([a-z_]+)\\.([a-z_]+)\\s*\\}\\}").replace(text) {
                context.optJSONObject(it.groupValues[1])?.optString(it.groupValues[2]).orEmpty()
            }
            ok(JSONObject().put("rendered", JSONObject().put("subject", render(row.optString("subject"))).put("body", render(row.optString("bodyMd")))))
        }

        route("GET", "/api/snippets") { req ->
            ok(JSONObject().put("snippets", JSONArray(store.all(req.tenant, "snippets").map { snippet(req.tenant, it) })))
        }
        route("POST", "/api/snippets") { req ->
            val row = store.create(req.tenant, "snippets", strings(req.json, setOf("name", "body_md")))
            ok(JSONObject().put("snippet", snippet(req.tenant, row)), status = 201)
        }
        route("PATCH", "/api/snippets/{id}") { req ->
            val row = store.update(req.tenant, "snippets", req.param("id"), strings(req.json, setOf("name", "body_md"))) ?: notFound("snippet")
            ok(JSONObject().put("snippet", snippet(req.tenant, row)))
        }
        route("DELETE", "/api/snippets/{id}") { req ->
            if (failNextSnippetDelete) { failNextSnippetDelete = false; throw ApiError(503, "UNAVAILABLE", "The library service did not answer.") }
            store.delete(req.tenant, "snippets", req.param("id")) ?: notFound("snippet")
            ok(JSONObject().put("deleted", true))
        }

        route("GET", "/api/webhooks") { req ->
            ok(JSONObject().put("items", JSONArray(store.all(req.tenant, "webhooks").map { webhook(req.tenant, it) })).put("events", JSONArray(EVENTS)))
        }
        route("POST", "/api/webhooks") { req ->
            val url = req.json.optString("url")
            if (!url.startsWith("https://") || url.length > 4096) badRequest("Use an https address.")
            val events = req.json.optJSONArray("events")?.let { a -> (0 until a.length()).map { a.optString(it) } }.orEmpty()
            if (events.isEmpty() || events.any { it !in EVENTS }) badRequest("Choose supported events.")
            val secret = "whsec_" + MessageDigest.getInstance("SHA-256").digest(randomToken().toByteArray())
                .joinToString("") { "%02x".format(it) }.take(48)
            val row = store.create(req.tenant, "webhooks", JSONObject().put("url", url).put("events", JSONArray(events)).put("active", true)
                .put("failureCount", 0).put("disabledAt", JSONObject.NULL).put("lastDeliveredAt", JSONObject.NULL).put("lastFailedAt", JSONObject.NULL))
            ok(JSONObject().put("subscription", webhook(req.tenant, row).put("secret", secret)), status = 201)
        }
        route("PATCH", "/api/webhooks/{id}") { req ->
            if (req.json.opt("active") != true) badRequest("Only re-enabling is supported.")
            val row = store.update(req.tenant, "webhooks", req.param("id"), JSONObject().put("active", true).put("failureCount", 0)
                .put("disabledAt", JSONObject.NULL)) ?: notFound("webhook")
            ok(JSONObject().put("subscription", webhook(req.tenant, row)))
        }
        route("DELETE", "/api/webhooks/{id}") { req ->
            store.delete(req.tenant, "webhooks", req.param("id")) ?: notFound("webhook")
            ok(JSONObject().put("id", req.param("id")).put("deleted", true))
        }

        operation("webhookFailing") { args ->
            store.update(args[0], "webhooks", args[1], JSONObject().put("active", false).put("failureCount", 5)
                .put("disabledAt", now().toString()).put("lastFailedAt", now().toString()))
            null
        }
    }
}
