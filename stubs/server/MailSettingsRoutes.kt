/*
 * Personal settings for the stand-in server (see StandInServer.kt): notification preferences
 * (group and event rows per channel, each row versioned: a change naming an older version answers
 * reason "conflict"; mandatory or unavailable cells cannot change) and the email digest; email
 * settings (blackout dates, BCC address rotation, signatures per sender, default sender); personal
 * mailboxes (connect IMAP/SMTP with a password after discovery, send a test, sync as a job,
 * disconnect). Mailboxes belong to their user within a workspace; one marked "workspace" visible can be
 * the workspace default sender, which a personal default outranks. Records in store: "notifications"
 * (id = user id), "email_settings" (id = user id, or "workspace": the workspace default), "mailboxes", "mailbox_jobs".
 * Operator actions: mailboxState (tenant, mailbox id, state); mailbox (tenant, owner user id, address[, visibility]:
 * a connected sending mailbox, answers its id); failNextEmailSetting (the next email-settings change
 * answers 503 after doing nothing).
 */
package ch.forwardslash.android.server

import org.json.JSONArray
import org.json.JSONObject

object MailSettingsRoutes : Routes {
    private val CHANNELS = listOf("in_app", "email", "push")
    private val GROUPS = listOf("mentions", "tasks", "security")
    private val EVENTS = listOf("task.assigned", "form.submitted", "deal.won")
    private var failNextEmailSetting = false

    private fun cell(id: String, channel: String, enabled: Boolean): JSONObject {
        val mandatory = id == "security" && channel == "email"
        val available = channel != "push"
        return JSONObject().put("enabled", enabled || mandatory).put("mandatory", mandatory).put("available", available)
            .put("reason", when { mandatory -> "Security notices are always emailed."; !available -> "Push is not set up for this device."; else -> JSONObject.NULL })
    }

    /** The user's stored preferences, made on first use. */
    private fun notifications(req: Request): JSONObject {
        val store = StandInServer.store
        store.get(req.tenant, "notifications", req.user.id)?.let { return it }
        val rows = JSONObject()
        (GROUPS + EVENTS).forEach { id ->
            rows.put(id, JSONObject().put("version", 1).put("cells", JSONObject().apply { CHANNELS.forEach { put(it, cell(id, it, it == "in_app")) } }))
        }
        return store.create(req.tenant, "notifications", JSONObject().put("id", req.user.id).put("rows", rows)
            .put("digest", JSONObject().put("cadence", "daily").put("hour", 8).put("timezone", "Europe/Zurich")))
    }

    private fun notificationsJson(prefs: JSONObject, results: JSONArray? = null): JSONObject {
        val rows = prefs.getJSONObject("rows")
        fun list(ids: List<String>) = JSONArray(ids.map { JSONObject(rows.getJSONObject(it).toString()).put("id", it) })
        return JSONObject().put("groups", list(GROUPS)).put("events", list(EVENTS)).put("digest", prefs.getJSONObject("digest"))
            .apply { if (results != null) put("results", results) }
    }

    private fun emailSettings(req: Request): JSONObject =
        StandInServer.store.get(req.tenant, "email_settings", req.user.id) ?: StandInServer.store.create(req.tenant, "email_settings",
            JSONObject().put("id", req.user.id).put("blackout", JSONArray()).put("bccAddress", "bcc-${randomToken(6).lowercase()}@app.example")
                .put("signatures", JSONObject()).put("defaultSender", JSONObject.NULL))

    private fun mailboxes(req: Request) = StandInServer.store.all(req.tenant, "mailboxes") { it.optString("owner") == req.user.id }

    private fun emailSettingsJson(req: Request): JSONObject {
        val settings = emailSettings(req)
        val personal = settings.opt("defaultSender") as? String
        val default = personal ?: StandInServer.store.get(req.tenant, "email_settings", "workspace")?.getString("defaultSender")
        return JSONObject().put("blackout", settings.getJSONArray("blackout")).put("bccAddress", settings.getString("bccAddress"))
            .put("signatures", settings.getJSONObject("signatures"))
            .put("permittedSenders", JSONArray(mailboxes(req).filter { it.optBoolean("sending") }.map {
                JSONObject().put("id", it.getString("id")).put("address", it.getString("address")).put("displayName", it.getString("displayName"))
                    .put("provider", it.getString("provider")).put("visibility", it.optString("visibility", "private")).put("isDefault", it.getString("id") == default)
                    .put("defaultSource", if (it.getString("id") != default) JSONObject.NULL else if (personal != null) "personal" else "workspace")
            }))
    }

    private fun mailboxJson(row: JSONObject): JSONObject {
        val connected = row.getString("state") != "disconnected"
        return JSONObject().put("id", row.getString("id")).put("provider", row.getString("provider")).put("displayName", row.getString("displayName"))
            .put("address", row.getString("address")).put("owner", row.getString("owner")).put("ownershipMode", "personal")
            .put("state", row.getString("state")).put("sending", row.optBoolean("sending")).put("syncing", row.optBoolean("syncing"))
            .put("lastSuccessfulSync", row.opt("lastSuccessfulSync") ?: JSONObject.NULL).put("subscriptionRenewsAt", JSONObject.NULL)
            .put("actions", JSONObject().put("manage", connected).put("syncNow", connected).put("sendTest", connected)
                .put("reconnect", row.getString("state") in setOf("reauth_required", "failed")).put("disconnect", connected))
            .put("sync", JSONObject().put("lagSeconds", 0).put("folderErrors", JSONObject()))
    }

    private fun Request.mailbox(id: String) = StandInServer.store.get(tenant, "mailboxes", id)?.takeIf { it.optString("owner") == user.id }
        ?.takeIf { it.getString("state") != "disconnected" } ?: notFound("mailbox")

    private fun server(value: Any?): JSONObject {
        val s = value as? JSONObject ?: badRequest("Review the mail server settings.")
        if (!Regex("[A-Za-z0-9.-]{1,253}").matches(s.optString("host")) || s.optInt("port") !in 1..65535 ||
            s.optString("tls") !in setOf("tls", "starttls") || s.optString("username").isBlank()) badRequest("Review the mail server settings.")
        return s
    }

    override fun install(server: StandInServer) = with(server) {
        route("GET", "/api/settings/notifications") { req -> ok(notificationsJson(notifications(req))) }

        route("PATCH", "/api/settings/notifications") { req ->
            val prefs = notifications(req)
            val body = req.json
            body.optJSONObject("digest")?.let { d ->
                val cadence = d.optString("cadence")
                if (cadence !in setOf("off", "hourly", "daily", "weekly") || d.optInt("hour", -1) !in 0..23 ||
                    runCatching { java.time.ZoneId.of(d.optString("timezone")) }.isFailure) badRequest("Choose a supported digest schedule.")
                prefs.put("digest", JSONObject().put("cadence", cadence).put("hour", d.getInt("hour")).put("timezone", d.getString("timezone")))
            }
            val results = JSONArray()
            val changes = body.optJSONArray("changes") ?: JSONArray()
            for (i in 0 until changes.length()) {
                val change = changes.getJSONObject(i)
                val id = change.optString("id")
                val channel = change.optString("channel")
                val row = prefs.getJSONObject("rows").optJSONObject(id)
                if (row == null || channel !in CHANNELS || (id in GROUPS) != change.optBoolean("group")) badRequest("Choose a supported preference.")
                val current = row.getJSONObject("cells").getJSONObject(channel)
                val reason = when {
                    change.optInt("version") != row.getInt("version") -> "conflict"
                    current.getBoolean("mandatory") -> "mandatory"
                    !current.getBoolean("available") -> "unavailable"
                    else -> null
                }
                if (reason == null) {
                    row.getJSONObject("cells").put(channel, cell(id, channel, change.getBoolean("enabled")))
                    row.put("version", row.getInt("version") + 1)
                }
                results.put(JSONObject().put("id", id).put("channel", channel).put("saved", reason == null).put("reason", reason ?: JSONObject.NULL))
            }
            val saved = store.update(req.tenant, "notifications", req.user.id, JSONObject().put("rows", prefs.getJSONObject("rows")).put("digest", prefs.getJSONObject("digest")))!!
            ok(notificationsJson(saved, results))
        }

        route("GET", "/api/settings/email") { req -> ok(emailSettingsJson(req)) }

        route("PATCH", "/api/settings/email") { req ->
            if (failNextEmailSetting) { failNextEmailSetting = false; throw ApiError(503, "UNAVAILABLE", "The settings service did not answer.") }
            val settings = emailSettings(req)
            val body = req.json
            when (body.optString("action")) {
                "set_blackout" -> {
                    val dates = body.optJSONArray("dates") ?: badRequest("Choose valid calendar dates.")
                    val list = (0 until dates.length()).map { dates.optString(it) }
                    if (list.any { runCatching { java.time.LocalDate.parse(it) }.isFailure } || list.distinct().size != list.size) badRequest("Choose valid calendar dates.")
                    settings.put("blackout", JSONArray(list.sorted()))
                }
                "rotate_bcc" -> settings.put("bccAddress", "bcc-${randomToken(6).lowercase().replace('_', 'x').replace('-', 'y')}@app.example")
                "set_signature" -> {
                    val sender = body.optString("senderIdentityId")
                    if (mailboxes(req).none { it.getString("id") == sender }) badRequest("Choose an available sender identity.")
                    // Scripts are dropped from the HTML footer, as a sanitiser would.
                    val html = body.optString("footerHtml").replace(Regex("(?is)<script.*?</script>"), "")
                    settings.getJSONObject("signatures").put(sender, JSONObject().put("footerHtml", html).put("footerText", body.optString("footerText")))
                }
                else -> badRequest("Choose a supported email setting action.")
            }
            store.update(req.tenant, "email_settings", req.user.id, settings)
            ok(emailSettingsJson(req))
        }

        route("POST", "/api/settings/mailbox/senders") { req ->
            val sender = req.json.optString("senderIdentityId")
            val row = mailboxes(req).firstOrNull { it.getString("id") == sender && it.optBoolean("sending") } ?: badRequest("Choose an available sender identity.")
            val scope = req.json.optString("scope")
            val shared = scope == "workspace" && row.optString("visibility") == "workspace" && req.user.workspaces.first { it.id == req.tenant }.role in setOf("owner", "admin")
            if (scope != "personal" && !shared) throw ApiError(403, "forbidden", "Only workspace admins and owners can set a workspace-visible mailbox as the workspace default.")
            emailSettings(req)
            val owner = if (shared) "workspace" else req.user.id
            store.update(req.tenant, "email_settings", owner, JSONObject().put("defaultSender", sender))
                ?: store.create(req.tenant, "email_settings", JSONObject().put("id", owner).put("defaultSender", sender))
            ok(JSONObject().put("default", JSONObject().put("tenantId", req.tenant).put("senderIdentityId", sender).put("userId", if (shared) JSONObject.NULL else req.user.id)))
        }

        route("GET", "/api/settings/mailbox") { req ->
            ok(JSONObject().put("mailboxes", JSONArray(mailboxes(req).filter { it.getString("state") != "disconnected" }.map(::mailboxJson)))
                .put("providers", JSONObject().put("google", false).put("microsoft", false).put("other", true))
                .put("allowanceReached", mailboxes(req).count { it.getString("state") != "disconnected" } >= 5))
        }

        route("POST", "/api/settings/mailbox/other/discover") { req ->
            val address = req.json.optString("email").trim().lowercase()
            if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(address)) badRequest("Enter a valid email address.")
            val domain = address.substringAfter('@')
            ok(JSONObject().put("address", address).put("identifiedProvider", JSONObject.NULL).put("source", "autoconfig")
                .put("imap", JSONObject().put("host", "imap.$domain").put("port", 993).put("tls", "tls").put("username", address))
                .put("smtp", JSONObject().put("host", "smtp.$domain").put("port", 587).put("tls", "starttls").put("username", address)))
        }

        route("POST", "/api/settings/mailbox/other/connect") { req ->
            val address = req.json.optString("email").trim().lowercase()
            if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(address)) badRequest("Enter a valid email address.")
            server(req.json.opt("imap")); server(req.json.opt("smtp"))
            if (req.json.optString("password").isEmpty()) badRequest("Enter a mailbox password or app password.")
            // The stand-in's mail servers accept any password except "wrong-password".
            val passes = req.json.optString("password") != "wrong-password"
            if (passes && mailboxes(req).any { it.getString("address") == address && it.getString("state") != "disconnected" }) {
                throw ApiError(409, "conflict", "This mailbox is already connected.")
            }
            val id = if (passes) store.create(req.tenant, "mailboxes", JSONObject().put("provider", "other").put("displayName", address)
                .put("address", address).put("owner", req.user.id).put("state", "connected").put("sending", true).put("syncing", true)).getString("id") else null
            fun side(ok: Boolean) = JSONObject().put("ok", ok).apply { if (!ok) put("code", "authentication_failed") }
            ok(JSONObject().put("address", address).put("connectionId", id ?: JSONObject.NULL).put("sending", side(passes)).put("inbox", side(passes)))
        }

        route("POST", "/api/settings/mailbox/connections/{id}/send_test") { req ->
            val row = req.mailbox(req.param("id"))
            ok(JSONObject().put("to", req.user.email).put("emailId", newId("eml")).put("status", "queued").put("dryRun", false)
                .put("from", row.getString("address")))
        }

        route("POST", "/api/settings/mailbox/connections/{id}/sync") { req ->
            val row = req.mailbox(req.param("id"))
            val job = store.create(req.tenant, "mailbox_jobs", JSONObject().put("mailbox", row.getString("id")).put("status", "queued").put("attempts", 0))
            ok(JSONObject().put("job", JSONObject().put("id", job.getString("id")).put("status", "queued")), status = 202)
        }

        // A job runs between two reads: queued, then succeeded.
        route("GET", "/api/settings/mailbox/connections/{id}/sync") { req ->
            val row = req.mailbox(req.param("id"))
            val job = store.get(req.tenant, "mailbox_jobs", req.query("jobId").orEmpty())?.takeIf { it.getString("mailbox") == row.getString("id") }
                ?: notFound("sync job")
            val done = store.update(req.tenant, "mailbox_jobs", job.getString("id"), JSONObject().put("status", "succeeded").put("attempts", 1)
                .put("completedAt", now().toString()))!!
            store.update(req.tenant, "mailboxes", row.getString("id"), JSONObject().put("lastSuccessfulSync", now().toString()))
            ok(JSONObject().put("job", JSONObject().put("id", done.getString("id")).put("status", "succeeded").put("attempts", 1)
                .put("completedAt", done.getString("completedAt")).put("result", JSONObject().put("failed", 0))))
        }

        route("POST", "/api/settings/mailbox/connections/{id}/disconnect") { req ->
            val row = req.mailbox(req.param("id"))
            if (req.json.opt("retainLocalCopies") !is Boolean) badRequest("Review whether to retain imported messages.")
            store.update(req.tenant, "mailboxes", row.getString("id"), JSONObject().put("state", "disconnected").put("sending", false).put("syncing", false))
            ok(JSONObject().put("disconnected", true).put("retryable", false))
        }

        operation("mailboxState") { args ->
            store.update(args[0], "mailboxes", args[1], JSONObject().put("state", args[2])) ?: error("No mailbox ${args[1]}")
            null
        }
        onReset { failNextEmailSetting = false }
        operation("failNextEmailSetting") { failNextEmailSetting = true; null }
        operation("mailbox") { args ->
            val (tenant, owner, address) = args
            store.create(tenant, "mailboxes", JSONObject().put("provider", "other").put("displayName", address).put("address", address)
                .put("owner", owner).put("state", "connected").put("sending", true).put("syncing", true)
                .put("visibility", args.getOrElse(3) { "private" })).getString("id")
        }
    }
}
