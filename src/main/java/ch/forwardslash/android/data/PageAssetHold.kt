/*
 * Records a page asset's MIME type, byte size and attempt id, and serializes them to a JSON
 * string.
 */
package ch.forwardslash.android.data

import org.json.JSONObject

data class PageAssetHold(val pageId: String, val mime: String, val bytes: Int, val attemptId: String) {
    fun toJson(): String = JSONObject()
        .put("pageId", pageId)
        .put("mime", mime)
        .put("bytes", bytes)
        .put("attemptId", attemptId)
        .toString()
}
