/*
 * Groups a list of CrmTask entries with an optional nextCursor string.
 */
package ch.forwardslash.android.data

data class TaskPage(
    val tasks: List<CrmTask>,
    val nextCursor: String?,
)
