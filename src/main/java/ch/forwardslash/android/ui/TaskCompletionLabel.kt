/*
 * Labels a completion toggle inside a row, showing "Reopen" only when completed is true, so both
 * false and null show "Complete".
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ch.forwardslash.android.data.CrmTask

@Composable
internal fun RowScope.TaskCompletionLabel(
    task: CrmTask,
) {
    Text(if (task.completed == true) "Reopen" else "Complete")
}
