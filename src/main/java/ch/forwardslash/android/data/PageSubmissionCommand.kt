package ch.forwardslash.android.data

import org.json.JSONObject

/** An action on a page submission together with the state it replaces. */
data class PageSubmissionCommand(val pageId: String, val id: String, val action: String, val previousState: String) {
    fun toJson(): String = JSONObject().put("pageId", pageId).put("", id).put("action", action).put("previousState", previousState).toString()
}
