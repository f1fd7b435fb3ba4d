/*
 * Keeps a form's raw JSON text and parses it again on every property access.
 */
package ch.forwardslash.android.data

import org.json.JSONException
import org.json.JSONObject

data class NativeFormDetail(
    val id: String,
    val pageId: String,
    val raw: String,
) {
    val json: JSONObject get() = JSONObject(raw)

    val config: JSONObject get() = json.getJSONObject("config")

    /**
     * Throws JSONException when the parsed object has no updated_at string.
     */
    @get:Throws(JSONException::class)
    val updatedAt: String get() = json.getString("updated_at")
}
