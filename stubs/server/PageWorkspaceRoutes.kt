/*
 * The page workspace's writes on v2 slide sections: section edits (slots, layout, flags and kind
 * conversion; PagesRoutes hands a PATCH on a v2 row here), section creation (PagesRoutes hands a
 * POST with a kind here), the theme, and the portable page document (validate, import, replace).
 * Pages and sections live in PagesRoutes' "pages" and "page_blocks". A v2 section row has a rank
 * and a background; a page written by this file carries the whole page row the editor checks.
 * The catalogs both sides share (a new section's defaults, the theme looks) are read from the
 * app's data package, as the server and the app ship the same tables.
 */
package ch.forwardslash.android.server

import ch.forwardslash.android.data.NativePageSlideRow
import ch.forwardslash.android.data.nativePageSlideCreationDefault
import ch.forwardslash.android.data.nativePageThemeApply
import ch.forwardslash.android.data.nativePageThemeRowChange
import java.math.BigDecimal
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

object PageWorkspaceRoutes : Routes {
    private val SLOTS = listOf("eyebrow", "heading", "text", "cta", "secondaryCta", "media", "items")
    private val STORAGE = mapOf("hero" to "hero", "text" to "text", "logos" to "logostrip", "testimonial" to "testimonials",
        "video" to "video", "photo" to "media", "signup" to "contact", "email" to "contact", "contact" to "contact",
        "book" to "calendar", "event" to "event", "closing" to "footer", "custom" to "blocks", "code" to "custom")
    /** Workspaces whose next section or theme write fails as if the server were unavailable. */
    private val outage = mutableSetOf<String>()

    private fun down(tenant: String) {
        if (outage.remove(tenant)) throw ApiError(503, "UNAVAILABLE", "The page service is unavailable. Try again.", 1)
    }

    private fun StandInServer.slidePage(tenant: String, userId: String, title: String, slug: String, source: JSONObject): JSONObject =
        store.create(tenant, "pages", JSONObject().put("organizationId", tenant).put("slug", slug).put("title", title)
            .put("status", "draft").put("theme", source.optJSONObject("theme") ?: JSONObject().put("themeId", "mono"))
            .put("headCode", JSONObject.NULL).put("bodyCode", JSONObject.NULL).put("seo", source.optJSONObject("seo") ?: JSONObject())
            .put("customDomain", JSONObject.NULL).put("formEmail", source.opt("formEmail") ?: JSONObject.NULL)
            .put("campaignId", JSONObject.NULL).put("publishedAt", JSONObject.NULL).put("createdBy", userId).put("updatedBy", userId)
            .put("views", 0).put("order", JSONArray()))

    private fun StandInServer.slideRow(tenant: String, pageId: String, type: String, config: JSONObject, rank: String, background: Any? = null) =
        store.create(tenant, "page_blocks", JSONObject().put("pageId", pageId).put("type", type).put("rank", rank)
            .put("config", config).put("background", background ?: JSONObject.NULL))

    /** The page's sections as the document's slides, in order, ranked 1, 2, ... */
    private fun StandInServer.writeSlides(tenant: String, page: JSONObject, slides: JSONArray) {
        PagesRoutes.run { blocks(tenant, page) }.forEach { store.delete(tenant, "page_blocks", it.getString("id")) }
        val ids = (0 until slides.length()).map { i ->
            val slide = slides.getJSONObject(i)
            slideRow(tenant, page.getString("id"), slide.getString("type"), slide.getJSONObject("config"), "${i + 1}", slide.opt("background")).getString("id")
        }
        PagesRoutes.run { setOrder(tenant, page, ids) }
    }

    /** Rewrites a row with the given fields and updatedAt (a theme change stamps its page and rows alike). */
    private fun StandInServer.stamp(tenant: String, kind: String, row: JSONObject, at: String): JSONObject {
        store.delete(tenant, kind, row.getString("id"))
        return store.create(tenant, kind, JSONObject(row.toString()).put("updatedAt", at))
    }

    private fun supports(kind: String, config: JSONObject, action: Any?): Boolean = when (action) {
        "form" -> kind in setOf("signup", "email", "contact") ||
            kind == "custom" && config.optJSONArray("blocks")?.let { b -> (0 until b.length()).any { b.getJSONObject(it).opt("type") == "form" } } == true
        "book" -> kind in setOf("book", "event")
        else -> true
    }

    /** Other sections' form/book buttons aimed at a section that can no longer serve them go to that section instead. */
    private fun StandInServer.repoint(tenant: String, page: JSONObject, target: JSONObject): List<JSONObject> {
        val config = target.getJSONObject("config")
        val kind = config.optString("kind")
        return PagesRoutes.run { blocks(tenant, page) }.filter { it.getString("id") != target.getString("id") }.mapNotNull { row ->
            val other = row.getJSONObject("config")
            val v2 = (other.opt("v") as? Number)?.let { BigDecimal(it.toString()).compareTo(BigDecimal(2)) == 0 } == true
            var changed = false
            fun fix(button: Any?) {
                val to = (button as? JSONObject)?.optJSONObject("target") ?: return
                if (to.opt("value") == target.getString("id") && !supports(kind, config, to.opt("kind"))) {
                    button.put("target", JSONObject().put("kind", if (v2) "slide" else "scroll").put("value", target.getString("id")))
                    changed = true
                }
            }
            if (v2) {
                other.optJSONObject("slots")?.let { fix(it.opt("cta")); fix(it.opt("secondaryCta")) }
                other.optJSONArray("blocks")?.let { b -> (0 until b.length()).map(b::getJSONObject).filter { it.opt("type") == "button" }.forEach { fix(it.opt("cta")) } }
            } else {
                fix(other.opt("cta"))
                other.optJSONArray("ctas")?.let { c -> (0 until c.length()).forEach { fix(c.opt(it)) } }
            }
            if (changed) store.update(tenant, "page_blocks", row.getString("id"), JSONObject().put("config", other)) else null
        }
    }

    /** PATCH .../blocks/{blockId} on a v2 section: {config, expectedUpdatedAt[, type]}; a type converts the section's kind. */
    fun editSlide(server: StandInServer, req: Request, page: JSONObject, block: JSONObject): Response = with(server) {
        PagesRoutes.expect(block, req.json.optString("expectedUpdatedAt").ifEmpty { null })
        down(req.tenant)
        val patch = req.json.optJSONObject("config") ?: badRequest("Send the section's changes.")
        val config = block.getJSONObject("config")
        val fields = JSONObject().put("config", config)
        if (req.json.has("type")) {
            if (STORAGE[patch.optString("kind")] != req.json.getString("type")) badRequest("The kind does not match the section type.")
            fields.put("type", req.json.getString("type")).put("config", patch)
        } else patch.keys().forEach { key ->
            val next = patch.get(key)
            if (key == "slots" && next is JSONObject) {
                // Changed slots join the section's touched marks.
                val slots = config.getJSONObject("slots")
                val changed = next.keys().asSequence().filter { slots.opt(it)?.toString() != next.get(it).toString() }.toSet()
                next.keys().forEach { slots.put(it, next.get(it)) }
                val touched = config.optJSONArray("touched")?.let { t -> (0 until t.length()).map(t::getString) }.orEmpty()
                if (changed.isNotEmpty()) config.put("touched", JSONArray(SLOTS.filter { it in touched || it in changed }))
            } else config.put(key, next)
        }
        val saved = store.update(req.tenant, "page_blocks", block.getString("id"), fields)!!
        ok(JSONObject().put("block", saved).put("repointed", JSONArray(repoint(req.tenant, page, saved))))
    }

    /** POST .../blocks {kind, afterBlockId}: a default section of that kind ranked between the anchor and the next one. */
    fun createSlide(server: StandInServer, req: Request, page: JSONObject): Response = with(server) {
        down(req.tenant)
        val kind = req.json.getString("kind")
        val type = STORAGE[kind]?.takeIf { kind != "hero" } ?: badRequest("Choose a section kind.")
        val rows = PagesRoutes.run { blocks(req.tenant, page) }
        val anchor = rows.indexOfFirst { it.getString("id") == req.json.optString("afterBlockId") }
        if (anchor < 0) notFound("section")
        val next = rows.getOrNull(anchor + 1)?.let { BigDecimal(it.getString("rank")) } ?: BigDecimal("50000000000000000000")
        val rank = (BigDecimal(rows[anchor].getString("rank")) + next).divide(BigDecimal(2)).stripTrailingZeros().toPlainString()
        val row = slideRow(req.tenant, page.getString("id"), type, nativePageSlideCreationDefault(kind), rank)
        PagesRoutes.run { setOrder(req.tenant, page, rows.map { it.getString("id") }.toMutableList().apply { add(anchor + 1, row.getString("id")) }) }
        ok(JSONObject().put("block", row))
    }

    override fun install(server: StandInServer) = with(server) {
        // op("slidePage", workspaceId, userId, title, kinds...): a draft page of v2 sections (a hero, a text section and a
        // default section of each further kind); answers its id.
        operation("slidePage") { args ->
            val (tenant, userId, title) = args
            val page = slidePage(tenant, userId, title, PagesRoutes.run { slug(tenant, title) }, JSONObject())
            val slots = { heading: String, text: String -> JSONObject().put("eyebrow", "").put("heading", heading).put("text", text) }
            writeSlides(tenant, page, JSONArray()
                .put(JSONObject().put("type", "hero").put("config", JSONObject().put("v", 2).put("kind", "hero").put("layout", "center").put("slots", slots(title, ""))))
                .put(JSONObject().put("type", "text").put("config", JSONObject().put("v", 2).put("kind", "text").put("layout", "left").put("slots", slots("Why us", "We ship."))))
                .apply { args.drop(3).forEach { put(JSONObject().put("type", STORAGE[it]).put("config", nativePageSlideCreationDefault(it))) } })
            page.getString("id")
        }
        // op("pageOutage", workspaceId): the next section or theme write of the workspace answers 503.
        operation("pageOutage") { (tenant) -> outage.add(tenant).toString() }
        // op("slideSection", workspaceId, pageId): the id of the page's second section.
        operation("slideSection") { (tenant, id) -> store.get(tenant, "pages", id)!!.getJSONArray("order").getString(1) }
        // op("slideHeading", workspaceId, blockId, heading): another session changes a section's heading.
        operation("slideHeading") { (tenant, id, heading) ->
            val config = store.get(tenant, "page_blocks", id)!!.getJSONObject("config")
            store.update(tenant, "page_blocks", id, JSONObject().put("config", config.put("slots", config.getJSONObject("slots").put("heading", heading))))?.getString("updatedAt")
        }
        // {theme_id, keep_brand_colour}: the theme's look, with template backgrounds and default hero planes following it.
        route("POST", "/api/pages/{id}/theme") { req ->
            val page = PagesRoutes.run { page(req) }
            down(req.tenant)
            val id = req.json.optString("theme_id")
            val theme = runCatching { nativePageThemeApply(page.getJSONObject("theme"), id, req.json.optBoolean("keep_brand_colour")) }
                .getOrElse { badRequest("Choose a theme.") }
            val at = Instant.now().toString()
            val rows = PagesRoutes.run { blocks(req.tenant, page) }.mapNotNull { row ->
                nativePageThemeRowChange(NativePageSlideRow(row.getString("id"), row.getString("pageId"), row.getString("type"),
                    row.getString("createdAt"), row.getString("updatedAt"), row.optString("rank"), row.toString()))
                    ?.let { stamp(req.tenant, "page_blocks", it, at) }
            }
            val saved = stamp(req.tenant, "pages", page.put("theme", theme).put("updatedBy", req.session!!.userId), at)
            ok(JSONObject().put("page", PagesRoutes.run { saved.public() }).put("blocks", JSONArray(rows)))
        }
        route("POST", "/api/pages/documents/validate") { req ->
            val page = req.json.optJSONObject("document")?.optJSONObject("page") ?: badRequest("Send a page document.")
            val slides = page.optJSONArray("slides") ?: JSONArray()
            val issues = JSONArray()
            if (req.json.getJSONObject("document").opt("schema") != "forwardslash.page") issues.put("The schema is not forwardslash.page.")
            if (page.optString("title").isBlank()) issues.put("The page needs a title.")
            if (slides.length() == 0 || slides.optJSONObject(0)?.opt("type") != "hero") issues.put("The first section must be the hero.")
            (0 until slides.length()).map(slides::getJSONObject).filter { it.optString("type") !in STORAGE.values && it.optString("type") != "quote" }
                .forEach { issues.put("Section ${it.optString("key")} has an unknown type.") }
            ok(JSONObject().put("valid", issues.length() == 0).put("issues", issues).put("title", page.optString("title").trim()))
        }
        // Imports a document as a new draft page.
        route("POST", "/api/pages/documents") { req ->
            val source = req.json.optJSONObject("document")?.optJSONObject("page") ?: badRequest("Send a page document.")
            val title = source.optString("title").trim().ifEmpty { badRequest("The page needs a title.") }
            val page = slidePage(req.tenant, req.session!!.userId, title, PagesRoutes.run { slug(req.tenant, source.optString("slug").ifEmpty { title }) }, source)
            writeSlides(req.tenant, page, source.getJSONArray("slides"))
            ok(JSONObject().put("id", page.getString("id")).put("slug", page.getString("slug")).put("status", "draft")
                .put("handle", req.tenant).put("url", "https://portal.example/p/${req.tenant}/${page.getString("slug")}"))
        }
        // Replaces a page's title, address, theme and sections; publication, code, domain and campaign stay.
        route("PUT", "/api/pages/{id}/document") { req ->
            val page = PagesRoutes.run { page(req) }
            val source = req.json.optJSONObject("document")?.optJSONObject("page") ?: badRequest("Send a page document.")
            val patch = JSONObject().put("title", source.optString("title").trim().ifEmpty { badRequest("The page needs a title.") })
                .put("slug", PagesRoutes.run { slug(req.tenant, source.optString("slug"), page.getString("id")) }).put("updatedBy", req.session!!.userId)
            listOf("theme", "seo", "formEmail").filter(source::has).forEach { patch.put(it, source.get(it)) }
            val saved = store.update(req.tenant, "pages", page.getString("id"), patch)!!
            writeSlides(req.tenant, saved, source.getJSONArray("slides"))
            ok(JSONObject().put("id", saved.getString("id")).put("slug", saved.getString("slug")).put("status", saved.getString("status")))
        }
    }
}
