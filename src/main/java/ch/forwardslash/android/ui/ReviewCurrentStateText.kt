/*
 * Shows a fixed label for reviewing current state and releasing local tracking, within a RowScope.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ReviewCurrentStateText() {
    Text("Review current state and release local tracking")
}
