/*
 * Carries one triage action on a queue item and turns it into a JSON string.
 */
package ch.forwardslash.android.data

import org.json.JSONObject

data class InboxTriageCommand(
    val queueId: String,
    val type: String,
    val itemId: String,
    val status: String,
    val deferTomorrow: Boolean,
    val key: String,
    val closeSelection: Boolean,
) {
    /**
     * Puts every property under its own name in one flat object, with booleans kept as JSON
     * booleans, e.g. "closeSelection":false.
     */
    fun toJson(): String = JSONObject()
        .put("queueId", queueId)
        .put("type", type)
        .put("itemId", itemId)
        .put("status", status)
        .put("deferTomorrow", deferTomorrow)
        .put("key", key)
        .put("closeSelection", closeSelection)
        .toString()
}
