/*
 * The page editor's tool panels for the stand-in server (see StandInServer.kt and PagesRoutes.kt):
 * image uploads (multipart, kind "page_assets"), the workspace image library (kind "brand_assets"),
 * a page's custom domain (kind "page_domains", one per page; a domain attaches only under a verified
 * workspace domain whose "pages" use is verified) and a page's recipient links (kind
 * "page_recipients": one live link per contact and campaign, revoked links get a new token when
 * generated again). The client's domain parsers read the success flag and the ids under an empty
 * key; those replies carry them as the parsers read them.
 */
package ch.forwardslash.android.server

import java.security.MessageDigest
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

object PageToolsRoutes : Routes {
    private val MIMES = setOf("image/png", "image/jpeg", "image/webp", "image/svg+xml", "image/gif")
    private val TOKENS = listOf("first_name" to "First name", "last_name" to "Last name")

    private fun StandInServer.page(req: Request): JSONObject =
        store.get(req.tenant, "pages", req.param("id")) ?: notFound("page")

    private fun role(req: Request) = req.user.workspaces.firstOrNull { it.id == req.tenant }?.role ?: "member"

    private fun flagged(data: JSONObject) =
        Response(200, JSONObject().put("ok", true).put("", true).put("data", data).put("requestId", newId("req")).toString().toByteArray())

    /** The multipart form's parts by field name: (content type, bytes). */
    private fun parts(req: Request): Map<String, Pair<String?, ByteArray>> {
        val boundary = req.header("Content-Type")?.substringAfter("boundary=", "")?.trim('"').orEmpty()
        if (boundary.isEmpty()) badRequest("Send the image as multipart/form-data.")
        val text = String(req.body, Charsets.ISO_8859_1)
        return text.split("--$boundary").drop(1).filter { !it.startsWith("--") }.associate { part ->
            val head = part.substringBefore("\r\n\r\n")
            val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1).orEmpty()
            val type = Regex("Content-Type: *([^\r\n]+)", RegexOption.IGNORE_CASE).find(head)?.groupValues?.get(1)
            name to (type to part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1))
        }
    }

    // ---- custom domains ----

    private fun StandInServer.attached(tenant: String, pageId: String) = store.all(tenant, "page_domains") { it.getString("pageId") == pageId }.firstOrNull()

    private fun domainRow(row: JSONObject) = JSONObject(row.toString()).put("", row.getString("id")).apply { remove("id"); remove("createdAt") }

    /** The verified workspace domain with a verified "pages" use that host is, or is under; null when none. */
    private fun StandInServer.parent(tenant: String, host: String) = store.all(tenant, "domains") { d ->
        val uses = d.optJSONArray("uses") ?: JSONArray()
        d.optString("status") == "verified" && (host == d.optString("domain") || host.endsWith("." + d.optString("domain"))) &&
            (0 until uses.length()).any { uses.getJSONObject(it).optString("use") == "pages" && uses.getJSONObject(it).optString("status") == "verified" }
    }.firstOrNull()

    private fun owner(req: Request) { if (role(req) != "owner") throw ApiError(403, "forbidden", "Only workspace owners manage custom domains.") }

    // ---- recipients ----

    private fun recipientRow(row: JSONObject, views: Boolean) = JSONObject(row.toString()).apply {
        remove("pageId")
        put("hasPersonal", !isNull("personalAsset"))
        if (!views) remove("views")
    }

    private fun StandInServer.recipient(req: Request, page: JSONObject): JSONObject {
        val row = store.get(req.tenant, "page_recipients", req.param("recipientId")) ?: notFound("recipient")
        if (row.getString("pageId") != page.getString("id")) notFound("recipient")
        if (row.getBoolean("revoked")) throw ApiError(409, "RECIPIENT_REVOKED", "This recipient link is revoked.")
        return row
    }

    private fun values(contact: JSONObject): JSONObject {
        val name = contact.optString("name").trim()
        val first = contact.optString("firstName").ifBlank { name.substringBefore(' ') }
        val last = contact.optString("lastName").ifBlank { name.substringAfter(' ', "") }
        return JSONObject().put("first_name", first).put("last_name", last)
    }

    private fun StandInServer.newRecipient(tenant: String, pageId: String, contact: JSONObject, campaignId: String?): JSONObject {
        val token = randomToken(24)
        return store.create(tenant, "page_recipients", JSONObject().put("pageId", pageId).put("contactId", contact.getString("id"))
            .put("campaignId", campaignId ?: JSONObject.NULL).put("token", token).put("url", "https://portal.example/p/$pageId/$token")
            .put("tokenValues", values(contact)).put("personalAsset", JSONObject.NULL).put("revoked", false).put("views", 0))
    }

    override fun install(server: StandInServer) = with(server) {
        // op("pageRecipient", workspaceId, pageId, contactId): a live link for the contact; answers its id.
        operation("pageRecipient") { (tenant, pageId, contactId) ->
            newRecipient(tenant, pageId, store.get(tenant, "contacts", contactId) ?: return@operation null, null).getString("id")
        }
        // op("meetingType", workspaceId, name, status): a meeting type; answers its id.
        operation("meetingType") { (tenant, name, status) ->
            store.create(tenant, "meeting_types", JSONObject().put("name", name).put("status", status)).getString("id")
        }
        // op("pageGone", workspaceId, pageId): another session deletes the page.
        operation("pageGone") { (tenant, pageId) -> store.delete(tenant, "pages", pageId)?.getString("id") }
        // op("pageSection", workspaceId, pageId, type): a classic section of that type at the page's end; answers its id.
        operation("pageSection") { (tenant, pageId, type) ->
            val page = store.get(tenant, "pages", pageId) ?: return@operation null
            val block = store.create(tenant, "page_blocks", JSONObject().put("pageId", pageId).put("type", type).put("config", JSONObject().put("heading", "")))
            store.update(tenant, "pages", pageId, JSONObject().put("order", page.getJSONArray("order").put(block.getString("id"))))
            block.getString("id")
        }
        // op("pageView", workspaceId, pageId, day, referer, visitor, durationMs): a visit of the public page.
        operation("pageView") { a ->
            val page = store.get(a[0], "pages", a[1]) ?: return@operation null
            store.update(a[0], "pages", a[1], JSONObject().put("views", page.optInt("views") + 1))
            store.create(a[0], "page_views", JSONObject().put("pageId", a[1]).put("day", a[2]).put("referer", a[3])
                .put("visitor", a[4]).put("durationMs", a[5].toInt())).getString("id")
        }
        route("POST", "/api/pages/assets") { req ->
            val fields = parts(req)
            val pageId = fields["pageId"]?.second?.decodeToString() ?: badRequest("Choose a page.")
            store.get(req.tenant, "pages", pageId) ?: notFound("page")
            val (mime, bytes) = fields["file"] ?: badRequest("Choose an image.")
            if (mime !in MIMES) badRequest("Choose a PNG, JPEG, WebP, SVG or GIF image.")
            if (bytes.isEmpty() || bytes.size > 512 * 1024) throw ApiError(413, "too_large", "Choose a nonempty image no larger than 512 KB.")
            val hex = MessageDigest.getInstance("SHA-256").digest(randomToken().toByteArray()).joinToString("") { "%02x".format(it) }
            val asset = store.create(req.tenant, "page_assets", JSONObject().put("id", "pba_" + hex.take(20)).put("pageId", pageId)
                .put("mime", mime).put("bytes", bytes.size).put("content", Base64.getEncoder().encodeToString(bytes)))
            val receipt = JSONObject().put("id", asset.getString("id")).put("url", "/api/pages/assets/${asset.getString("id")}")
                .put("mime", mime).put("bytes", bytes.size)
            // The receipt parser reads the stored image's fields at the top of the reply.
            Response(201, JSONObject(receipt.toString()).put("ok", true).put("data", receipt).toString().toByteArray())
        }
        // The workspace's meeting types (kind "meeting_types"), which booking sections and the
        // meetingTypeId reference choose from: a bare array under data.
        route("GET", "/api/calendar/meeting_types") { req ->
            ok(JSONArray(store.all(req.tenant, "meeting_types").map { JSONObject(it.toString()).put("tenantId", req.tenant) }))
        }
        route("GET", "/api/settings/brand/assets") { req ->
            ok(JSONObject().put("assets", JSONArray(store.all(req.tenant, "brand_assets"))))
        }

        route("GET", "/api/pages/{id}/domain") { req ->
            val page = page(req)
            flagged(JSONObject().put("domain", attached(req.tenant, page.getString("id"))?.let(::domainRow) ?: JSONObject.NULL).put("role", role(req)))
        }
        route("POST", "/api/pages/{id}/domain") { req ->
            owner(req)
            val page = page(req)
            val host = req.json.optString("domain").trim().lowercase().removeSuffix(".")
            if (parent(req.tenant, host) == null) throw ApiError(409, "DOMAIN_NOT_ELIGIBLE", "Attach a subdomain of a verified workspace domain enabled for pages.")
            if (store.all(req.tenant, "page_domains") { it.getString("domain") == host && it.getString("pageId") != page.getString("id") }.isNotEmpty()) {
                throw ApiError(409, "DOMAIN_IN_USE", "Another page uses this domain.")
            }
            attached(req.tenant, page.getString("id"))?.let { store.delete(req.tenant, "page_domains", it.getString("id")) }
            val row = store.create(req.tenant, "page_domains", JSONObject().put("pageId", page.getString("id")).put("domain", host)
                .put("status", "pending").put("recordType", "TXT").put("recordName", "_forwardslash.$host").put("txtToken", randomToken(16))
                .put("lastError", JSONObject.NULL).put("verifiedAt", JSONObject.NULL))
            store.update(req.tenant, "pages", page.getString("id"), JSONObject().put("customDomain", host))
            flagged(JSONObject().put("domain", domainRow(row)))
        }
        // The provider verifies a domain whose workspace domain is (still) verified for pages.
        route("POST", "/api/pages/{id}/domain/verify") { req ->
            owner(req)
            val row = attached(req.tenant, page(req).getString("id")) ?: notFound("domain")
            val verified = parent(req.tenant, row.getString("domain")) != null
            val patch = if (verified) JSONObject().put("status", "verified").put("verifiedAt", server.now().toString()).put("lastError", JSONObject.NULL)
                else JSONObject().put("status", "error").put("lastError", "The workspace domain is not verified for pages.")
            flagged(JSONObject().put("domain", domainRow(store.update(req.tenant, "page_domains", row.getString("id"), patch)!!)))
        }
        route("DELETE", "/api/pages/{id}/domain") { req ->
            owner(req)
            val page = page(req)
            val row = attached(req.tenant, page.getString("id")) ?: notFound("domain")
            if (page.optString("status") != "draft") throw ApiError(409, "PAGE_PUBLISHED", "Unpublish this page before detaching its domain.")
            store.delete(req.tenant, "page_domains", row.getString("id"))
            store.update(req.tenant, "pages", page.getString("id"), JSONObject().put("customDomain", JSONObject.NULL))
            flagged(JSONObject().put("detached", row.getString("domain"))
                .put("page", JSONObject().put("", page.getString("id")).put("customDomain", JSONObject.NULL)))
        }

        // op("pageRecipientView", workspaceId, recipientId): a visitor opens the recipient's link.
        operation("pageRecipientView") { (tenant, id) ->
            val row = store.get(tenant, "page_recipients", id) ?: return@operation null
            store.update(tenant, "page_recipients", id, JSONObject().put("views", row.optInt("views") + 1)).toString()
        }
        route("GET", "/api/pages/{id}/recipients") { req ->
            val page = page(req)
            val rows = store.all(req.tenant, "page_recipients") { it.getString("pageId") == page.getString("id") }.reversed()
            ok(JSONObject().put("recipients", JSONArray(rows.map { recipientRow(it, true) }))
                .put("tokens", JSONArray(TOKENS.map { (key, label) -> JSONObject().put("key", key).put("label", label).put("fallback", if (key == "first_name") "there" else "") })))
        }
        // One live link per contact and campaign: a live one is reused (its values refreshed on request), a revoked one
        // gets a new token and loses its personal content; refreshing a revoked one is refused.
        route("POST", "/api/pages/{id}/recipients") { req ->
            val page = page(req)
            val ids = req.json.optJSONArray("contactIds") ?: badRequest("Choose contacts.")
            if (ids.length() !in 1..1000) badRequest("Choose 1 to 1,000 contacts.")
            val campaignId = if (req.json.isNull("campaignId")) null else req.json.getString("campaignId")
            if (campaignId != null) store.get(req.tenant, "campaigns", campaignId) ?: notFound("campaign")
            val refresh = req.json.optBoolean("refreshExisting")
            val contacts = (0 until ids.length()).map { i ->
                store.get(req.tenant, "contacts", ids.getString(i))?.takeIf { it.isNull("archivedAt") } ?: notFound("contact")
            }
            val rows = contacts.map { contact ->
                val existing = store.all(req.tenant, "page_recipients") {
                    it.getString("pageId") == page.getString("id") && it.optString("contactId") == contact.getString("id") &&
                        (if (it.isNull("campaignId")) null else it.getString("campaignId")) == campaignId
                }.firstOrNull()
                val token = randomToken(24)
                val url = "https://portal.example/p/${page.getString("id")}/$token"
                when {
                    existing == null -> newRecipient(req.tenant, page.getString("id"), contact, campaignId)
                    existing.getBoolean("revoked") && refresh -> throw ApiError(409, "RECIPIENT_REVOKED", "A chosen contact's link is revoked; generate it without refreshing values.")
                    existing.getBoolean("revoked") -> store.update(req.tenant, "page_recipients", existing.getString("id"), JSONObject().put("token", token)
                        .put("url", url).put("tokenValues", values(contact)).put("personalAsset", JSONObject.NULL).put("revoked", false))!!
                    refresh -> store.update(req.tenant, "page_recipients", existing.getString("id"), JSONObject().put("tokenValues", values(contact)))!!
                    else -> existing
                }
            }
            ok(JSONObject().put("recipients", JSONArray(rows.map { recipientRow(it, false) })))
        }
        // Personal text is kept without scripts; a video must be an https address.
        route("PATCH", "/api/pages/{id}/recipients/{recipientId}") { req ->
            val row = recipient(req, page(req))
            val asset = req.json.optJSONObject("personalAsset") ?: badRequest("Enter personal content.")
            val kind = asset.optString("kind")
            val value = asset.optString("value").trim()
            if (kind !in setOf("text", "video") || value.isEmpty() || (kind == "video" && !value.startsWith("https://"))) {
                badRequest("Enter personal text or a secure video address.")
            }
            val kept = if (kind == "text") value.replace(Regex("(?is)<script[^>]*>.*?</script>"), "") else value
            val updated = store.update(req.tenant, "page_recipients", row.getString("id"),
                JSONObject().put("personalAsset", JSONObject().put("kind", kind).put("value", kept)))!!
            ok(JSONObject().put("recipient", recipientRow(updated, false)))
        }
        route("DELETE", "/api/pages/{id}/recipients/{recipientId}") { req ->
            val row = recipient(req, page(req))
            store.update(req.tenant, "page_recipients", row.getString("id"), JSONObject().put("revoked", true))
            ok(JSONObject().put("revoked", row.getString("id")))
        }
    }
}
