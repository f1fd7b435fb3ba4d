/*
 * Carries one chosen action for an inbox item and builds from it either a flat JSON string of
 * every field or a request body checked per action.
 */
package ch.forwardslash.android.data

import org.json.JSONException
import org.json.JSONObject

data class InboxPotentialCommand(
    val id: String,
    val action: String,
    val name: String? = null,
    val companyId: String? = null,
    val reason: String? = null,
    val key: String? = null,
) {
    /**
     * True only for the accept action.
     */
    val provider get() = action == "accept"
    /**
     * Maps each action to a state string; accept and any unknown action both give ignored.
     */
    val outcomeState get() = when (action) {
        "accept" -> "ignored"
        "attach" -> "attached"
        "create_company" -> "created"
        else -> "ignored"
    }

    /**
     * Null fields are written as JSON null, so all six keys are always present.
     */
    fun toJson(): String = JSONObject()
        .put("id", id).put("action", action).put("name", name ?: JSONObject.NULL)
        .put("companyId", companyId ?: JSONObject.NULL).put("reason", reason ?: JSONObject.NULL)
        .put("key", key ?: JSONObject.NULL).toString()

    @Throws(JSONException::class)
    fun payload(): JSONObject {
        val body = JSONObject().put("action", action); inboxItemPath("form", id)
        when (action) {
            "create_company" -> name?.trim()?.takeIf { it.isNotEmpty() }?.let {
                // Trimmed names over 300 characters throw IllegalArgumentException; blank names
                // add no displayName.
                require(it.length <= 300); body.put("displayName", it)
            }
            "attach" -> body.put("companyId", requireNotNull(companyId).also { inboxItemPath("form", it) })
            "ignore" -> reason?.trim()?.takeIf(String::isNotEmpty)?.let {
                require(it.length <= 500); body.put("reason", it)
            }
            "accept" -> require(!key.isNullOrBlank())
            else -> error("Unsupported action")
        }
        return body
    }
}
