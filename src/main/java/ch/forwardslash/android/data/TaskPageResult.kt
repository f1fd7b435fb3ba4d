/*
 * Either a loaded TaskPage or a failure carrying a message string.
 */
package ch.forwardslash.android.data

sealed interface TaskPageResult {
    data class Ready(val page: TaskPage) : TaskPageResult
    data class Failed(val message: String) : TaskPageResult
}
