/*
 * Shows a task inside a row as one text line: "#", its sequence number, then its text.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import ch.forwardslash.android.data.NativeBoardTask

@Composable
private fun RowScope.NativeBoardTaskText(task: NativeBoardTask) {
  Text("#${task.seq} ${task.text}")
}
