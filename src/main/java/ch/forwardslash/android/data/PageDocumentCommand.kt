/*
 * Carries a page document action and its document, writing an explicit JSON null for a missing
 * page id or timestamp.
 */
package ch.forwardslash.android.data

import org.json.JSONObject

data class PageDocumentCommand(val action: String, val pageId: String?, val document: String, val expectedUpdatedAt: String?, val key: String) {
    fun toJson(): String = JSONObject()
        .put("action", action).put("pageId", pageId ?: JSONObject.NULL)
        .put("document", document).put("expectedUpdatedAt", expectedUpdatedAt ?: JSONObject.NULL)
        .put("key", key).toString()
}
