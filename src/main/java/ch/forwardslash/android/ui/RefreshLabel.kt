/*
 * Shows the fixed "Refresh" text label; the RowScope receiver limits calls to Row content.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.RefreshLabel() {
    Text("Refresh")
}
