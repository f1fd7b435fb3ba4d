/*
 * MCP endpoint of the stand-in (McpClient): POST /api/mcp takes JSON-RPC 2.0 with the workspace key as
 * Bearer (issue one with op("issueKey", email, workspaceId); whoami is AuthRoutes'). initialize answers
 * the protocol version, tools/list the tools below, tools/call runs one on the key's workspace:
 * get_contact (read-only: the contact and its channel sets in snake form) and the channel tools
 * add/update/remove_contact_email and _phone, which change the contact as its channel routes do
 * (ContactsRoutes.addChannel/editChannel/removeChannel). add and update answer the changed row, the
 * whole list and the primary; remove (only with confirm true; removing the primary of several takes
 * replacement_id) answers removed and the primary. Tool failures answer isError with
 * structuredContent.error.code (not_found, invalid_arguments, replacement_required).
 */
package ch.forwardslash.android.server

import ch.forwardslash.android.server.ContactsRoutes.addChannel
import ch.forwardslash.android.server.ContactsRoutes.arr
import ch.forwardslash.android.server.ContactsRoutes.editChannel
import ch.forwardslash.android.server.ContactsRoutes.nul
import ch.forwardslash.android.server.ContactsRoutes.removeChannel
import org.json.JSONArray
import org.json.JSONObject

object McpRoutes : Routes {
    private fun tool(name: String, description: String, readOnly: Boolean, vararg required: String) = JSONObject()
        .put("name", name).put("description", description)
        .put("annotations", JSONObject().put("readOnlyHint", readOnly))
        .put("inputSchema", JSONObject().put("type", "object").put("required", JSONArray(required.toList())))

    private val tools = listOf(
        tool("get_contact", "Read one contact with its emails and phones.", true, "contact_id"),
        tool("add_contact_email", "Add an email address to a contact.", false, "contact_id", "email"),
        tool("update_contact_email", "Change a contact's email address, its type or make it primary.", false, "contact_id", "email_id"),
        tool("remove_contact_email", "Remove an email address from a contact.", false, "contact_id", "email_id", "confirm"),
        tool("add_contact_phone", "Add a phone number to a contact.", false, "contact_id", "raw"),
        tool("update_contact_phone", "Change a contact's phone number, its type or make it primary.", false, "contact_id", "phone_id"),
        tool("remove_contact_phone", "Remove a phone number from a contact.", false, "contact_id", "phone_id", "confirm"),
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
        val schema = tools.firstOrNull { it.getString("name") == name } ?: throw ToolError("unknown_tool")
        val required = schema.getJSONObject("inputSchema").getJSONArray("required")
        if ((0 until required.length()).any { !args.has(required.getString(it)) }) throw ToolError("invalid_arguments")
        val c = store.get(req.tenant, "contacts", args.optString("contact_id"))?.takeIf { it.isNull("archivedAt") }
            ?: throw ToolError("not_found")
        if (name == "get_contact") return JSONObject()
            .put("contact", JSONObject().put("id", c.getString("id")).put("tenantId", req.tenant).put("name", nul(c.opt("name")))
                .put("archivedAt", JSONObject.NULL))
            .put("emails", JSONArray(arr(c, "emails").map(::snake))).put("phones", JSONArray(arr(c, "phones").map(::snake)))
        val kind = if (name.endsWith("_email")) "emails" else "phones"
        val target = args.optString(if (kind == "emails") "email_id" else "phone_id")
        // The tool's snake arguments as the channel routes take them.
        val body = JSONObject().apply {
            for (key in listOf("email", "raw", "type")) if (args.has(key)) put(key, args.getString(key))
            if (args.optBoolean("is_primary")) put("isPrimary", true)
        }
        return try {
            when (name.substringBefore("_contact_")) {
                "add" -> addChannel(req, c, kind, body).first
                "update" -> editChannel(req, c, kind, target, body)
                else -> {
                    if (args.opt("confirm") != true) throw ToolError("invalid_arguments")
                    val removed = removeChannel(req, c, kind, target, args.optString("replacement_id").ifEmpty { null })
                    JSONObject().put("removed", removed.get("deleted")).put("primary", removed.get("primary"))
                }
            }
        } catch (error: ApiError) {
            throw ToolError(if (error.status == 400) "invalid_arguments" else error.code.lowercase())
        }
    }
}
