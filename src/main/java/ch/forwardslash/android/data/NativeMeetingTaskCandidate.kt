/*
 * Value describing a task by a required id; every other field may be null.
 */
package ch.forwardslash.android.data

data class NativeMeetingTaskCandidate(
    val id: String,
    val text: String?,
    val sourceMeetingId: String?,
    val createdBy: String?,
    val completedAt: String?
)
