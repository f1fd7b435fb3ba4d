/*
 * Dismisses the task detail view by clearing the shared selected task.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ch.forwardslash.android.data.CrmTask

@Composable
internal fun TaskListScreenCloseButton(
    selectedTask: MutableState<CrmTask?>,
) {
    // Remembered without keys, so later recompositions reuse the first captured state holder.
    val onClick = remember {
        {
            selectedTask.value = null
        }
    }
    TextButton(onClick = onClick) { Text("Close") }
}
