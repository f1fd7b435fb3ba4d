/*
 * Holds one tool's name, description, read-only flag and JSON input schema.
 */
package ch.forwardslash.android.data

import org.json.JSONObject

data class McpTool(val name: String, val description: String, val readOnly: Boolean, val inputSchema: JSONObject)
