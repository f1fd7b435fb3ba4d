/*
 * Captures a page and its slide rows; baseline and authoredPage each rebuild a string through
 * nativePageSlideJson on every read.
 */
package ch.forwardslash.android.data

import org.json.JSONArray
import org.json.JSONObject

data class NativePageSlideSnapshot(
    val original: NativePageOriginal,
    val actorId: String,
    val page: String,
    val rows: List<NativePageSlideRow>,
) {
    val baseline: String
        get() = nativePageSlideJson(
            JSONObject().put("page", JSONObject(page))
                .put("blocks", JSONArray(rows.map { JSONObject(it.raw) })),
        )

    /**
     * Drops views, updatedAt and updatedBy, so only changes outside those fields alter the string.
     */
    val authoredPage: String
        get() = nativePageSlideJson(
            JSONObject(page).apply {
                remove("views")
                remove("updatedAt")
                remove("updatedBy")
            },
        )
}
