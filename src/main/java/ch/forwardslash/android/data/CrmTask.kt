package ch.forwardslash.android.data

/** One task item shown in the task list. */
data class CrmTask(
    val id: String,
    val text: String,
    val kind: String?,
    val dueAt: String?,
    val completed: Boolean?,
    val assigneeId: String? = null,
    val companyId: String? = null,
    val contactId: String? = null,
    val companyName: String? = null,
    val contactName: String? = null,
    val completedAt: String? = null,
)
