/*
 * Workspace administration for the stand-in server (see StandInServer.kt), under
 * /api/tenants/{id} (the session's own workspace only; others answer 403): details and rename, the
 * team (members from the seed accounts, role change, removal keeping one owner, invitations with
 * seats, revoke, renew by email or copy link), roles, guest dialer links (create, disable, enable,
 * rotate, expire, revoke; each change raises the version), and the organization settings registry
 * and values under /api/organizations/{id}/settings. Admins and owners only, except reading
 * settings. Records per workspace in store: "tenant", "team_members", "team_invitations",
 * "dialer_lists", "dialer_guests", "org_settings". Operator actions: dialerList (tenant, name),
 * acceptInvitation (tenant, email).
 */
package ch.forwardslash.android.server

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

object WorkspaceRoutes : Routes {
    private const val SEATS = 10
    private val REGISTRY = listOf(
        JSONObject().put("key", "brand.name").put("group", "Brand").put("label", "Brand name").put("type", "text").put("isSecret", false)
            .put("requiredRole", "admin").put("default", "Forwardslash"),
        JSONObject().put("key", "locale.timezone").put("group", "Locale").put("label", "Timezone").put("type", "text").put("isSecret", false)
            .put("requiredRole", "admin").put("default", "Europe/Zurich"),
        JSONObject().put("key", "security.session_duration_days").put("group", "Security").put("label", "Session duration (days)")
            .put("type", "number").put("isSecret", false).put("requiredRole", "owner").put("default", 30),
        JSONObject().put("key", "campaigns.require_approval").put("group", "Campaigns").put("label", "Require approval")
            .put("type", "boolean").put("isSecret", false).put("requiredRole", "admin").put("default", false),
    )

    private fun Request.workspace(id: String): Workspace {
        val ws = user.workspaces.firstOrNull { it.id == id && it.id == tenant }
            ?: throw ApiError(403, "forbidden", "This account does not have access to this workspace.")
        return ws
    }
    private fun Request.role(ws: Workspace) = members(ws.id).firstOrNull { it.getString("userId") == user.id }?.getString("role") ?: ws.role
    private fun Request.manager(id: String): Workspace = workspace(id).also {
        if (role(it) !in setOf("owner", "admin")) throw ApiError(403, "forbidden", "Team management is available to workspace admins and owners.")
    }

    private fun members(tenant: String): List<JSONObject> {
        val store = StandInServer.store
        if (store.get(tenant, "tenant", tenant) == null) {
            val name = AuthRoutes.accounts.values.flatMap { it.workspaces }.first { it.id == tenant }.name
            store.create(tenant, "tenant", JSONObject().put("id", tenant).put("name", name).put("region", "eu-central"))
            AuthRoutes.accounts.values.filter { a -> a.workspaces.any { it.id == tenant } }.forEach { a ->
                store.create(tenant, "team_members", JSONObject().put("userId", a.id).put("name", a.name).put("email", a.email)
                    .put("role", a.workspaces.first { it.id == tenant }.role).put("joinedAt", "2026-01-05T09:00:00Z").put("lastSeenAt", JSONObject.NULL))
            }
            store.create(tenant, "dialer_lists", JSONObject().put("name", "Call list").put("entity", "contact").put("version", 1))
        }
        return store.all(tenant, "team_members")
    }

    private fun invitation(row: JSONObject) = JSONObject().put("id", row.getString("id")).put("email", row.getString("email"))
        .put("name", row.opt("name") ?: JSONObject.NULL).put("role", row.getString("role")).put("note", row.opt("note") ?: JSONObject.NULL)
        .put("deliveryStatus", row.getString("deliveryStatus")).put("expiresAt", row.getString("expiresAt")).put("resendCount", row.getInt("resendCount"))

    private fun receipt(row: JSONObject, sent: Boolean) = JSONObject().put("id", row.getString("id")).put("email", row.getString("email"))
        .put("role", row.getString("role")).put("sent", sent).put("expiresAt", row.getString("expiresAt"))
        .put("link", if (sent) JSONObject.NULL else "https://app.example/invite/${row.getString("token")}")

    private fun grant(row: JSONObject, now: Instant): JSONObject {
        val configured = row.getString("configuredState")
        val state = when {
            configured == "revoked" -> "revoked"
            !Instant.parse(row.getString("expiresAt")).isAfter(now) -> "expired"
            else -> configured
        }
        return JSONObject().put("id", row.getString("id")).put("displayName", row.opt("displayName") ?: JSONObject.NULL)
            .put("state", state).put("configuredState", configured).put("list", row.getJSONObject("list"))
            .put("campaign", row.opt("campaign") ?: JSONObject.NULL).put("dialSessionId", row.getString("dialSessionId"))
            .put("expiresAt", row.getString("expiresAt")).put("lastAccessAt", JSONObject.NULL)
            .put("createdAt", row.getString("createdAt")).put("version", row.getInt("version"))
    }

    private fun orgValues(tenant: String, keys: Collection<String>? = null): JSONObject {
        val stored = StandInServer.store.get(tenant, "org_settings", "values") ?: JSONObject()
        return JSONObject().apply {
            REGISTRY.filter { keys == null || it.getString("key") in keys }.forEach { def ->
                val key = def.getString("key")
                put(key, JSONObject().put("value", stored.opt(key) ?: def.get("default")).put("isSecret", false).put("isOverride", stored.has(key)))
            }
        }
    }

    override fun install(server: StandInServer) = with(server) {
        route("GET", "/api/tenants/{id}") { req ->
            val ws = req.workspace(req.param("id"))
            members(ws.id)
            ok(JSONObject().put("tenant", store.get(ws.id, "tenant", ws.id)!!.apply { remove("createdAt"); remove("updatedAt") }))
        }

        route("PATCH", "/api/tenants/{id}") { req ->
            val ws = req.manager(req.param("id"))
            val name = req.json.optString("name").trim()
            if (name.length !in 2..100) badRequest("Enter a workspace name of 2 to 100 characters.")
            val row = store.update(ws.id, "tenant", ws.id, JSONObject().put("name", name))!!
            ok(JSONObject().put("tenant", JSONObject().put("id", ws.id).put("name", row.getString("name"))))
        }

        route("GET", "/api/tenants/{id}/invitations") { req ->
            val ws = req.manager(req.param("id"))
            val rows = members(ws.id)
            val pending = store.all(ws.id, "team_invitations")
            ok(JSONObject().put("workspace", JSONObject().put("id", ws.id).put("name", store.get(ws.id, "tenant", ws.id)!!.getString("name")))
                .put("members", JSONArray(rows.map { JSONObject(it.toString()).apply { remove("createdAt"); remove("updatedAt") } }))
                .put("pending", JSONArray(pending.map(::invitation)))
                .put("seats", JSONObject().put("enabled", true).put("used", rows.size).put("pending", pending.size).put("limit", SEATS)
                    .put("remaining", (SEATS - rows.size - pending.size).coerceAtLeast(0))))
        }

        route("GET", "/api/tenants/{id}/roles") { req ->
            val ws = req.manager(req.param("id"))
            val rows = members(ws.id)
            ok(JSONObject().put("viewer_role", req.role(ws))
                .put("roles", JSONArray(listOf("owner", "admin", "member").map { r -> JSONObject().put("key", r).put("holders", rows.count { it.getString("role") == r }) }))
                .put("capabilities", JSONArray(listOf(
                    JSONObject().put("key", "team.manage").put("allowed_roles", JSONArray(listOf("owner", "admin"))),
                    JSONObject().put("key", "billing.manage").put("allowed_roles", JSONArray(listOf("owner"))),
                ))))
        }

        route("POST", "/api/tenants/{id}/invitations") { req ->
            val ws = req.manager(req.param("id"))
            val emails = req.json.optJSONArray("emails")?.let { a -> (0 until a.length()).map { a.optString(it).trim().lowercase() } }.orEmpty()
            val role = req.json.optString("role")
            if (emails.isEmpty() || emails.size > 25 || emails.any { !Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(it) }) {
                badRequest("Enter 1 to 25 valid invitation email addresses.")
            }
            if (role !in setOf("admin", "member")) badRequest("Choose Member or Admin.")
            val rows = members(ws.id)
            val pending = store.all(ws.id, "team_invitations")
            if (emails.any { e -> rows.any { it.getString("email") == e } || pending.any { it.getString("email") == e } }) {
                throw ApiError(409, "conflict", "This address is already a member or invited.")
            }
            if (rows.size + pending.size + emails.size > SEATS) throw ApiError(402, "seat_limit", "There are not enough available seats for these invitations.")
            val created = emails.map { email ->
                store.create(ws.id, "team_invitations", JSONObject().put("email", email).put("role", role)
                    .put("name", req.json.opt("name") ?: JSONObject.NULL).put("note", req.json.opt("note") ?: JSONObject.NULL)
                    .put("deliveryStatus", "sent").put("expiresAt", now().plusSeconds(7 * 86_400).toString()).put("resendCount", 0)
                    .put("token", randomToken(18)))
            }
            ok(JSONObject().put("invitations", JSONArray(created.map { receipt(it, true) })), status = 201)
        }

        route("DELETE", "/api/tenants/{id}/invitations/{invitation}") { req ->
            val ws = req.manager(req.param("id"))
            val row = store.delete(ws.id, "team_invitations", req.param("invitation")) ?: notFound("invitation")
            ok(JSONObject().put("invitation", JSONObject().put("id", row.getString("id")).put("status", "revoked")))
        }

        route("POST", "/api/tenants/{id}/invitations/{invitation}/resend") { req ->
            val ws = req.manager(req.param("id"))
            val row = store.get(ws.id, "team_invitations", req.param("invitation")) ?: notFound("invitation")
            val byEmail = req.query("delivery") == "email"
            val renewed = store.update(ws.id, "team_invitations", row.getString("id"), JSONObject()
                .put("expiresAt", now().plusSeconds(7 * 86_400).toString()).put("resendCount", row.getInt("resendCount") + 1)
                .put("deliveryStatus", if (byEmail) "sent" else "not_sent").put("token", randomToken(18)))!!
            ok(JSONObject().put("invitation", receipt(renewed, byEmail)))
        }

        route("PATCH", "/api/tenants/{id}/members/{member}") { req ->
            val ws = req.manager(req.param("id"))
            val rows = members(ws.id)
            val member = rows.firstOrNull { it.getString("id") == req.param("member") } ?: notFound("member")
            val role = req.json.optString("role")
            if (role !in setOf("owner", "admin", "member")) badRequest("Choose a supported role.")
            if ((member.getString("role") == "owner" || role == "owner") && req.role(ws) != "owner") {
                throw ApiError(403, "forbidden", "Only an owner can change owners.")
            }
            if (member.getString("role") == "owner" && role != "owner" && rows.count { it.getString("role") == "owner" } <= 1) {
                throw ApiError(409, "last_owner", "Keep at least one workspace owner.")
            }
            val row = store.update(ws.id, "team_members", member.getString("id"), JSONObject().put("role", role))!!
            ok(JSONObject().put("member", JSONObject().put("id", row.getString("id")).put("userId", row.getString("userId")).put("role", role)))
        }

        route("DELETE", "/api/tenants/{id}/members/{member}") { req ->
            val ws = req.manager(req.param("id"))
            val rows = members(ws.id)
            val member = rows.firstOrNull { it.getString("id") == req.param("member") } ?: notFound("member")
            if (member.getString("userId") == req.user.id) badRequest("You cannot remove your own workspace membership.")
            if (member.getString("role") == "owner" && (req.role(ws) != "owner" || rows.count { it.getString("role") == "owner" } <= 1)) {
                throw ApiError(409, "last_owner", "Only an owner can remove another owner. Keep at least one workspace owner.")
            }
            store.delete(ws.id, "team_members", member.getString("id"))
            ok(JSONObject().put("member", JSONObject().put("id", member.getString("id")).put("userId", member.getString("userId"))
                .put("billingSync", "complete")))
        }

        route("GET", "/api/tenants/{id}/dialer_guests") { req ->
            val ws = req.manager(req.param("id"))
            members(ws.id)
            val at = now()
            ok(JSONObject().put("grants", JSONArray(store.all(ws.id, "dialer_guests").map { grant(it, at) }))
                .put("availableLists", JSONArray(store.all(ws.id, "dialer_lists").map {
                    JSONObject().put("id", it.getString("id")).put("name", it.getString("name")).put("entity", it.getString("entity")).put("version", it.getInt("version"))
                }))
                .put("availableCampaigns", JSONArray())
                .put("sessionPolicy", JSONObject().put("reusableLink", true).put("concurrentSessions", 1).put("sessionHours", 8)))
        }

        route("POST", "/api/tenants/{id}/dialer_guests") { req ->
            val ws = req.manager(req.param("id"))
            members(ws.id)
            val list = store.get(ws.id, "dialer_lists", req.json.optString("listId")) ?: badRequest("Choose an available company or contact list.")
            if (!req.json.isNull("campaignId")) badRequest("Choose a campaign compatible with this list.")
            val expires = runCatching { Instant.parse(req.json.getString("expiresAt")) }.getOrNull()
                ?.takeIf { it.isAfter(now().plusSeconds(300)) && !it.isAfter(now().plusSeconds(7_776_000)) }
                ?: badRequest("Expiry must be more than five minutes and at most 90 days from now.")
            val row = store.create(ws.id, "dialer_guests", JSONObject().put("displayName", req.json.opt("displayName"))
                .put("configuredState", "active").put("list", JSONObject().put("id", list.getString("id")).put("name", list.getString("name")))
                .put("campaign", JSONObject.NULL).put("dialSessionId", newId("dls")).put("expiresAt", expires.toString())
                .put("version", 1).put("token", "dlg_" + randomToken(32)))
            ok(JSONObject().put("grant", grant(row, now())).put("link", "https://${req.host}/dialer/guest/${row.getString("token")}")
                .put("summary", JSONObject().put("total", 0).put("dialable", 0).put("excluded",
                    JSONObject().apply { listOf("dnc", "bad_phone", "hours", "dedupe", "recent", "consent", "cap").forEach { put(it, 0) } })), status = 201)
        }

        fun change(req: Request, action: String): Response {
            val ws = req.manager(req.param("id"))
            val row = store.get(ws.id, "dialer_guests", req.param("grant")) ?: notFound("guest access")
            if (row.getString("configuredState") == "revoked") throw ApiError(409, "conflict", "This guest access was revoked.")
            val patch = JSONObject().put("version", row.getInt("version") + 1)
            when (action) {
                "revoke" -> patch.put("configuredState", "revoked")
                "disable" -> patch.put("configuredState", "disabled")
                "enable" -> patch.put("configuredState", "active")
                "expire" -> patch.put("expiresAt", now().toString())
                "rotate" -> patch.put("token", "dlg_" + randomToken(32))
                else -> badRequest("Choose a supported guest access action.")
            }
            val updated = store.update(ws.id, "dialer_guests", row.getString("id"), patch)!!
            return ok(JSONObject().put("grant", grant(updated, now()))
                .apply { if (action == "rotate") put("link", "https://${req.host}/dialer/guest/${updated.getString("token")}") })
        }
        route("PATCH", "/api/tenants/{id}/dialer_guests/{grant}") { req -> change(req, req.json.optString("action")) }
        route("DELETE", "/api/tenants/{id}/dialer_guests/{grant}") { req -> change(req, "revoke") }

        route("GET", "/api/organizations/{id}/settings/registry") { req ->
            val ws = req.workspace(req.param("id"))
            ok(JSONObject().put("currentRole", req.role(ws)).put("registry", JSONArray(REGISTRY.map { JSONObject(it.toString()).apply { remove("default") } })))
        }
        route("GET", "/api/organizations/{id}/settings") { req ->
            ok(JSONObject().put("settings", orgValues(req.workspace(req.param("id")).id)))
        }
        route("PATCH", "/api/organizations/{id}/settings") { req ->
            val ws = req.workspace(req.param("id"))
            val key = req.json.keys().asSequence().singleOrNull() ?: badRequest("Save one organization setting at a time.")
            val def = REGISTRY.firstOrNull { it.getString("key") == key } ?: badRequest("This setting is not known.")
            val rank = mapOf("member" to 1, "admin" to 2, "owner" to 3)
            if (rank.getValue(req.role(ws)) < rank.getValue(def.getString("requiredRole"))) {
                throw ApiError(403, "forbidden", "This setting requires a workspace ${def.getString("requiredRole")}.")
            }
            val value = req.json.get(key)
            val fits = when (def.getString("type")) { "number" -> value is Int; "boolean" -> value is Boolean; else -> value is String }
            if (!fits) badRequest("This value does not fit the setting.")
            val row = store.get(ws.id, "org_settings", "values") ?: store.create(ws.id, "org_settings", JSONObject().put("id", "values"))
            store.update(ws.id, "org_settings", row.getString("id"), JSONObject().put(key, value))
            ok(JSONObject().put("updatedKeys", JSONArray(listOf(key))).put("settings", orgValues(ws.id)))
        }

        operation("dialerList") { args ->
            members(args[0])
            store.create(args[0], "dialer_lists", JSONObject().put("name", args[1]).put("entity", "company").put("version", 1)).getString("id")
        }
        // The invitee of (tenant, email) accepts: the invitation becomes a membership.
        operation("acceptInvitation") { (tenant, email) ->
            val row = store.all(tenant, "team_invitations").first { it.getString("email") == email }
            store.delete(tenant, "team_invitations", row.getString("id"))
            store.create(tenant, "team_members", JSONObject().put("userId", newId("usr")).put("name", email.substringBefore('@'))
                .put("email", email).put("role", row.getString("role")).put("joinedAt", now().toString()).put("lastSeenAt", JSONObject.NULL))
                .getString("id")
        }
    }
}
