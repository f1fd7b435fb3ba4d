/*
 * The stand-in for the app's server (test scope). HTTPS on port 443 of the address app.example
 * resolves to (stubs/hosts maps every pinned host there; keystore.p12 holds a certificate for all of
 * them, truststore.p12 trusts it). Everything is kept in memory. Replies use the envelope the client
 * parses: {"ok":true,"data":…,"requestId":…} or {"ok":false,"error":{"code","message"}} (plus Retry-After).
 * Sessions: cookie em_session, or Authorization: Bearer for paired devices and workspace keys; a
 * paired session marked for rotation answers with x-session-token. A write with an Idempotency-Key
 * gets its first successful reply replayed; the same key with another method, path or body gets 422.
 *
 * An area adds its endpoints in its own file, stubs/server/<Area>Routes.kt, in this package. Every
 * object (or class) named *Routes that implements Routes is found and installed at start:
 *
 *   object ContactsRoutes : Routes {
 *       override fun install(server: StandInServer) = with(server) {
 *           route("GET", "/api/contacts") { req -> ok(store.page(req, "contacts").json()) }
 *           route("GET", "/api/contacts/{id}") { req ->
 *               ok(JSONObject().put("contact", store.get(req.tenant, "contacts", req.param("id")) ?: notFound()))
 *           }
 *           route("POST", "/api/contacts") { req -> ok(JSONObject().put("contact", store.create(req.tenant, "contacts", req.json))) }
 *       }
 *   }
 *
 * route(method, pattern, auth = true) { req -> Response }: {name} matches one path segment
 * (req.param("name"), decoded); literal segments win over {name}. auth = true answers 401 without a
 * valid session. A handler returns ok(data) / fail(status, code, message) or throws ApiError
 * (notFound(), badRequest(...)). Request: method, path, query(name), header(name), body, json,
 * session, tenant (the session's workspace), user (AuthRoutes.kt). Requests run one at a time.
 * store: per-workspace records (create/get/update/delete/page/all/count). Tests: ensureStarted()
 * once, reset() between tests; operation(name) { args -> } adds an operator action that any class
 * loader (Robolectric's sandbox included) reaches through op(name, args...); tests touch server state only
 * that way, since store and sessions seen from a class loader that did not start the server are empty.
 * Draw random values with randomToken/randomInt/newId, never kotlin.random: outside the sandbox its first
 * use loads android-all's android.os.Build, which fails and breaks every later Robolectric test in the JVM.
 */
package ch.forwardslash.android.server

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.JarURLConnection
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.concurrent.Executors
import java.util.function.Function
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

interface Routes { fun install(server: StandInServer) }

class ApiError(val status: Int, val code: String, message: String, val retryAfter: Long? = null) :
    RuntimeException(message)

class Response(
    val status: Int,
    val body: ByteArray,
    val contentType: String = "application/json; charset=utf-8",
    val headers: MutableMap<String, MutableList<String>> = linkedMapOf(),
) {
    fun header(name: String, value: String) = apply { headers.getOrPut(name) { mutableListOf() } += value }
}

fun ok(data: Any? = JSONObject(), status: Int = 200) = Response(status, JSONObject().put("ok", true)
    .put("data", data ?: JSONObject.NULL).put("requestId", newId("req")).toString().toByteArray())

fun fail(status: Int, code: String, message: String, retryAfter: Long? = null) = Response(
    status,
    JSONObject().put("ok", false).put("error", JSONObject().put("code", code).put("message", message))
        .toString().toByteArray(),
).also { if (retryAfter != null) it.header("Retry-After", "$retryAfter") }

fun notFound(what: String = "record"): Nothing = throw ApiError(404, "not_found", "This $what could not be found.")
fun badRequest(message: String): Nothing = throw ApiError(400, "validation_error", message)
fun unauthenticated(): Nothing = throw ApiError(401, "UNAUTHENTICATED", "Sign in to continue.")

/** One credential: kind is cookie (em_session), paired (hand-off token) or key (workspace key). */
class Session(val id: String, val userId: String, var tenantId: String, val kind: String, var token: String,
    val device: String, val browser: String, val os: String, val createdAt: Instant) {
    var previousToken: String? = null
    var lastSeenAt: Instant = createdAt
    var revoked = false
    var rotate = false
}

class Request(val method: String, val path: String, private val queryMap: Map<String, String>,
    private val headers: Headers, val body: ByteArray, val session: Session?) {
    var params: Map<String, String> = emptyMap()
        internal set
    fun param(name: String): String = params[name] ?: error("No path parameter $name")
    fun query(name: String): String? = queryMap[name]
    fun header(name: String): String? = headers.getFirst(name)
    val host: String get() = header("Host").orEmpty().substringBefore(':')
    val tenant: String get() = (session ?: unauthenticated()).tenantId
    val json: JSONObject by lazy {
        val text = body.decodeToString().trim()
        if (text.isEmpty()) JSONObject() else runCatching { JSONObject(text) }.getOrElse { badRequest("The body is not a JSON object.") }
    }
}

class Page(val items: List<JSONObject>, val nextCursor: String?) {
    /** items plus both cursor spellings, each present (null on the last page). */
    fun json(): JSONObject = JSONObject().put("items", JSONArray(items))
        .put("nextCursor", nextCursor ?: JSONObject.NULL).put("next_cursor", nextCursor ?: JSONObject.NULL)
}

/** Records per workspace (tenant) and kind, newest first; callers get copies. */
class Store {
    private class Row(val seq: Long, var record: JSONObject)
    private val tables = HashMap<String, LinkedHashMap<String, Row>>()
    private var seq = 0L
    private fun table(tenant: String, kind: String) = tables.getOrPut("$tenant/$kind") { linkedMapOf() }
    private fun JSONObject.copy() = JSONObject(toString())

    /** Stores record (id taken from it or made up), adding createdAt/updatedAt when absent. */
    fun create(tenant: String, kind: String, record: JSONObject): JSONObject {
        val id = record.optString("id").ifBlank { newId(kind.take(3)) }
        if (table(tenant, kind).containsKey(id)) throw ApiError(409, "conflict", "This record already exists.")
        val now = Instant.now().toString()
        val row = record.copy().put("id", id)
        if (!row.has("createdAt")) row.put("createdAt", now)
        if (!row.has("updatedAt")) row.put("updatedAt", now)
        table(tenant, kind)[id] = Row(++seq, row)
        return row.copy()
    }
    fun get(tenant: String, kind: String, id: String): JSONObject? = table(tenant, kind)[id]?.record?.copy()
    /** Sets the patch's top-level keys (JSON null stays as null); null when absent. */
    fun update(tenant: String, kind: String, id: String, patch: JSONObject): JSONObject? {
        val row = table(tenant, kind)[id] ?: return null
        patch.keys().forEach { if (it != "id") row.record.put(it, patch.get(it)) }
        row.record.put("updatedAt", Instant.now().toString())
        return row.record.copy()
    }
    fun delete(tenant: String, kind: String, id: String): JSONObject? = table(tenant, kind).remove(id)?.record
    fun all(tenant: String, kind: String, filter: (JSONObject) -> Boolean = { true }): List<JSONObject> =
        table(tenant, kind).values.sortedByDescending { it.seq }.map { it.record }.filter(filter).map { it.copy() }
    fun count(tenant: String, kind: String, filter: (JSONObject) -> Boolean = { true }) = all(tenant, kind, filter).size

    /** One page, newest first; q matches any string value, case-insensitively; cursor is opaque. */
    fun list(tenant: String, kind: String, limit: Int, cursor: String?, q: String? = null,
        filter: (JSONObject) -> Boolean = { true }): Page {
        val after = cursor?.takeIf { it.isNotBlank() }?.let { it.toLongOrNull(36) ?: badRequest("The cursor is not valid.") }
        val needle = q?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
        val rows = table(tenant, kind).values.sortedByDescending { it.seq }
            .filter { (after == null || it.seq < after) && filter(it.record) && (needle == null || matches(it.record, needle)) }
        val page = rows.take(limit.coerceIn(1, 1000))
        return Page(page.map { it.record.copy() }, if (rows.size > page.size) page.last().seq.toString(36) else null)
    }
    /** list with the request's limit (default 50), cursor and q|search. */
    fun page(req: Request, kind: String, filter: (JSONObject) -> Boolean = { true }): Page =
        list(req.tenant, kind, req.query("limit")?.toIntOrNull() ?: 50, req.query("cursor"),
            req.query("q") ?: req.query("search"), filter)

    private fun matches(value: Any?, needle: String): Boolean = when (value) {
        is String -> value.lowercase().contains(needle)
        is JSONObject -> value.keys().asSequence().any { matches(value.opt(it), needle) }
        is JSONArray -> (0 until value.length()).any { matches(value.opt(it), needle) }
        else -> false
    }
    fun clear() { tables.clear() }
}

private val random = SecureRandom()
/** [A-Za-z0-9_-] characters, n random bytes' worth. */
fun randomToken(bytes: Int = 32): String =
    Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also(random::nextBytes))
fun newId(prefix: String): String = prefix + "_" + randomToken(9).replace('-', 'x').replace('_', 'y')
fun randomInt(from: Int, until: Int) = from + random.nextInt(until - from)

object StandInServer {
    private const val HANDLE = "ch.forwardslash.android.server.StandInServer"
    private val PASSWORD = "changeit".toCharArray()
    private class Route(val method: String, val parts: List<String>, val auth: Boolean, val handler: (Request) -> Response)
    private class Kept(val fingerprint: String, var response: Response?)
    private val routes = mutableListOf<Route>()
    private val ops = HashMap<String, (List<String>) -> String?>()
    private val resets = mutableListOf<() -> Unit>()
    private val kept = HashMap<String, Kept>()
    private val lock = Any()
    private var offsetSeconds = 0L
    val store = Store()
    val sessions = LinkedHashMap<String, Session>()

    /** The server's clock; advance(seconds) moves it forward (expiry tests). */
    fun now(): Instant = Instant.now().plusSeconds(offsetSeconds)

    fun route(method: String, pattern: String, auth: Boolean = true, handler: (Request) -> Response) {
        val parts = pattern.trim('/').split('/')
        check(routes.none { it.method == method && it.parts == parts }) { "Route $method $pattern is registered twice" }
        routes += Route(method, parts, auth, handler)
    }
    fun operation(name: String, action: (List<String>) -> String?) { ops[name] = action }
    fun onReset(action: () -> Unit) { resets += action }

    /** Runs an operator action in the class loader that started the server. */
    fun op(name: String, vararg args: String): String? {
        ensureStarted()
        @Suppress("UNCHECKED_CAST")
        return (System.getProperties()[HANDLE] as Function<Array<String>, String?>).apply(arrayOf(name, *args))
    }
    /** Drops every record, session and kept reply, reloads the seed accounts and the clock. */
    fun reset() { op("reset") }
    fun advance(seconds: Long) { op("advance", "$seconds") }

    /** Starts the server once per JVM (whichever class loader asks first); later calls return at once. */
    fun ensureStarted(): StandInServer {
        val properties = System.getProperties()
        synchronized(properties) {
            if (properties[HANDLE] == null) {
                start()
                properties[HANDLE] = Function<Array<String>, String?> { a ->
                    synchronized(lock) { (ops[a[0]] ?: error("No operation ${a[0]}"))(a.drop(1)) }
                }
            }
        }
        return this
    }

    @JvmStatic
    fun main(args: Array<String>) {
        ensureStarted()
        println("Stand-in server listening on https://app.example (port 443)")
        Thread.currentThread().join()
    }

    /** A new active session; device, browser and system are read from the request's headers. */
    fun newSession(userId: String, tenantId: String, kind: String, req: Request?, token: String = randomToken()): Session {
        val app = req?.header("X-Client-App")
        val agent = req?.header("User-Agent").orEmpty()
        val android = app?.startsWith("android") == true || agent.contains("Android")
        return Session(newId("ses"), userId, tenantId, kind, token, if (android) "Android phone" else "Computer",
            app?.let { "App $it" } ?: "Web browser", if (android) "Android" else "Other", now()).also { sessions[it.id] = it }
    }
    fun sessionCookie(session: Session) = "em_session=${session.token}; Path=/; Max-Age=2592000; Secure; HttpOnly; SameSite=Lax"
    const val CLEAR_COOKIE = "em_session=; Path=/; Max-Age=0; Secure; HttpOnly; SameSite=Lax"

    /** stubs/server (seed.json, keystore.p12), from the project root unless -Dstandin.dir says otherwise. */
    val directory: File get() = File(System.getProperty("standin.dir", "stubs/server"))

    private fun start() {
        val keys = KeyStore.getInstance("PKCS12").apply { File(directory, "keystore.p12").inputStream().use { load(it, PASSWORD) } }
        val ssl = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASSWORD) }.keyManagers, null, null)
        }
        // The listener sits where the hosts file sends app.example; without that file, on the loopback.
        val address = runCatching { InetAddress.getByName("app.example") }.getOrElse { InetAddress.getLoopbackAddress() }
        val deadline = System.nanoTime() + 300_000_000_000L
        var server: HttpsServer? = null
        while (server == null) {
            server = try {
                HttpsServer.create(InetSocketAddress(address, 443), 64)
            } catch (busy: BindException) {
                // Another JVM's stand-in holds the port; wait for it to finish.
                if (System.nanoTime() > deadline) throw IllegalStateException("Port 443 on $address stays busy", busy)
                Thread.sleep(500)
                null
            }
        }
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.executor = Executors.newCachedThreadPool { Thread(it, "stand-in-server").apply { isDaemon = true } }
        server.createContext("/") { exchange -> try { respond(exchange) } finally { exchange.close() } }
        operation("reset") { clearAll(); null }
        operation("advance") { offsetSeconds += it[0].toLong(); null }
        installAreas()
        clearAll()
        // Started from a daemon thread, so the server's own dispatcher thread is a daemon too.
        Thread { server.start() }.apply { isDaemon = true; start(); join() }
    }

    private fun clearAll() {
        store.clear(); sessions.clear(); kept.clear(); offsetSeconds = 0
        resets.forEach { it() }
    }

    private fun installAreas() {
        val loader = StandInServer::class.java.classLoader
        val pkg = "ch/forwardslash/android/server"
        val names = loader.getResources(pkg).toList().flatMap { url ->
            when (url.protocol) {
                "file" -> File(url.toURI()).list().orEmpty().toList()
                "jar" -> (url.openConnection() as JarURLConnection).jarFile.entries().toList()
                    .map { it.name }.filter { it.startsWith("$pkg/") }.map { it.substringAfterLast('/') }
                else -> emptyList()
            }
        }.filter { it.endsWith("Routes.class") }.map { it.removeSuffix(".class") }.distinct().sorted()
        for (name in names) {
            val type = Class.forName("ch.forwardslash.android.server.$name", true, loader)
            if (type.isInterface || !Routes::class.java.isAssignableFrom(type)) continue
            val area = runCatching { type.getField("INSTANCE").get(null) }.getOrNull() ?: type.getDeclaredConstructor().newInstance()
            (area as Routes).install(this)
        }
    }

    private fun respond(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes()
        val response = try {
            synchronized(lock) { dispatch(exchange, body) }
        } catch (error: ApiError) {
            fail(error.status, error.code, error.message.orEmpty(), error.retryAfter)
        } catch (error: Exception) {
            error.printStackTrace()
            fail(500, "internal_error", "The stand-in server failed: $error")
        }
        exchange.responseHeaders.apply {
            set("Content-Type", response.contentType)
            set("Cache-Control", "no-store")
            response.headers.forEach { (name, values) -> put(name, values.toMutableList()) }
        }
        exchange.sendResponseHeaders(response.status, if (response.body.isEmpty()) -1 else response.body.size.toLong())
        if (response.body.isNotEmpty()) exchange.responseBody.write(response.body)
    }

    private fun dispatch(exchange: HttpExchange, body: ByteArray): Response {
        val headers = exchange.requestHeaders
        val method = headers.getFirst("X-HTTP-Method-Override")?.takeIf { exchange.requestMethod == "POST" }
            ?: exchange.requestMethod
        val path = exchange.requestURI.rawPath
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=', "")) }
        val request = Request(method, path, query, headers, body, credential(headers))
        val parts = path.trim('/').split('/')
        val candidates = routes.filter { it.parts.size == parts.size && it.parts.indices.all { i -> it.parts[i].startsWith('{') || it.parts[i] == parts[i] } }
        val route = candidates.filter { it.method == method }.minByOrNull { r -> r.parts.count { it.startsWith('{') } }
            ?: return if (candidates.isEmpty()) fail(404, "no_route", "The stand-in server has no endpoint $method $path.")
            else fail(405, "method_not_allowed", "$method is not allowed on $path.")
        request.params = route.parts.indices.filter { route.parts[it].startsWith('{') }
            .associate { route.parts[it].trim('{', '}') to decode(parts[it], path = true) }
        if (route.auth && request.session == null) unauthenticated()
        val response = idempotent(request) { route.handler(request) }
        request.session?.let { session ->
            session.lastSeenAt = now()
            if (session.kind == "paired" && session.rotate && !session.revoked) {
                session.rotate = false
                session.previousToken = session.token
                session.token = randomToken()
                return Response(response.status, response.body, response.contentType,
                    LinkedHashMap(response.headers)).header("x-session-token", session.token)
            }
        }
        return response
    }

    /** Bearer (paired or key) wins over the em_session cookie; a revoked or unknown one is no session. */
    private fun credential(headers: Headers): Session? {
        val bearer = headers.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()
        val cookie = headers["Cookie"].orEmpty().flatMap { it.split(';') }.map { it.trim() }
            .firstOrNull { it.startsWith("em_session=") }?.removePrefix("em_session=")
        val token = bearer ?: cookie?.takeIf { it.isNotEmpty() } ?: return null
        return sessions.values.firstOrNull {
            !it.revoked && (bearer != null) == (it.kind != "cookie") && (it.token == token || it.previousToken == token)
        }
    }

    /** Keeps key -> (method, path, body digest, first successful reply); failures are not kept. */
    private fun idempotent(request: Request, handle: () -> Response): Response {
        val key = request.header("Idempotency-Key")?.takeIf { request.method !in setOf("GET", "HEAD", "OPTIONS") }
            ?: return handle()
        if (!Regex("[A-Za-z0-9._:-]{16,128}").matches(key)) badRequest("The Idempotency-Key is not valid.")
        val slot = "${request.session?.userId ?: "-"}|$key"
        val fingerprint = "${request.method} ${request.path} " +
            MessageDigest.getInstance("SHA-256").digest(request.body).joinToString("") { "%02x".format(it) }
        kept[slot]?.let { previous ->
            if (previous.fingerprint != fingerprint) {
                throw ApiError(422, "idempotency_key_reused", "This Idempotency-Key was used for a different request.")
            }
            val first = previous.response ?: throw ApiError(409, "idempotency_in_progress", "This request is still running.")
            return Response(first.status, first.body, first.contentType, LinkedHashMap(first.headers)).header("Idempotent-Replayed", "true")
        }
        kept[slot] = Kept(fingerprint, null)
        val response = try { handle() } catch (error: Throwable) { kept.remove(slot); throw error }
        if (response.status in 200..299) kept[slot]!!.response = response else kept.remove(slot)
        return response
    }

    private fun decode(text: String, path: Boolean = false) =
        URLDecoder.decode(if (path) text.replace("+", "%2B") else text, Charsets.UTF_8)
}
