/*
 * Holds a thread id, its typed links and an optional assignee id.
 */
package ch.forwardslash.android.data

data class InboxThreadSummary(
    val threadId: String,
    val links: List<InboxThreadLink>,
    val assigneeId: String?,
)
