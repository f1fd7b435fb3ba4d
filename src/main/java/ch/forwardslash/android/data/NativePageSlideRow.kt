/*
 * Wraps one stored slide row; config and immutable both re-parse raw on every read.
 */
package ch.forwardslash.android.data

import org.json.JSONObject

data class NativePageSlideRow(
    val id: String,
    val pageId: String,
    val type: String,
    val createdAt: String,
    val updatedAt: String,
    val rank: String,
    val raw: String,
) {
    val config: JSONObject get() = JSONObject(raw).getJSONObject("config")

    /**
     * raw without config and updatedAt, so rows differing only in those fields give the same
     * string.
     */
    val immutable: String
        get() = nativePageSlideJson(
            JSONObject(raw).apply {
                remove("config")
                remove("updatedAt")
            },
        )
}
