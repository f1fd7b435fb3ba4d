/*
 * Holds one parsed task list: its identity, access flags, ordered (id, title) status pairs and its
 * items.
 */
package ch.forwardslash.android.data

data class TaskBoard(
    val id: String,
    val title: String,
    val privacy: String,
    val permission: String,
    val archived: Boolean,
    val canWrite: Boolean,
    val canManage: Boolean,
    val statuses: List<Pair<String, String>>,
    val items: List<TaskBoardItem>,
)
