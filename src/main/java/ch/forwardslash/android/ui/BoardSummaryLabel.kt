/*
 * Shows the fixed "Board summary" text label, usable only where a RowScope receiver exists.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.BoardSummaryLabel() {
    Text("Board summary")
}
