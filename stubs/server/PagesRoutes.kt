/*
 * Pages: the page list and detail, page commands (create, rename, settings, publish, unpublish,
 * duplicate, delete), section commands (add, update, duplicate, move, delete), the document export
 * the editor reads beside a page, and analytics. Pages live in "pages" (with their section order in
 * "order"), sections in "page_blocks". Section changes that name an expected timestamp are refused
 * with 409 when the section changed since.
 */
package ch.forwardslash.android.server

import org.json.JSONArray
import org.json.JSONObject

object PagesRoutes : Routes {
    private val HIDDEN = setOf("order", "views")

    internal fun StandInServer.page(req: Request): JSONObject =
        store.get(req.tenant, "pages", req.param("id")) ?: notFound("page")

    internal fun JSONObject.public(): JSONObject = JSONObject(toString()).also { copy -> HIDDEN.forEach(copy::remove) }

    private fun url(tenant: String, page: JSONObject): Any =
        if (page.optString("status") == "published") "https://portal.example/p/$tenant/${page.getString("slug")}" else JSONObject.NULL

    internal fun StandInServer.blocks(tenant: String, page: JSONObject): List<JSONObject> {
        val order = page.getJSONArray("order")
        return (0 until order.length()).mapNotNull { store.get(tenant, "page_blocks", order.getString(it)) }
    }

    private fun StandInServer.detail(req: Request, page: JSONObject): JSONObject {
        val role = req.user.workspaces.firstOrNull { it.id == req.tenant }?.role ?: "member"
        return JSONObject().put("page", page.public()).put("url", url(req.tenant, page)).put("role", role)
            .put("blocks", JSONArray(blocks(req.tenant, page)))
    }

    internal fun StandInServer.slug(tenant: String, title: String, except: String? = null): String {
        val base = title.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').ifEmpty { "page" }.take(80)
        var candidate = base
        var n = 2
        while (store.all(tenant, "pages") { it.optString("slug") == candidate && it.optString("id") != except }.isNotEmpty()) {
            candidate = "$base-${n++}"
        }
        return candidate
    }

    /** A section; with a rank (and no background) it is also a v2 slide row. */
    private fun StandInServer.newBlock(tenant: String, pageId: String, type: String, config: JSONObject, rank: String? = null) =
        store.create(tenant, "page_blocks", JSONObject().put("pageId", pageId).put("type", type).put("config", config)
            .also { if (rank != null) it.put("rank", rank).put("background", JSONObject.NULL) })

    private fun StandInServer.newPage(tenant: String, title: String, slug: String, source: JSONObject? = null): JSONObject {
        val page = store.create(tenant, "pages", JSONObject().put("organizationId", tenant).put("title", title).put("slug", slug)
            .put("status", "draft").put("customDomain", JSONObject.NULL).put("views", 0)
            .put("theme", source?.optJSONObject("theme") ?: JSONObject().put("themeId", "clean").put("analytics", true))
            .put("", source?.optJSONObject("") ?: JSONObject())
            .put("formEmail", source?.opt("formEmail") ?: JSONObject.NULL).put("headCode", JSONObject.NULL).put("bodyCode", JSONObject.NULL)
            .put("order", JSONArray()))
        return page
    }

    internal fun StandInServer.setOrder(tenant: String, page: JSONObject, order: List<String>): JSONObject =
        store.update(tenant, "pages", page.getString("id"), JSONObject().put("order", JSONArray(order)))!!

    private fun merge(target: JSONObject, patch: JSONObject) {
        patch.keys().forEach { key ->
            val value = patch.get(key)
            val current = target.optJSONObject(key)
            if (value is JSONObject && current != null) merge(current, value)
            else target.put(key, if (value == "" && key in setOf("formEmail", "headCode", "bodyCode")) JSONObject.NULL else value)
        }
    }

    internal fun StandInServer.block(req: Request, page: JSONObject): JSONObject {
        val block = store.get(req.tenant, "page_blocks", req.param("blockId")) ?: notFound("section")
        if (block.getString("pageId") != page.getString("id")) notFound("section")
        return block
    }

    private fun StandInServer.submission(req: Request): JSONObject {
        val row = store.get(req.tenant, "page_submissions", req.param("submissionId")) ?: notFound("submission")
        if (row.getString("pageId") != page(req).getString("id")) notFound("submission")
        return row
    }

    internal fun expect(block: JSONObject, expected: String?) {
        if (expected == null || expected != block.getString("updatedAt")) {
            throw ApiError(409, "STALE_SECTION", "This section changed. Refresh and review it again.")
        }
    }

    /** A contact section's config keys as the forms API names them. */
    private val FORM_KEYS = mapOf("submitLabel" to "submit_label", "successMessage" to "success_message", "createContact" to "create_contact",
        "notificationEnabled" to "notification_enabled", "notificationRecipients" to "notification_recipients",
        "redirectUrl" to "redirect_url", "listId" to "list_id", "agentId" to "agent_id")

    private fun StandInServer.formDetail(tenant: String, form: JSONObject): JSONObject {
        val page = store.get(tenant, "pages", form.getString("pageId")) ?: notFound("form")
        val block = store.get(tenant, "page_blocks", form.getString("id")) ?: notFound("form")
        val config = JSONObject(block.getJSONObject("config").toString())
        FORM_KEYS.forEach { (old, new) -> config.put(new, config.remove(old)) }
        return JSONObject().put("form", JSONObject().put("id", form.getString("id")).put("page_id", page.getString("id"))
            .put("title", page.getString("title")).put("page_status", page.getString("status")).put("public_url", url(tenant, page))
            .put("updated_at", block.getString("updatedAt")).put("config", config).put("problems", JSONArray()))
            .put("options", JSONObject().put("mail_configured", false).put("lists", JSONArray()).put("agents", JSONArray()))
    }

    /**
     * A draft page with a hero and a contact section whose id is the new Form's; the Form is kept in
     * "native_forms" (read with its config in the forms API's snake_case keys).
     */
    private fun StandInServer.formPage(tenant: String, userId: String, title: String): JSONObject {
        val page = newPage(tenant, title, slug(tenant, title), JSONObject().put("theme", JSONObject()))
        store.update(tenant, "pages", page.getString("id"), JSONObject().put("createdBy", userId)
            .put("campaignId", JSONObject.NULL).put("publishedAt", JSONObject.NULL).put("seo", JSONObject()))
        val hero = JSONObject().put("bg", "theme").put("asset", JSONObject.NULL)
            .put("plane", JSONObject().put("from", "#0a0a0a").put("to", "#262626").put("angle", 135))
            .put("headline", title).put("sub", "").put("align", "center").put("ctas", JSONArray())
        val field = { key: String, label: String, type: String, required: Boolean, mapsTo: String ->
            JSONObject().put("key", key).put("label", label).put("type", type).put("required", required).put("mapsTo", mapsTo)
        }
        val contact = JSONObject().put("heading", "Get in touch").put("body", "")
            .put("fields", JSONArray().put(field("name", "Name", "text", true, "contact.name"))
                .put(field("email", "Email", "email", true, "contact.email")).put(field("message", "Message", "textarea", false, "none")))
            .put("destinationEmail", "").put("submitLabel", "Send").put("successMessage", "Thank you. We will be in touch.")
            .put("createContact", true).put("enabled", true).put("deletedAt", JSONObject.NULL)
            .put("notificationEnabled", false).put("notificationRecipients", JSONArray())
            .put("redirectUrl", JSONObject.NULL).put("listId", JSONObject.NULL).put("agentId", JSONObject.NULL)
        val ids = listOf("hero" to hero, "contact" to contact).mapIndexed { i, (type, config) ->
            newBlock(tenant, page.getString("id"), type, config, rank = "${i + 1}").getString("id")
        }
        setOrder(tenant, page, ids)
        return store.create(tenant, "native_forms", JSONObject().put("id", ids[1]).put("pageId", page.getString("id")))
    }

    override fun install(server: StandInServer) = with(server) {
        // op("page", workspaceId, title): a draft page with its hero, as a create leaves it; answers its id.
        operation("page") { (tenant, title) ->
            val page = newPage(tenant, title, slug(tenant, title))
            setOrder(tenant, page, listOf(newBlock(tenant, page.getString("id"), "hero", JSONObject().put("headline", title)).getString("id")))
            page.getString("id")
        }
        // op("formPage", workspaceId, userId, title): a page with a Form, as POST /api/forms leaves it; answers the page id.
        operation("formPage") { (tenant, userId, title) -> formPage(tenant, userId, title).getString("pageId") }
        // op("pageTitle", workspaceId, pageId, title): another session renames the page.
        operation("pageTitle") { (tenant, id, title) ->
            store.update(tenant, "pages", id, JSONObject().put("title", title))?.getString("updatedAt")
        }
        route("GET", "/api/pages") { req ->
            val pages = store.all(req.tenant, "pages").map { page ->
                page.public().put("url", url(req.tenant, page)).put("views", page.optInt("views"))
            }
            ok(JSONObject().put("pages", JSONArray(pages)).put("handle", req.tenant).put("namespaceUnavailable", false))
        }
        route("POST", "/api/pages") { req ->
            val title = req.json.optString("title").trim()
            if (title.isEmpty() || title.length > 300) badRequest("Enter a page title.")
            val page = newPage(req.tenant, title, slug(req.tenant, title))
            val hero = newBlock(req.tenant, page.getString("id"), "hero", JSONObject().put("headline", title).put("sub", ""))
            setOrder(req.tenant, page, listOf(hero.getString("id")))
            ok(JSONObject().put("id", page.getString("id")).put("status", "draft").put("slug", page.getString("slug"))
                .put("url", JSONObject.NULL).put("handle", req.tenant))
        }
        route("GET", "/api/pages/{id}") { req -> ok(detail(req, page(req))) }
        route("GET", "/api/pages/{id}/document") { req ->
            val page = page(req)
            val slides = blocks(req.tenant, page).mapIndexed { index, block ->
                JSONObject().put("key", "s${index + 1}").put("type", block.getString("type")).put("config", block.getJSONObject("config"))
            }
            val document = JSONObject().put("schema", "forwardslash.page").put("version", 1)
                .put("page", JSONObject().put("title", page.getString("title")).put("slug", page.getString("slug")).put("slides", JSONArray(slides)))
            ok(JSONObject().put("document", document).put("json", document.toString()))
        }
        route("PATCH", "/api/pages/{id}") { req ->
            val page = page(req)
            val patch = JSONObject()
            req.json.optString("title").trim().takeIf { it.isNotEmpty() }?.let { patch.put("title", it) }
            req.json.optString("slug").trim().takeIf { it.isNotEmpty() }?.let {
                if (slug(req.tenant, it, page.getString("id")) != it) throw ApiError(409, "SLUG_TAKEN", "Another page uses this address.")
                patch.put("slug", it)
            }
            if (patch.length() == 0) badRequest("Change the title or address.")
            ok(JSONObject().put("page", store.update(req.tenant, "pages", page.getString("id"), patch)!!.public()))
        }
        route("PATCH", "/api/pages/{id}/settings") { req ->
            val page = page(req)
            merge(page, req.json)
            val fields = JSONObject()
            listOf("theme", "", "formEmail", "headCode", "bodyCode").forEach { fields.put(it, page.get(it)) }
            ok(JSONObject().put("page", store.update(req.tenant, "pages", page.getString("id"), fields)!!.public()))
        }
        for (action in listOf("publish", "unpublish")) {
            route("POST", "/api/pages/{id}/$action") { req ->
                val page = page(req)
                val status = if (action == "publish") "published" else "draft"
                ok(JSONObject().put("page", store.update(req.tenant, "pages", page.getString("id"), JSONObject().put("status", status))!!.public()))
            }
        }
        route("POST", "/api/pages/{id}/duplicate") { req ->
            val source = page(req)
            val title = "${source.getString("title")} (copy)"
            val copy = newPage(req.tenant, title, slug(req.tenant, title), source)
            val ids = blocks(req.tenant, source).map { newBlock(req.tenant, copy.getString("id"), it.getString("type"), it.getJSONObject("config")).getString("id") }
            setOrder(req.tenant, copy, ids)
            ok(JSONObject().put("id", copy.getString("id")))
        }
        route("DELETE", "/api/pages/{id}") { req ->
            val page = page(req)
            if (page.optString("status") == "published" && !page.isNull("customDomain")) {
                throw ApiError(409, "CUSTOM_DOMAIN_ATTACHED", "Unpublish this page before deleting it.")
            }
            blocks(req.tenant, page).forEach { store.delete(req.tenant, "page_blocks", it.getString("id")) }
            store.delete(req.tenant, "pages", page.getString("id"))
            ok(JSONObject().put("deleted", page.getString("id")))
        }
        route("POST", "/api/pages/{id}/blocks") { req ->
            val page = page(req)
            if (req.json.has("kind")) return@route PageWorkspaceRoutes.createSlide(this, req, page)
            val type = req.json.optString("type")
            if (type.isEmpty() || type == "hero") badRequest("Choose a section type.")
            val block = newBlock(req.tenant, page.getString("id"), type, JSONObject().put("headline", "").put("body", ""))
            val order = blocks(req.tenant, page).map { it.getString("id") }.toMutableList()
            val after = req.json.optString("afterBlockId").takeIf { it.isNotEmpty() }
            order.add(if (after == null) order.size else order.indexOf(after) + 1, block.getString("id"))
            setOrder(req.tenant, page, order)
            ok(JSONObject().put("block", block))
        }
        route("PATCH", "/api/pages/{id}/blocks/{blockId}") { req ->
            val block = block(req, page(req))
            if (block.getJSONObject("config").has("v")) return@route PageWorkspaceRoutes.editSlide(this, req, page(req), block)
            expect(block, req.json.optString("expectedUpdatedAt").ifEmpty { null })
            val config = block.getJSONObject("config")
            req.json.getJSONObject("config").let { patch -> patch.keys().forEach { config.put(it, patch.get(it)) } }
            ok(JSONObject().put("block", store.update(req.tenant, "page_blocks", block.getString("id"), JSONObject().put("config", config))))
        }
        route("POST", "/api/pages/{id}/blocks/{blockId}/duplicate") { req ->
            val page = page(req)
            val block = block(req, page)
            val copy = newBlock(req.tenant, page.getString("id"), block.getString("type"), block.getJSONObject("config"))
            val order = blocks(req.tenant, page).map { it.getString("id") }.toMutableList()
            order.add(order.indexOf(block.getString("id")) + 1, copy.getString("id"))
            setOrder(req.tenant, page, order)
            ok(JSONObject().put("block", copy))
        }
        route("POST", "/api/pages/{id}/blocks/{blockId}/move") { req ->
            val page = page(req)
            val block = block(req, page)
            expect(block, req.json.optString("expectedUpdatedAt").ifEmpty { null })
            val order = blocks(req.tenant, page).map { it.getString("id") }.toMutableList()
            order.remove(block.getString("id"))
            val after = if (req.json.isNull("afterBlockId")) null else req.json.getString("afterBlockId")
            order.add(if (after == null) 1 else order.indexOf(after) + 1, block.getString("id"))
            setOrder(req.tenant, page, order)
            ok(JSONObject().put("block", store.update(req.tenant, "page_blocks", block.getString("id"), JSONObject())))
        }
        route("DELETE", "/api/pages/{id}/blocks/{blockId}") { req ->
            val page = page(req)
            val block = block(req, page)
            expect(block, req.header("If-Unmodified-Since"))
            store.delete(req.tenant, "page_blocks", block.getString("id"))
            setOrder(req.tenant, page, blocks(req.tenant, page).map { it.getString("id") })
            ok(JSONObject().put("deleted", block.getString("id")))
        }
        route("POST", "/api/forms") { req ->
            val title = req.json.optString("title").trim()
            if (title.isEmpty() || title.length > 300) badRequest("Enter a title.")
            val form = formPage(req.tenant, req.session!!.userId, title)
            ok(JSONObject().put("id", form.getString("id")).put("page_id", form.getString("pageId")).put("state", "draft"), 201)
        }
        // A Form made by POST /api/forms, read from its page's contact section; other forms as the modules list keeps them.
        route("GET", "/api/forms/{id}") { req ->
            val form = store.get(req.tenant, "native_forms", req.param("id"))
                ?: return@route ok(JSONObject().put("form", store.get(req.tenant, "forms", req.param("id")) ?: notFound("form")))
            ok(formDetail(req.tenant, form))
        }
        // Changes a native Form's settings (snake_case keys, "title" for its page, "action" enable/disable).
        route("PATCH", "/api/forms/{id}") { req ->
            val form = store.get(req.tenant, "native_forms", req.param("id")) ?: notFound("form")
            val block = store.get(req.tenant, "page_blocks", form.getString("id")) ?: notFound("form")
            val config = block.getJSONObject("config")
            val camel = FORM_KEYS.entries.associate { (old, new) -> new to old }
            req.json.keys().forEach { key ->
                when (key) {
                    "title" -> store.update(req.tenant, "pages", form.getString("pageId"), JSONObject().put("title", req.json.getString(key)))
                    "action" -> config.put("enabled", req.json.get(key) == "enable")
                    else -> config.put(camel[key] ?: key, req.json.get(key))
                }
            }
            store.update(req.tenant, "page_blocks", block.getString("id"), JSONObject().put("config", config))
            ok(formDetail(req.tenant, form))
        }
        // op("pageSubmission", workspaceId, pageId, deliveryState): a contact submission of the page; answers its id.
        operation("pageSubmission") { (tenant, pageId, state) ->
            store.create(tenant, "page_submissions", JSONObject().put("pageId", pageId).put("blockId", JSONObject.NULL).put("kind", "contact")
                .put("submittedAt", java.time.Instant.now().toString()).put("values", JSONObject().put("email", "ada@example.com"))
                .put("contactId", JSONObject.NULL).put("recipient", JSONObject.NULL)
                .put("delivery", JSONObject().put("state", state).put("attempts", 1).put("maxAttempts", 5)
                    .put("lastError", JSONObject.NULL).put("runAt", JSONObject.NULL))).getString("id")
        }
        route("GET", "/api/pages/{id}/submissions") { req ->
            val page = page(req)
            val rows = store.all(req.tenant, "page_submissions") { it.getString("pageId") == page.getString("id") }
                .map { JSONObject(it.toString()).apply { remove("createdAt"); remove("updatedAt") } }
            ok(JSONObject().put("submissions", JSONArray(rows.take(50))).put("nextCursor", JSONObject.NULL).put("total", rows.size))
        }
        // Retry requeues a submission's delivery; delete removes it.
        route("POST", "/api/pages/{id}/submissions/{submissionId}") { req ->
            val row = submission(req)
            val delivery = row.getJSONObject("delivery").put("state", "queued").put("runAt", java.time.Instant.now().toString())
            store.update(req.tenant, "page_submissions", row.getString("id"), JSONObject().put("delivery", delivery))
            ok(JSONObject().put("requeued", true))
        }
        route("DELETE", "/api/pages/{id}/submissions/{submissionId}") { req ->
            val row = submission(req)
            store.delete(req.tenant, "page_submissions", row.getString("id"))
            ok(JSONObject().put("deleted", row.getString("id")))
        }
        route("GET", "/api/pages/{id}/analytics") { req ->
            val page = page(req)
            // Visits are recorded in "page_views" (PageToolsRoutes' op pageView): {pageId, day, referer, visitor, durationMs}.
            val visits = store.all(req.tenant, "page_views") { it.getString("pageId") == page.getString("id") }
            fun counts(key: String, name: String) = JSONArray(visits.groupingBy { it.getString(key) }.eachCount().toSortedMap()
                .map { (value, n) -> JSONObject().put(name, value).put("views", n) })
            ok(JSONObject().put("views", visits.size).put("uniques", visits.map { it.getString("visitor") }.distinct().size)
                .put("avgDuration", if (visits.isEmpty()) 0 else visits.sumOf { it.getInt("durationMs") } / visits.size)
                .put("submissions", store.count(req.tenant, "page_submissions") { it.getString("pageId") == page.getString("id") })
                .put("byDay", counts("day", "date")).put("topReferers", counts("referer", "referer")))
        }
    }
}
