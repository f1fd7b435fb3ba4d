/*
 * Row content for a task's completion button label.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ch.forwardslash.android.data.CrmTask

internal class CompleteLabelContent(
    private val task: CrmTask
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // Only an explicit true shows "Reopen"; a false or null completed value shows "Complete".
        Text(if (task.completed == true) "Reopen" else "Complete")
    }
}
