/*
 * Talks to a workspace's MCP endpoint with JSON-RPC 2.0 over HTTPS, both to verify a bearer key
 * and to run tools from the server's live tool list. Both public entry points fetch the key's
 * identity first and then page through tools/list. Every request passes through rpc and http,
 * which check the current() callback before sending and after reading, so a changed credential or
 * session aborts the call. verify adds the initialize handshake. callTool re-checks workspace and
 * actor, gates tools that are not read-only, and hands execution to the replay ledger, keyed on
 * the canonical argument string.
 */
package ch.forwardslash.android.data

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.URI
import java.net.URL
import java.util.Locale
import java.util.UUID
import javax.net.ssl.HttpsURLConnection
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every request path is appended to origin as plain text. When transport is given, it replaces the
 * HTTPS connection entirely and receives the method, path, token and the already-encoded body
 * bytes.
 */
class McpClient(
    private val origin: String,
    private val credentialEpoch: Long = 0,
    private val replayLedger: NativeKeyedReplayLedger = NativeKeyedReplayLedger(),
    private val current: () -> Boolean = { true },
    private val transport: ((String, String, String, ByteArray?) -> JSONObject)? = null,
) {
    init {
        val u = URI(origin)
        // Only a bare HTTPS origin on a listed host passes. A trailing slash gives path "/" and is
        // rejected, as are a query and a user-info part, because http() joins origin and path by
        // plain concatenation.
        require(u.scheme == "https" && u.host in ALLOWED_HOSTS && u.path.isNullOrEmpty() && u.query == null && u.userInfo == null) { "Choose an approved HTTPS workspace host." }
    }

    fun verify(token: String): McpVerification {
        val identity = identity(token)
        // initialize uses id 1, and listTools numbers its pages from 2, so no two requests in one
        // verification share an id.
        val initialized = rpc(token, 1, "initialize", JSONObject()
            .put("protocolVersion", PROTOCOL_VERSION)
            .put("capabilities", JSONObject())
            .put("clientInfo", JSONObject().put("name", "forwardslash-android").put("version", "1")))
            .optJSONObject("result") ?: error("The MCP initialize handshake failed.")
        // The check is an exact string match, so any other version the server answers with fails
        // verification.
        if (initialized.optString("protocolVersion") != PROTOCOL_VERSION) error("The CRM MCP protocol version is not supported by this app.")
        // complete is false when paging stopped at a page or tool limit, and it is passed on so
        // callers can tell a partial list from a full one.
        val (tools, complete) = listTools(token)
        val nativeIdentity = parseNativeMcpIdentity(identity, credentialEpoch)
        return McpVerification(
            workspaceId = identity.optString("organizationId"),
            environment = identity.optString("environment", "unknown"),
            capabilities = identity.optJSONArray("capabilities").asStrings(20, 80),
            tools = tools,
            toolsComplete = complete,
            identity = nativeIdentity,
        )
    }

    /**
     * Calls a tool from the live verified tool list. A workspace-changing tool additionally
     * requires explicit per-call confirmation and must have a native channel workflow.
     */
    fun callTool(
        token: String,
        workspaceId: String,
        toolName: String,
        arguments: JSONObject,
        confirmed: Boolean,
        actorId: String? = null,
    ): JSONObject {
        // The 120-character limit matches the truncation in listTools, so a longer name could
        // never match a listed tool.
        if (toolName.isBlank() || toolName.length > 120) throw IllegalArgumentException("Choose an MCP tool.")
        // The arguments are serialized once. The same string keys the ledger request and is parsed
        // back into the arguments that are sent, so the key and the payload cannot differ.
        val canonicalArguments = arguments.toString()
        // The limit counts UTF-8 bytes, not characters: 30,000 two-byte characters make 60,000
        // bytes and pass.
        require(canonicalArguments.toByteArray(Charsets.UTF_8).size <= MAX_ARGUMENT_BYTES) { "Tool arguments are too large." }
        // Identity is fetched again on every call rather than reused from verify, so a key that
        // now points elsewhere is caught before any tool runs.
        val identity = parseNativeMcpIdentity(identity(token), credentialEpoch)
        if (identity.workspaceId != workspaceId || (actorId != null && identity.actorId != actorId)) {
            throw IllegalArgumentException("The saved MCP key belongs to a different workspace or user.")
        }
        val (tools, complete) = listTools(token)
        val tool = tools.firstOrNull { it.name == toolName }
            ?: throw IllegalStateException(if (complete) "This MCP tool is not available to the saved key." else "The MCP tool list is incomplete; filter Settings and try again.")
        // readOnly is true only when annotations.readOnlyHint is explicitly true. A tool without
        // annotations therefore counts as workspace-changing and needs confirmation.
        if (!tool.readOnly && !confirmed) {
            throw IllegalArgumentException("Confirm this workspace-changing MCP tool before it can run.")
        }
        // Confirmation alone is not enough: a tool that is not read-only must also appear in
        // NATIVE_MCP_CHANNEL_TOOLS.
        if (!tool.readOnly && tool.name !in NATIVE_MCP_CHANNEL_TOOLS) {
            throw IllegalArgumentException("This tool has no native typed outcome/reconciliation workflow. Read-only tools remain available.")
        }
        // execute sends tools/call with a fresh random UUID as the JSON-RPC id. Terminal failures
        // and stale executions reported by the dispatcher are rethrown as NativeMcpFailure.
        val response = dispatchNativeKeyedRequest(
            request = nativeMcpKeyedRequest(origin, identity, tool.name, canonicalArguments),
            ledger = replayLedger,
            isCurrent = current,
            execute = {
                rpc(token, UUID.randomUUID().toString(), "tools/call", JSONObject()
                    .put("name", tool.name)
                    .put("arguments", JSONObject(canonicalArguments)))
            },
            mapTerminalFailure = { throw NativeMcpFailure(it.code, it.message) },
            onStaleExecution = { throw NativeMcpFailure("MCP_SCOPE_CHANGED", "The MCP credential or session changed. This tool request was not sent.") },
        )
        // The server's error detail is not passed on; the caller gets only a fixed code and
        // message.
        if (response.optJSONObject("error") != null) {
            throw NativeMcpFailure("MCP_RPC_ERROR", "The MCP service refused this tool request. The original outcome is not inferred from this refusal.")
        }
        val result = response.optJSONObject("result") ?: throw IllegalStateException("The MCP tool returned no result.")
        // The unchanged result object is returned, not the value of nativeMcpStructured.
        nativeMcpStructured(result)
        return result
    }

    // A "data" envelope is unwrapped when present, otherwise the root object is used. A blank
    // organizationId is rejected here, so verify never reports a blank one.
    private fun identity(token: String): JSONObject =
        http("GET", "/api/auth/whoami", token, null).let { it.optJSONObject("data") ?: it }
            .also { if (it.optString("organizationId").isBlank()) throw IllegalArgumentException("The MCP identity response did not include a workspace.") }

    private fun listTools(token: String): Pair<List<McpTool>, Boolean> {
        val tools = mutableListOf<McpTool>()
        var cursor: String? = null
        // At most 20 pages are requested, with JSON-RPC ids 2 through 21.
        repeat(20) { page ->
            val result = rpc(token, page + 2, "tools/list", JSONObject().apply { if (cursor != null) put("cursor", cursor) }).optJSONObject("result")
                ?: throw IllegalStateException("The MCP service did not return its tool list.")
            val list = result.optJSONArray("tools") ?: throw IllegalStateException("The MCP service did not return its tool list.")
            for (index in 0 until list.length()) {
                if (tools.size >= MAX_TOOLS) break
                val item = list.optJSONObject(index) ?: continue
                val name = item.optString("name").take(120)
                if (name.isBlank()) continue
                tools += McpTool(
                    name = name,
                    description = item.optString("description").take(500),
                    readOnly = item.optJSONObject("annotations")?.optBoolean("readOnlyHint", false) == true,
                    inputSchema = item.optJSONObject("inputSchema") ?: JSONObject(),
                )
            }
            // A missing or blank nextCursor marks the last page.
            cursor = result.optString("nextCursor").takeIf { it.isNotBlank() }
            if (cursor == null) return tools to true
            // If the 500-tool cap is reached on page 3 while a cursor is still present, the list
            // is returned as incomplete.
            if (tools.size >= MAX_TOOLS || page == 19) return tools to false
        }
        return tools to false
    }

    // id may be an Int or a String; callTool passes a UUID string.
    private fun rpc(token: String, id: Any, method: String, params: JSONObject): JSONObject =
        http("POST", "/api/mcp", token, JSONObject().put("jsonrpc", "2.0").put("id", id).put("method", method).put("params", params))

    private fun http(method: String, path: String, token: String, body: JSONObject?): JSONObject {
        // The token must be 16 to 1024 characters inclusive and contain no control characters,
        // which keeps the Authorization header a single line.
        require(token.length in MIN_TOKEN_LENGTH until MAX_TOKEN_LENGTH + 1 && token.none(Char::isISOControl)) { "Enter a valid workspace API key." }
        val payload = body?.toString()?.toByteArray(Charsets.UTF_8)
        assertCurrent()
        transport?.let {
            // With an injected transport the scope is checked once more, right before the handoff,
            // because no network setup happens in between.
            assertCurrent()
            return it(method, path, token, payload)
        }
        val connection = URL(origin + path).openConnection() as HttpsURLConnection
        connection.requestMethod = method
        connection.connectTimeout = TIMEOUT_MS
        connection.readTimeout = TIMEOUT_MS
        // Redirects are not followed, so a 3xx response lands in the non-2xx branch instead of
        // carrying the bearer token to another location.
        connection.instanceFollowRedirects = false
        connection.useCaches = false
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.setRequestProperty("X-Client-App", "android/0.2.5")
        connection.setRequestProperty("Accept", "application/json, text/event-stream")
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
        try {
            assertCurrent()
            payload?.let { bytes -> connection.outputStream.use { it.write(bytes) } }
            val code = connection.responseCode
            val input = if (code in 200..299) connection.inputStream else connection.errorStream
            if (code !in 200..299) throw NativeMcpFailure("MCP_HTTP_$code", when (code) {
                401 -> "The MCP key was rejected."
                403 -> "The MCP key does not have access to this workspace."
                429 -> "The MCP service is rate limited; try again shortly."
                else -> "The CRM MCP service could not verify this connection."
            }, code)
            val text = input?.use(::readBounded)?.toString(Charsets.UTF_8) ?: throw IllegalStateException("The CRM MCP service returned no response.")
            // For an event stream, the last non-empty data line other than [DONE] is parsed. If
            // two data events arrive, only the second is used.
            val json = if ((connection.contentType ?: "").lowercase(Locale.ROOT).contains("text/event-stream")) {
                text.lineSequence().filter { it.startsWith("data:") }.map { it.removePrefix("data:").trim() }
                    .filter { it.isNotEmpty() && it != "[DONE]" }.lastOrNull() ?: throw IllegalStateException("The CRM MCP service returned no event.")
            } else text.trim()
            // The scope is checked again after reading, so a response that arrives after the
            // credential or session changed is discarded.
            assertCurrent()
            return JSONObject(json)
        } catch (failure: Exception) {
            // An IllegalStateException keeps its own message; every other exception is replaced
            // with one generic message.
            if (failure is IllegalStateException) throw failure
            throw IllegalStateException("Could not reach or read the CRM MCP service.")
        } finally {
            connection.disconnect()
        }
    }

    private fun assertCurrent() {
        // current is an injected predicate, so the client has no notion of staleness of its own.
        if (!current()) throw NativeMcpFailure("MCP_SCOPE_CHANGED", "The MCP credential or session changed. This request was not sent.")
    }

    private fun readBounded(input: java.io.InputStream): ByteArray = ByteArrayOutputStream().use { output ->
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            // Size is checked before each write. With 2,097,000 bytes held and 200 more read, the
            // total of 2,097,200 exceeds 2,097,152 and reading stops.
            require(output.size() + read <= MAX_RESPONSE_BYTES) { "The CRM MCP response exceeded the supported size." }
            output.write(buffer, 0, read)
        }
        output.toByteArray()
    }

    // Only the first limit entries are examined, and blanks are dropped, so 25 entries with a
    // limit of 20 can give fewer than 20 strings.
    private fun org.json.JSONArray?.asStrings(limit: Int, maxLength: Int): List<String> =
        if (this == null) emptyList() else (0 until minOf(length(), limit)).mapNotNull { optString(it).takeIf(String::isNotBlank)?.take(maxLength) }

    private companion object {
        /**
         * Hosts must match exactly; other subdomains are not accepted.
         */
        val ALLOWED_HOSTS = setOf("app.example", "dev.app.example")
        const val MIN_TOKEN_LENGTH = 16
        const val MAX_TOKEN_LENGTH = 1024
        const val PROTOCOL_VERSION = "2025-03-26"
        /**
         * 2,097,152 bytes is 2 MiB of raw response body, before any decoding.
         */
        const val MAX_RESPONSE_BYTES = 2_097_152
        const val MAX_ARGUMENT_BYTES = 64 * 1024
        const val MAX_TOOLS = 500
        const val TIMEOUT_MS = 30_000
    }
}
