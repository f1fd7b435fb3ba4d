/*
 * Renders a row label that prefixes the command's action with "Review original", using the
 * action's string form.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import ch.forwardslash.android.data.NativeMeetingNotesCommand

@Composable
internal fun RowScope.ReviewOriginalLabel(command: NativeMeetingNotesCommand) {
    Text("Review original ${command.action}")
}
