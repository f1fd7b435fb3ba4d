/*
 * Models a workspace agent, decides whether it accepts a given saved list, and falls back to a
 * fixed label when it has no name.
 */
package ch.forwardslash.android.data

data class SavedListAgent(
    val id: String,
    val workspaceId: String,
    val name: String?,
    val status: String,
    val version: Int,
    val triggerType: String?,
    val triggerSourceId: String?,
) {
    /**
     * A blank name and a null name both show the fallback label.
     */
    val label: String get() = name?.takeIf { it.isNotBlank() } ?: "Unnamed agent"

    /** Archived agents never accept; otherwise an untriggered agent does, or an active one triggered by this list. */
    fun accepts(listId: String) = status != "archived"
        && (triggerType == null || (triggerType == "list" && triggerSourceId == listId && status == "active"))
}
