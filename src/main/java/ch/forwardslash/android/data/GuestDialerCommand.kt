/*
 * Holds one keyed action request and serializes it to a JSON string.
 */
package ch.forwardslash.android.data

import org.json.JSONObject

data class GuestDialerCommand(
    val action: String,
    val id: String?,
    val payload: String?,
    val key: String,
    val previousVersion: Long? = null,
) {
    /**
     * Absent optional values become JSON null, so all five keys always appear.
     */
    fun toJson(): String = JSONObject()
        .put("action", action)
        .put("id", id ?: JSONObject.NULL)
        .put("payload", payload ?: JSONObject.NULL)
        .put("key", key)
        .put("previousVersion", previousVersion ?: JSONObject.NULL)
        .toString()
}
