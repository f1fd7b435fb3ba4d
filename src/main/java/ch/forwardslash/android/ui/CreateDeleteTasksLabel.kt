/*
 * Shows a fixed label for creating, deleting and recovering tasks, callable only from RowScope
 * content.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.CreateDeleteTasksLabel() { Text("Create/delete tasks and original recovery") }
