/*
 * Accounts and sign-in for the stand-in server (see StandInServer.kt). The accounts come from
 * seed.json. Endpoints: password login with TOTP (RFC 6238) or device-approval MFA, or a sign-in
 * link (send_link; an account without a password is refused PASSWORD_NOT_SET), /me and its
 * profile update, password change, workspace switch, logout, own sessions, the browser hand-off
 * (requests, poll, redeem), workspace-key identity (whoami) and the 2FA settings.
 * Operator actions for tests (any class loader): approve / deny a hand-off request or a device MFA
 * request (by id or match number), issueWorkspaceKey, rotate (the paired session's next reply
 * carries x-session-token), totp (the current code of an account or a secret).
 */
package ch.forwardslash.android.server

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

class Workspace(val id: String, val name: String, val role: String)

class Account(val id: String, var email: String, var password: String, var name: String, var country: String,
    var locale: String, var currency: String, var totpSecret: String?, val workspaces: List<Workspace>) {
    var pendingEmail: String? = null
    var pendingTotp: String? = null
    val recoveryCodes = linkedSetOf<String>()
    var failures = 0
    var lockedUntil: Instant? = null
    var lastTenant = workspaces.first().id
    fun json(tenantId: String?): JSONObject = JSONObject().put("id", id).put("name", name).put("email", email)
        .put("pendingEmail", pendingEmail ?: JSONObject.NULL).put("country", country).put("locale", locale)
        .put("currency", currency).put("tenantRole", workspaces.firstOrNull { it.id == tenantId }?.role ?: JSONObject.NULL)
}

/** The signed-in account of the request (401 without one). */
val Request.user: Account get() = AuthRoutes.accounts[(session ?: unauthenticated()).userId] ?: unauthenticated()

fun StandInServer.approve(request: Any, email: String? = null, tenantId: String? = null): String =
    op("approve", "$request", email.orEmpty(), tenantId.orEmpty())!!
fun StandInServer.deny(request: Any) { op("deny", "$request") }
fun StandInServer.issueWorkspaceKey(email: String, tenantId: String? = null): String = op("issueKey", email, tenantId.orEmpty())!!
fun StandInServer.rotate(sessionIdOrToken: String) { op("rotate", sessionIdOrToken) }
fun StandInServer.totp(emailOrSecret: String): String = op("totp", emailOrSecret)!!

object Totp {
    private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
    fun newSecret(): String = ByteArray(20).also(SecureRandom()::nextBytes).let { bytes ->
        var buffer = 0
        var bits = 0
        buildString {
            for (b in bytes) {
                buffer = (buffer shl 8) or (b.toInt() and 0xff); bits += 8
                while (bits >= 5) { bits -= 5; append(ALPHABET[(buffer shr bits) and 31]) }
            }
        }
    }
    /** RFC 6238: HMAC-SHA1, 30-second steps, 6 digits; secret in base32. */
    fun code(secret: String, epochSecond: Long): String {
        val key = ByteArrayOutputStream()
        var buffer = 0
        var bits = 0
        for (c in secret.uppercase().filter { it != '=' && it != ' ' }) {
            buffer = (buffer shl 5) or ALPHABET.indexOf(c).also { require(it >= 0) { "Not base32" } }; bits += 5
            if (bits >= 8) { bits -= 8; key.write((buffer shr bits) and 0xff) }
        }
        val hash = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(key.toByteArray(), "HmacSHA1")) }
            .doFinal(ByteBuffer.allocate(8).putLong(epochSecond / 30).array())
        val at = hash.last().toInt() and 0xf
        val value = ByteBuffer.wrap(hash, at, 4).int and 0x7fffffff
        return "%06d".format(value % 1_000_000)
    }
    fun verify(secret: String, code: String, at: Instant) =
        Regex("[0-9]{6}").matches(code) && (-1..1).any { code(secret, at.epochSecond + it * 30) == code }
}

object AuthRoutes : Routes {
    val accounts = LinkedHashMap<String, Account>()
    private class Challenge(val token: String, val userId: String, val expires: Instant, val deviceId: String, val match: Int) {
        var device = "pending"
        var failures = 0
    }
    private class Handoff(val id: String, val poll: String, val match: Int, val expires: Instant, val emailHint: String) {
        var status = "pending"
        var code: String? = null
        var codeExpires: Instant = Instant.EPOCH
        var userId = ""
        var tenantId = ""
    }
    private val challenges = HashMap<String, Challenge>()
    private val handoffs = LinkedHashMap<String, Handoff>()

    fun byEmail(email: String) = accounts.values.firstOrNull { it.email.equals(email.trim(), ignoreCase = true) }

    private fun load(file: File) {
        accounts.clear(); challenges.clear(); handoffs.clear()
        val seed = JSONObject(file.readText()).getJSONArray("accounts")
        for (i in 0 until seed.length()) {
            val a = seed.getJSONObject(i)
            val rows = a.getJSONArray("workspaces")
            val workspaces = (0 until rows.length()).map { rows.getJSONObject(it) }
                .map { Workspace(it.getString("id"), it.getString("name"), it.getString("role")) }
            accounts[a.getString("id")] = Account(a.getString("id"), a.getString("email"), a.getString("password"),
                a.getString("name"), a.optString("country"), a.optString("locale"), a.optString("currency"),
                a.optString("totpSecret").ifEmpty { null }, workspaces)
        }
    }

    private fun readableCode() = (1..8).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[randomInt(0, 32)] }
        .joinToString("").chunked(4).joinToString("-")

    private fun passes(a: Account, code: String, at: Instant) =
        a.totpSecret?.let { Totp.verify(it, code, at) } == true || a.recoveryCodes.remove(code.uppercase())

    private fun twoFactor(a: Account) = JSONObject().put("enabled", a.totpSecret != null)
        .put("pending", a.totpSecret == null && a.pendingTotp != null)

    private fun encode(text: String) = URLEncoder.encode(text, Charsets.UTF_8).replace("+", "%20")

    override fun install(server: StandInServer) = with(server) {
        onReset { load(File(directory, "seed.json")) }

        fun signIn(req: Request, a: Account): Response {
            val session = newSession(a.id, a.lastTenant, "cookie", req)
            return ok(JSONObject().put("status", "loggedIn").put("mfaRequired", false).put("user", a.json(session.tenantId))
                .put("currentTenantId", session.tenantId)).header("Set-Cookie", sessionCookie(session))
        }

        route("POST", "/api/auth/login", auth = false) { req ->
            val email = req.json.optString("email").trim()
            val password = req.json.optString("password")
            if (email.isEmpty() || password.isEmpty()) throw ApiError(400, "BAD_REQUEST", "Enter your email address and password.")
            val a = byEmail(email) ?: throw ApiError(404, "ACCOUNT_NOT_FOUND", "No account uses this email address.")
            a.lockedUntil?.takeIf { it > now() }?.let {
                throw ApiError(429, "ACCOUNT_LOCKED", "This account is temporarily locked.", Duration.between(now(), it).seconds + 1)
            }
            if (req.json.optBoolean("send_link"))
                return@route ok(JSONObject().put("status", "check_email").put("email", a.email).put("isNew", false).put("sent", true))
            if (a.password.isEmpty()) throw ApiError(400, "PASSWORD_NOT_SET", "This account signs in with a link.")
            if (password != a.password) {
                if (++a.failures >= 5) { a.failures = 0; a.lockedUntil = now().plusSeconds(300) }
                throw ApiError(401, "UNAUTHENTICATED", "That password is not right.")
            }
            a.failures = 0
            if (a.totpSecret == null) return@route signIn(req, a)
            val c = Challenge(randomToken(), a.id, now().plusSeconds(300), newId("dev"), randomInt(10, 100))
            challenges[c.token] = c
            ok(JSONObject().put("status", "mfa").put("mfaRequired", true).put("challenge", c.token).put("mfa",
                JSONObject().put("methods", JSONArray(listOf("totp", "device"))).put("deviceRequestId", c.deviceId).put("matchNumber", c.match)))
        }

        route("POST", "/api/auth/login/mfa", auth = false) { req ->
            val token = req.json.optString("challenge")
            val c = challenges[token]?.takeIf { it.expires > now() }
                ?: run { challenges.remove(token); throw ApiError(401, "CHALLENGE_EXPIRED", "The sign-in step expired. Start again.") }
            if (req.json.optString("method") == "device") {
                if (req.json.optString("deviceRequestId") != c.deviceId || c.device == "denied") {
                    challenges.remove(token)
                    throw ApiError(401, "UNAUTHENTICATED", "The sign-in was not approved.")
                }
                if (c.device == "pending") throw ApiError(400, "PENDING", "Approve the sign-in on your other device.")
            } else if (!passes(accounts.getValue(c.userId), req.json.optString("code").trim(), now())) {
                if (++c.failures >= 5) challenges.remove(token)
                throw ApiError(401, "UNAUTHENTICATED", "That code is not right.")
            }
            challenges.remove(token)
            signIn(req, accounts.getValue(c.userId))
        }

        route("GET", "/api/auth/me") { req ->
            val s = req.session!!
            val a = req.user
            ok(JSONObject().put("user", a.json(s.tenantId)).put("currentTenantId", s.tenantId)
                .put("memberships", JSONArray(a.workspaces.filter { s.kind == "cookie" || it.id == s.tenantId }.map {
                    JSONObject().put("tenantId", it.id).put("name", store.get(it.id, "tenant", it.id)?.getString("name") ?: it.name)
                        .put("role", it.role).put("active", true)
                })).put("supportSession", JSONObject.NULL))
        }

        route("PATCH", "/api/auth/me") { req ->
            val a = req.user
            val body = req.json
            val name = body.optString("name", a.name).trim()
            if (name.isEmpty() || name.length > 200) badRequest("Enter a name of up to 200 characters.")
            val email = body.optString("email", a.email).trim()
            if (!email.equals(a.email, ignoreCase = true) && email != a.pendingEmail) {
                if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) badRequest("Enter a valid email address.")
                if (body.optString("currentPassword") != a.password) badRequest("The current password is not right.")
                if (byEmail(email) != null) throw ApiError(409, "conflict", "Another account uses this email address.")
                a.pendingEmail = email
            }
            a.name = name
            a.country = body.optString("country", a.country)
            a.locale = body.optString("locale", a.locale)
            a.currency = body.optString("currency", a.currency)
            ok(JSONObject().put("user", a.json(req.tenant)))
        }

        route("POST", "/api/auth/password") { req ->
            val a = req.user
            if (req.json.optString("currentPassword") != a.password) badRequest("The current password is not right.")
            val next = req.json.optString("newPassword")
            if (next.length < 8) throw ApiError(400, "WEAK_PASSWORD", "Choose a password of at least 8 characters.")
            a.password = next
            val others = sessions.values.filter { it.userId == a.id && it.kind != "key" && !it.revoked && it !== req.session }
            others.forEach { it.revoked = true }
            ok(JSONObject().put("changed", true).put("revokedSessions", others.size))
        }

        route("POST", "/api/auth/switch_tenant") { req ->
            val s = req.session!!
            if (s.kind != "cookie") throw ApiError(409, "REPAIR_REQUIRED", "Choose your workspace in website Settings > Apps, then pair this app again.")
            val ws = req.user.workspaces.firstOrNull { it.id == req.json.optString("tenantId").trim() }
                ?: throw ApiError(403, "forbidden", "This account does not have access to this workspace.")
            s.tenantId = ws.id
            req.user.lastTenant = ws.id
            ok(JSONObject().put("currentTenantId", ws.id))
        }

        route("DELETE", "/api/auth/login", auth = false) { req ->
            req.session?.revoked = true
            ok(JSONObject().put("signedOut", true)).header("Set-Cookie", CLEAR_COOKIE)
        }

        route("GET", "/api/auth/sessions") { req ->
            val since = now().minus(Duration.ofDays(30))
            val rows = sessions.values.filter {
                it.userId == req.user.id && it.kind != "key" && (req.query("status") == "all" || !it.revoked) && it.lastSeenAt > since
            }.reversed()
            ok(JSONObject().put("sessions", JSONArray(rows.map {
                JSONObject().put("id", it.id).put("status", if (it.revoked) "revoked" else "active").put("device", it.device)
                    .put("browser", it.browser).put("operatingSystem", it.os).put("createdAt", it.createdAt.toString())
                    .put("current", it === req.session).put("countryCode", JSONObject.NULL).put("lastSeenAt", it.lastSeenAt.toString())
            })))
        }

        route("DELETE", "/api/auth/sessions/{id}") { req ->
            val s = sessions[req.param("id")]?.takeIf { it.userId == req.user.id && it.kind != "key" && !it.revoked }
                ?: notFound("session")
            s.revoked = true
            ok(JSONObject().put("id", s.id).put("status", "revoked"))
        }

        route("GET", "/api/auth/whoami") { req ->
            val a = req.user
            val ws = a.workspaces.first { it.id == req.tenant }
            ok(JSONObject().put("product", "forwardslash.ch").put("userId", a.id).put("organizationId", ws.id)
                .put("user", JSONObject().put("id", a.id).put("name", a.name).put("email", a.email))
                .put("organization", JSONObject().put("id", ws.id).put("name", ws.name))
                .put("capabilities", JSONArray(listOf("read", "write")))
                .put("role", ws.role.takeIf { it in setOf("owner", "admin", "member") } ?: "member"))
        }

        route("POST", "/api/auth/handoff/requests", auth = false) { req ->
            if (req.json.optString("client") != "android") badRequest("This client cannot sign in here.")
            val free = (10..99) - handoffs.values.filter { it.status == "pending" }.map { it.match }.toSet()
            val h = Handoff(newId("hr"), "ptk_" + randomToken(), free[randomInt(0, free.size)],
                now().plusSeconds(120), req.json.optString("email_hint"))
            handoffs[h.id] = h
            ok(JSONObject().put("request_id", h.id).put("poll_token", h.poll).put("match_number", h.match)
                .put("expires_at", h.expires.toString()))
        }

        route("GET", "/api/auth/handoff/requests/{id}", auth = false) { req ->
            val h = handoffs[req.param("id")]?.takeIf { it.poll == req.header("X-Poll-Token") } ?: notFound("sign-in request")
            if (h.status == "pending" && h.expires <= now()) h.status = "expired"
            ok(JSONObject().put("status", h.status).put("expires_at", h.expires.toString())
                .apply { if (h.status == "approved") put("handoff_code", h.code) })
        }

        route("POST", "/api/auth/handoff/redeem", auth = false) { req ->
            val code = req.json.optString("code").trim().uppercase()
            val h = handoffs.values.firstOrNull { it.status == "approved" && it.code == code && it.codeExpires > now() }
                ?: throw ApiError(400, "INVALID_CODE", "This code is not valid or has expired.")
            h.codeExpires = Instant.EPOCH
            val a = accounts.getValue(h.userId)
            val ws = a.workspaces.first { it.id == h.tenantId }
            val s = newSession(a.id, ws.id, "paired", req)
            ok(JSONObject().put("token", s.token).put("sid", s.id)
                .put("user", JSONObject().put("id", a.id).put("name", a.name).put("email", a.email))
                .put("workspace", JSONObject().put("id", ws.id).put("name", ws.name)))
        }

        route("GET", "/api/settings/2fa") { req -> ok(twoFactor(req.user)) }

        route("POST", "/api/settings/2fa/setup") { req ->
            val a = req.user
            if (a.totpSecret != null) throw ApiError(409, "conflict", "Two-step verification is already enabled.")
            val secret = a.pendingTotp ?: Totp.newSecret().also { a.pendingTotp = it }
            ok(twoFactor(a).put("secret", secret)
                .put("otpauthUri", "otpauth://totp/${encode(req.host)}:${encode(a.email)}?secret=$secret&issuer=${encode(req.host)}"))
        }

        route("POST", "/api/settings/2fa/confirm") { req ->
            val a = req.user
            val secret = a.pendingTotp ?: throw ApiError(409, "conflict", "Start the setup first.")
            if (!Totp.verify(secret, req.json.optString("code").trim(), now())) badRequest("That code is not right.")
            a.totpSecret = secret
            a.pendingTotp = null
            a.recoveryCodes.clear()
            repeat(8) { a.recoveryCodes += readableCode() }
            ok(twoFactor(a).put("recoveryCodes", JSONArray(a.recoveryCodes.toList())))
        }

        route("DELETE", "/api/settings/2fa") { req ->
            val a = req.user
            if (a.totpSecret != null && !passes(a, req.json.optString("code").trim(), now())) badRequest("That code is not right.")
            a.totpSecret = null
            a.pendingTotp = null
            a.recoveryCodes.clear()
            ok(twoFactor(a))
        }

        operation("approve") { args ->
            val target = args[0]
            challenges.values.firstOrNull { (it.deviceId == target || "${it.match}" == target) && it.device == "pending" }
                ?.let { it.device = "approved"; return@operation "approved" }
            val h = handoffs.values.firstOrNull { it.status == "pending" && (it.id == target || "${it.match}" == target) }
                ?: error("No pending sign-in request $target")
            val a = byEmail(args[1].ifEmpty { h.emailHint }) ?: error("No account for ${args[1].ifEmpty { h.emailHint }}")
            h.userId = a.id
            h.tenantId = args[2].ifEmpty { a.lastTenant }.also { id -> require(a.workspaces.any { it.id == id }) }
            h.status = "approved"
            h.codeExpires = now().plusSeconds(300)
            readableCode().also { h.code = it }
        }
        operation("deny") { args ->
            challenges.values.filter { it.deviceId == args[0] || "${it.match}" == args[0] }.forEach { it.device = "denied" }
            handoffs.values.filter { it.status == "pending" && (it.id == args[0] || "${it.match}" == args[0]) }.forEach { it.status = "denied" }
            null
        }
        operation("issueKey") { args ->
            val a = byEmail(args[0]) ?: error("No account ${args[0]}")
            newSession(a.id, args[1].ifEmpty { a.lastTenant }, "key", null, "wsk_" + randomToken()).token
        }
        operation("rotate") { args ->
            (sessions[args[0]] ?: sessions.values.first { it.token == args[0] }).rotate = true
            null
        }
        operation("totp") { args ->
            Totp.code(byEmail(args[0])?.let { it.totpSecret ?: it.pendingTotp } ?: args[0], now().epochSecond)
        }
    }
}
