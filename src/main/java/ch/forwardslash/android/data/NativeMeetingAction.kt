/*
 * Holds one meeting action item and builds its JSON form for sending.
 */
package ch.forwardslash.android.data

import org.json.JSONObject

data class NativeMeetingAction(
    val title: String,
    val assignee: String?,
    val dueDate: String?,
    val hasAssignee: Boolean = true,
) {
    /**
     * A missing due date or assignee is written as explicit JSON null, and the assignee key is
     * left out entirely when hasAssignee is false.
     */
    fun json(): JSONObject = JSONObject()
        .put("title", title)
        .put("due_date", dueDate ?: JSONObject.NULL)
        .also { value ->
            if (hasAssignee) value.put("assignee", assignee ?: JSONObject.NULL)
        }
}
