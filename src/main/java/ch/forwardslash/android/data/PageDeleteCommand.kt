/*
 * Holds the fields of one page deletion attempt and serializes them to a flat JSON object.
 */
package ch.forwardslash.android.data

import org.json.JSONObject

data class PageDeleteCommand(
    val pageId: String,
    val title: String,
    val expectedUpdatedAt: String,
    val attemptId: String,
) {
    /**
     * These keys are the ones parsePageDeleteCommand reads back.
     */
    fun toJson(): String = JSONObject()
        .put("pageId", pageId).put("title", title)
        .put("expectedUpdatedAt", expectedUpdatedAt).put("attemptId", attemptId).toString()
}
