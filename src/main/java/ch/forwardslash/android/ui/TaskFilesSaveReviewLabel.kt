/*
 * Shows a fixed text label for the task files review action; callable only within a RowScope.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.TaskFilesSaveReviewLabel() {
    Text("Task files, save and original deletion review")
}
