/*
 * Holds one page edit request and serializes it to a JSON string. Absent optional fields are
 * written as explicit JSON nulls rather than left out, while action and key are always present.
 */
package ch.forwardslash.android.data

import org.json.JSONObject

data class PageCommand(
    val action: String,
    val pageId: String?,
    val blockId: String?,
    val type: String?,
    val payload: String?,
    val expectedUpdatedAt: String?,
    val key: String,
) {
    fun toJson(): String = JSONObject()
        .put("action", action)
        .put("pageId", pageId ?: JSONObject.NULL)
        .put("blockId", blockId ?: JSONObject.NULL)
        .put("type", type ?: JSONObject.NULL)
        .put("payload", payload ?: JSONObject.NULL)
        .put("expectedUpdatedAt", expectedUpdatedAt ?: JSONObject.NULL)
        .put("key", key)
        .toString()
}
