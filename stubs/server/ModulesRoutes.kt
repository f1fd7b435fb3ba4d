/*
 * Stand-in routes for the generic module lists and details (ModuleScreen, ModuleRecordDetailScreen):
 * campaigns (list, create, read, metadata update), projects' list and read (kind "task_projects";
 * create and archive are in BoardsRoutes), forms and their submissions (kind "form_submissions", by
 * formId; the app's legacy form writes never reach the server), agents, automations, integrations, reports;
 * a campaign's emails (kind "campaign_emails", by campaignId): the draft ones go through the preflight
 * (address outcome and verdict) and the approval, which queues them; queued ones are its recipients.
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

    private val ROLE_ADDRESSES = setOf("info", "admin", "sales", "support", "noreply", "no-reply")
    private val REASONS = mapOf("valid" to "", "invalid" to "The address is not a valid email address.",
        "suspicious" to "Role address: nobody in particular reads it.", "temporarily_unknown" to "")

    /** A campaign's draft emails (its recipients until it is queued), oldest first. */
    private fun StandInServer.drafts(tenant: String, campaignId: String) =
        store.all(tenant, "campaign_emails") { it.optString("campaignId") == campaignId && it.optString("status") == "draft" }.reversed()

    private fun outcome(email: String): String = when {
        !Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$").matches(email) -> "invalid"
        email.substringBefore('@').lowercase() in ROLE_ADDRESSES -> "suspicious"
        else -> "valid"
    }

    /** blocked with any invalid address or nothing to send; review with suspicious ones; else ready. */
    private fun verdict(outcomes: List<String>) = when {
        outcomes.isEmpty() || "invalid" in outcomes -> "blocked"
        "suspicious" in outcomes -> "review"
        else -> "ready"
    }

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

        route("GET", "/api/campaigns/{id}/preflight") { req ->
            val campaign = store.get(req.tenant, "campaigns", req.param("id")) ?: notFound("campaign")
            val offset = req.query("offset")?.toIntOrNull()?.takeIf { it >= 0 } ?: badRequest("The offset is not valid.")
            val limit = req.query("limit")?.toIntOrNull()?.takeIf { it in 1..500 } ?: badRequest("The limit is not valid.")
            val all = drafts(req.tenant, campaign.getString("id")).map { it to outcome(it.optString("email")) }
            val page = all.drop(offset).take(limit)
            ok(JSONObject().put("items", JSONArray(page.map { (email, outcome) ->
                JSONObject().put("emailId", email.getString("id")).put("email", email.optString("email"))
                    .put("outcome", outcome).put("reason", REASONS.getValue(outcome))
            })).put("total", all.size).put("remaining", (all.size - offset - page.size).coerceAtLeast(0))
                .put("complete", offset + page.size >= all.size).put("verdict", verdict(all.map { it.second })))
        }
        route("POST", "/api/campaigns/{id}/approve") { req ->
            val campaign = store.get(req.tenant, "campaigns", req.param("id")) ?: notFound("campaign")
            val reviewed = req.json.optJSONArray("reviewedSuspiciousEmailIds")?.let { ids -> (0 until ids.length()).map { ids.optString(it) } }.orEmpty().toSet()
            val emails = drafts(req.tenant, campaign.getString("id"))
            val outcomes = emails.map { outcome(it.optString("email")) }
            if (verdict(outcomes) == "blocked") throw ApiError(409, "PREFLIGHT_BLOCKED", "Resolve the blocked recipients and run the preflight again.")
            if (emails.zip(outcomes).any { (email, outcome) -> outcome == "suspicious" && email.getString("id") !in reviewed }) {
                throw ApiError(409, "REVIEW_REQUIRED", "Review every suspicious address before queueing.")
            }
            val now = now().toString()
            emails.forEach { store.update(req.tenant, "campaign_emails", it.getString("id"), JSONObject().put("status", "queued").put("queuedAt", now)) }
            ok(JSONObject().put("campaign", store.update(req.tenant, "campaigns", campaign.getString("id"),
                JSONObject().put("status", "queued").put("queuedAt", now))))
        }
        route("GET", "/api/campaigns/{id}/recipients") { req ->
            val campaign = store.get(req.tenant, "campaigns", req.param("id")) ?: notFound("campaign")
            val page = store.page(req, "campaign_emails") { it.optString("campaignId") == campaign.getString("id") && it.optString("status") != "draft" }
            ok(JSONObject().put("recipients", JSONArray(page.items.map { email ->
                JSONObject().put("id", email.getString("id")).put("email", email.optString("email")).put("status", email.optString("status"))
                    .put("opens", email.optInt("opens")).put("clicks", email.optInt("clicks"))
                    .put("pageViewed", false).put("pageViewCount", 0).put("pageConverted", false).put("pageConversionCount", 0)
            })).put("pageTitle", JSONObject.NULL).put("nextCursor", page.nextCursor ?: JSONObject.NULL))
        }

        operation("moduleRecord") { a -> store.create(a[0], a[1], JSONObject(a[2])).getString("id") }
    }
}
