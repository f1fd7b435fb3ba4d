/*
 * MCP endpoint of the stand-in (McpClient): POST /api/mcp takes JSON-RPC 2.0 with the workspace key as
 * Bearer (issue one with op("issueKey", email, workspaceId); whoami is AuthRoutes'). initialize answers
 * the protocol version, tools/list the tools below, tools/call runs one on the key's workspace:
 * get_contact (read-only: the contact and its channel sets in snake form) and add_contact_email (adds
 * an email as the contact's email route does and answers the changed row, the whole list and the
 * primary). Tool failures answer isError with structuredContent.error.code (not_found, invalid_arguments).
 */
package ch.forwardslash.android.server

import ch.forwardslash.android.server.ContactsRoutes.arr
import ch.forwardslash.android.server.ContactsRoutes.history
import ch.forwardslash.android.server.ContactsRoutes.nul
import org.json.JSONArray
import org.json.JSONObject

object McpRoutes : Routes {
    private val emailPattern = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")

    private fun tool(name: String, description: String, readOnly: Boolean, vararg required: String) = JSONObject()
        .put("name", name).put("description", description)
        .put("annotations", JSONObject().put("readOnlyHint", readOnly))
        .put("inputSchema", JSONObject().put("type", "object").put("required", JSONArray(required.toList())))

    private val tools = listOf(
        tool("get_contact", "Read one contact with its emails and phones.", true, "contact_id"),
        tool("add_contact_email", "Add an email address to a contact.", false, "contact_id", "email"),
    )

    private fun snake(e: JSONObject) = JSONObject(e.toString()).apply { put("is_primary", remove("isPrimary")) }

    private class ToolError(val code: String) : RuntimeException(code)

    override fun install(server: StandInServer) = with(server) {
        route("POST", "/api/mcp") { req ->
            val call = req.json
            val params = call.optJSONObject("params") ?: JSONObject()
            val result = when (call.optString("method")) {
                "initialize" -> JSONObject().put("protocolVersion", "2025-03-26")
                    .put("capabilities", JSONObject().put("tools", JSONObject()))
                    .put("serverInfo", JSONObject().put("name", "stand-in").put("version", "1"))
                "tools/list" -> JSONObject().put("tools", JSONArray(tools))
                "tools/call" -> try {
                    val data = callTool(req, params.optString("name"), params.optJSONObject("arguments") ?: JSONObject())
                    JSONObject().put("structuredContent", data).put("isError", false)
                        .put("content", JSONArray().put(JSONObject().put("type", "text").put("text", data.toString())))
                } catch (error: ToolError) {
                    JSONObject().put("isError", true)
                        .put("structuredContent", JSONObject().put("error", JSONObject().put("code", error.code)))
                }
                else -> null
            }
            val reply = JSONObject().put("jsonrpc", "2.0").put("id", call.opt("id") ?: JSONObject.NULL)
            Response(200, (if (result != null) reply.put("result", result)
                else reply.put("error", JSONObject().put("code", -32601).put("message", "Method not found"))).toString().toByteArray())
        }
    }

    private fun StandInServer.callTool(req: Request, name: String, args: JSONObject): JSONObject {
        val c = store.get(req.tenant, "contacts", args.optString("contact_id"))?.takeIf { it.isNull("archivedAt") }
            ?: throw ToolError("not_found")
        return when (name) {
            "get_contact" -> JSONObject()
                .put("contact", JSONObject().put("id", c.getString("id")).put("tenantId", req.tenant).put("name", nul(c.opt("name")))
                    .put("archivedAt", JSONObject.NULL))
                .put("emails", JSONArray(arr(c, "emails").map(::snake))).put("phones", JSONArray(arr(c, "phones").map(::snake)))
            "add_contact_email" -> {
                val email = args.optString("email").trim().lowercase()
                if (!emailPattern.matches(email)) throw ToolError("invalid_arguments")
                val entries = arr(c, "emails")
                val existing = entries.firstOrNull { it.getString("email") == email }
                val entry = existing ?: JSONObject().put("id", newId("em")).put("email", email).put("type", "office")
                    .put("isPrimary", entries.isEmpty()).put("status", "unknown")
                args.optString("type").trim().takeIf { it.isNotEmpty() }?.let { entry.put("type", it) }
                if (args.optBoolean("is_primary")) (entries + entry).forEach { it.put("isPrimary", it === entry) }
                c.put("emails", JSONArray(entries.filter { it !== existing } + entry))
                c.put("history", JSONArray(listOf(history("custom", "Channel added")) + arr(c, "history")))
                store.update(req.tenant, "contacts", c.getString("id"), c)
                JSONObject().put("email", snake(entry)).put("emails", JSONArray(arr(c, "emails").map(::snake)))
                    .put("primary", nul(arr(c, "emails").firstOrNull { it.optBoolean("isPrimary") }?.getString("id")))
            }
            else -> throw ToolError("unknown_tool")
        }
    }
}
