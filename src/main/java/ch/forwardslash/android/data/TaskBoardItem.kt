/*
 * One parsed task; parseTaskBoard keeps only items with a positive seq.
 */
package ch.forwardslash.android.data

data class TaskBoardItem(
    val seq: Int,
    val title: String,
    val description: String,
    val status: String?,
    val priority: String,
    val due: String?,
)
