/*
 * Shows the fixed text "Open actual meeting notes". It can only be called where a RowScope
 * receiver exists.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.OpenActualMeetingNotesLabel() {
    Text("Open actual meeting notes")
}
