/*
 * Holds one board task. All of its dates are kept as strings, and its people are held in separate
 * lists of strings.
 */
package ch.forwardslash.android.data

data class NativeBoardTask(
    val seq: Int,
    val text: String,
    val description: String?,
    val status: String?,
    val priority: String,
    val due: String?,
    val tags: List<String>,
    val anonymousAssignees: List<String>,
    val assignees: List<String>,
    val invitedAssignees: List<String>,
    val watchers: List<String>,
    val opportunityId: String?,
    val completedAt: String?,
    val createdAt: String,
    val updatedAt: String
)
