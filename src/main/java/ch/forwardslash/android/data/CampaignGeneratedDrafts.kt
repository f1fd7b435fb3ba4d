/*
 * Reparses the raw text on every access, so bad text throws only when read.
 */
package ch.forwardslash.android.data

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** The generated drafts, kept as the server's raw JSON text. */
class CampaignGeneratedDrafts(val raw: String) {
    @Throws(JSONException::class)
    fun json(): JSONObject = JSONObject(raw)

    /**
     * Also throws if emails is missing or not an array.
     */
    @get:Throws(JSONException::class)
    val rows: JSONArray
        get() = json().getJSONArray("emails")
}
