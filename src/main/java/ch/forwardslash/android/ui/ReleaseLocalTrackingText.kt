/*
 * Shows a fixed release-local-tracking label; the RowScope receiver means it can only be called
 * inside row content.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ReleaseLocalTrackingText() {
    Text("Release local tracking")
}
