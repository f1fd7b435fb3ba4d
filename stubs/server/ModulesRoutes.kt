/*
 * Stand-in routes for the generic module lists and details (ModuleScreen, ModuleRecordDetailScreen):
 * campaigns (list, create, read, metadata update), projects' list and read (kind "task_projects";
 * create and archive are in BoardsRoutes), forms and their submissions (kind "form_submissions", by
 * formId; the app's legacy form writes never reach the server), agents, automations, integrations, reports,
 * lists (the boards; targets are in ReportsRoutes);
 * a campaign's emails (kind "campaign_emails", by campaignId): the draft ones go through the preflight
 * (address outcome and verdict) and the approval, which queues them; queued ones are its recipients.
 * The builder (kind "campaign_builders", made at the first read) is saved by version; its recipient dry
 * run resolves contacts, and the draft generation makes one draft email per resolved contact.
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

    private fun emailOf(contact: JSONObject): String? = contact.optJSONArray("emails")?.let { emails ->
        (0 until emails.length()).map { emails.getJSONObject(it) }.sortedByDescending { it.optBoolean("isPrimary") }
            .firstNotNullOfOrNull { it.optString("email").takeIf(String::isNotBlank) }
    } ?: contact.optString("email").takeIf(String::isNotBlank)

    /** A campaign's builder (kind "campaign_builders", same id), made at its first read. */
    private fun StandInServer.builder(req: Request): JSONObject {
        val campaign = store.get(req.tenant, "campaigns", req.param("id")) ?: notFound("campaign")
        val id = campaign.getString("id")
        store.get(req.tenant, "campaign_builders", id)?.let { return it.getJSONObject("builder") }
        val steps = listOf("landing_page", "form", "email", "calling_list", "call_script", "follow_up").mapIndexed { i, kind ->
            JSONObject().put("id", kind).put("kind", kind).put("condition", if (i == 0) "always" else "manual_review").put("waitDays", 0).put("enabled", true)
        }
        val draft = JSONObject().put("version", 1).put("step", 1).put("recipientMode", "contacts").put("recipientInput", "")
            .put("subject", "").put("body", "").put("updatedAt", JSONObject.NULL).put("generation", JSONObject.NULL)
            .put("orchestration", JSONObject().put("schemaVersion", 1).put("ownerId", JSONObject.NULL)
                .put("teamMemberIds", JSONArray()).put("steps", JSONArray(steps)).put("linkedSequence", JSONObject.NULL))
            .put("audiencePolicy", JSONObject().put("version", 0)
                .put("recentContact", JSONObject().put("enabled", false).put("amount", 3).put("unit", "months"))
                .put("excludedListIds", JSONArray()).put("excludedContactIds", JSONArray()).put("excludedCompanyIds", JSONArray())
                .put("suggestionDecisions", JSONObject()).put("updatedAt", JSONObject.NULL).put("updatedBy", JSONObject.NULL))
            .put("canvas", JSONObject.NULL)
        val builder = JSONObject().put("campaignId", id).put("name", campaign.optString("name")).put("sender", "avery")
            .put("draft", draft).put("canvas", JSONObject.NULL).put("canvasIssues", JSONArray()).put("graphFingerprint", JSONObject.NULL)
            .put("capabilities", JSONObject().put("campaignCanvasV1", false).put("test", false).put("activate", false)
                .put("draftNodeKinds", JSONArray()).put("message", JSONObject().put("sms", false).put("linkedInManual", false))
                .put("call", JSONObject().put("human", false).put("dialler", false).put("aiAgent", false)))
            .put("resources", JSONArray()).put("conversionPreview", JSONObject.NULL).put("workflowDefinitionId", JSONObject.NULL)
        store.create(req.tenant, "campaign_builders", JSONObject().put("id", id).put("builder", builder))
        return builder
    }

    override fun install(server: StandInServer) = with(server) {
        readable.forEach { (segment, kindAndKey) ->
            val (kind, key) = kindAndKey
            // Archived projects stay in the list, marked archived.
            // The page editor's recipient panel reads the campaigns under "campaigns".
            route("GET", "/api/$segment") { req -> ok(store.page(req, kind).json().also { if (segment == "campaigns") it.put("campaigns", it.getJSONArray("items")) }) }
            // GET /api/forms/{id} is in PagesRoutes (it also reads Forms made with their page).
            if (segment != "forms") route("GET", "/api/$segment/{id}") { req ->
                ok(JSONObject().put(key, store.get(req.tenant, kind, req.param("id")) ?: notFound(key)))
            }
        }
        route("GET", "/api/forms/{id}/submissions") { req ->
            val form = store.get(req.tenant, "forms", req.param("id")) ?: store.get(req.tenant, "native_forms", req.param("id")) ?: notFound("form")
            ok(JSONObject().put("submissions", JSONArray(store.all(req.tenant, "form_submissions") { it.optString("formId") == form.getString("id") })))
        }
        // The rule dialog reads the same page under "automations".
        route("GET", "/api/automations") { req -> ok(store.page(req, "automations").json().let { it.put("automations", it.getJSONArray("items")) }) }
        route("GET", "/api/settings/integrations") { req -> ok(store.page(req, "integrations").json()) }
        route("GET", "/api/reports") { req -> ok(store.page(req, "reports").json()) }
        // Lists are the boards (BoardsRoutes keeps them and reads one); archived ones leave the list.
        route("GET", "/api/lists") { req -> ok(store.page(req, "boards") { it.isNull("archivedAt") }.json()) }

        route("POST", "/api/campaigns") { req ->
            val name = req.json.optString("name").trim()
            if (name.length !in 1..300) badRequest("Campaign name must contain 1 to 300 characters.")
            ok(JSONObject().put("campaign", store.create(req.tenant, "campaigns", JSONObject().put("tenantId", req.tenant)
                .put("name", name).put("status", "draft").put("version", 1).put("senderDefault", JSONObject.NULL)
                .put("listId", JSONObject.NULL).put("workflowDefinitionId", JSONObject.NULL).put("archivedAt", JSONObject.NULL))))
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

        route("GET", "/api/campaigns/{id}/builder") { req -> ok(builder(req)) }
        route("PATCH", "/api/campaigns/{id}/builder") { req ->
            val current = builder(req)
            val body = req.json
            if (body.optLong("expectedVersion", -1) != current.getJSONObject("draft").getLong("version")) {
                throw ApiError(409, "VERSION_CONFLICT", "The campaign builder changed. Read it again before saving.")
            }
            val name = body.optString("name").trim().ifEmpty { badRequest("Enter a campaign name.") }
            val draft = current.getJSONObject("draft")
            val sent = body.optJSONObject("draft") ?: badRequest("The draft is missing.")
            for (key in listOf("step", "recipientMode", "recipientInput", "subject", "body", "orchestration", "audiencePolicy", "canvas")) {
                if (sent.has(key)) draft.put(key, sent.get(key))
            }
            draft.put("version", draft.getLong("version") + 1).put("updatedAt", now().toString())
            current.put("name", name).put("sender", body.optString("sender", current.getString("sender")))
                .put("draft", draft).put("canvas", draft.get("canvas"))
            store.update(req.tenant, "campaign_builders", current.getString("campaignId"), JSONObject().put("builder", current))
            store.update(req.tenant, "campaigns", current.getString("campaignId"), JSONObject().put("name", name))
            ok(current)
        }
        // Dry run: the builder's selectors (contact ids or email addresses in recipientInput), or
        // explicit contactIds, resolved to contacts with an email that have no email in this campaign yet.
        route("POST", "/api/campaigns/{id}/recipients") { req ->
            val campaign = store.get(req.tenant, "campaigns", req.param("id")) ?: notFound("campaign")
            val body = req.json
            val contacts = store.all(req.tenant, "contacts") { it.isNull("archivedAt") }
            val wanted = body.optJSONArray("contactIds")?.let { ids -> (0 until ids.length()).map { ids.optString(it) } }
                ?: body.optString("recipientInput").split(Regex("[,\\s]+")).filter { it.isNotBlank() }
            val byEmail = body.optString("recipientMode") == "emails" && !body.has("contactIds")
            val candidates = wanted.distinct().mapNotNull { key -> contacts.firstOrNull { c -> if (byEmail) emailOf(c).equals(key, true) else c.getString("id") == key } }
            val excluded = body.optJSONObject("audiencePolicy")?.optJSONArray("excludedContactIds")
                ?.let { ids -> (0 until ids.length()).map { ids.optString(it) }.toSet() }.orEmpty()
            val already = store.all(req.tenant, "campaign_emails") { it.optString("campaignId") == campaign.getString("id") }.map { it.optString("contactId") }.toSet()
            val noEmail = candidates.filter { emailOf(it) == null }
            val recipients = candidates.filter { emailOf(it) != null && it.getString("id") !in excluded && it.getString("id") !in already }
            ok(JSONObject().put("dryRun", true).put("count", recipients.size).put("counts", JSONObject()
                .put("candidates", candidates.size).put("recipients", recipients.size).put("noEmail", noEmail.size)
                .put("excluded", candidates.size - noEmail.size - recipients.size))
                .put("recipients", JSONArray(recipients.map { it.getString("id") })))
        }
        // Generation: one draft email per listed contact, from the reviewed content.
        route("POST", "/api/campaigns/{id}/drafts") { req ->
            val campaign = store.get(req.tenant, "campaigns", req.param("id")) ?: notFound("campaign")
            val body = req.json
            val version = builder(req).getJSONObject("draft").getLong("version")
            if (body.optLong("sourceVersion", -1) != version) throw ApiError(409, "VERSION_CONFLICT", "The campaign builder changed. Preview again.")
            val content = body.optJSONObject("content")?.optJSONObject("") ?: JSONObject()
            val ids = body.optJSONArray("contactIds") ?: badRequest("Choose the recipients.")
            val created = (0 until ids.length()).mapNotNull { i ->
                val contact = store.get(req.tenant, "contacts", ids.optString(i)) ?: return@mapNotNull null
                store.create(req.tenant, "campaign_emails", JSONObject().put("campaignId", campaign.getString("id"))
                    .put("contactId", contact.getString("id")).put("email", emailOf(contact) ?: return@mapNotNull null)
                    .put("subject", content.optString("subject")).put("body", content.optString("body"))
                    .put("sender", body.optString("sender")).put("status", "draft"))
            }
            ok(JSONObject().put("created", created.size))
        }
        route("GET", "/api/campaigns/{id}/emails") { req ->
            val campaign = store.get(req.tenant, "campaigns", req.param("id")) ?: notFound("campaign")
            val status = req.query("status")
            ok(JSONObject().put("emails", JSONArray(store.all(req.tenant, "campaign_emails") {
                it.optString("campaignId") == campaign.getString("id") && (status == null || it.optString("status") == status)
            })))
        }
        // Builder choices; served here only if no other area serves them.
        onReset {
            runCatching { route("GET", "/api/workflows") { ok(JSONObject().put("workflows", JSONArray())) } }
        }

        operation("moduleRecord") { a -> store.create(a[0], a[1], JSONObject(a[2])).getString("id") }
    }
}
