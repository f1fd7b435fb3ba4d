/*
 * Bundles an inbox item with its phone, source status, task timing, and optional task and call
 * records.
 */
package ch.forwardslash.android.data

data class InboxRecordDetail(
    val item: InboxItem,
    val phone: String?,
    val sourceStatus: String?,
    val taskKind: String?,
    val dueAt: String?,
    val completedAt: String?,
    val task: InboxTaskRecord?,
    val call: InboxCallRecord?,
)
