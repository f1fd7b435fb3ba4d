/*
 * Click callback that stores its captured task in the shared selectedTask state when invoked.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.CrmTask

internal class SelectTaskAction(
    private val task: CrmTask,
    private val selectedTask: MutableState<CrmTask?>
) : () -> Unit {
    override fun invoke() { selectedTask.value = task }
}
