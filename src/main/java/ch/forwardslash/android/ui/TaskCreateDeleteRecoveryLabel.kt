/*
 * Shows a fixed caption for task create/delete recovery, callable only inside RowScope content
 * such as a button.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.TaskCreateDeleteRecoveryLabel() =
    Text("Task create/delete and original recovery")
