/*
 * Bundles one action aimed at a page and serializes it to a JSON object string.
 */
package ch.forwardslash.android.data

import org.json.JSONObject

data class PageRecipientCommand(
    val action: String,
    val pageId: String,
    val id: String?,
    val payload: String?,
    val previousUpdatedAt: String?,
    val key: String
) {
    /**
     * A null id, payload or previousUpdatedAt is written as JSON null, so all six keys are always
     * present in the output.
     */
    fun toJson(): String = JSONObject()
        .put("action", action)
        .put("pageId", pageId)
        .put("id", id ?: JSONObject.NULL)
        .put("payload", payload ?: JSONObject.NULL)
        .put("previousUpdatedAt", previousUpdatedAt ?: JSONObject.NULL)
        .put("key", key)
        .toString()
}
