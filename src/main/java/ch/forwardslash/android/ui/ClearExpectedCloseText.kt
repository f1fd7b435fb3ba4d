/*
 * Shows a fixed clear-expected-close label, callable only within a RowScope such as button
 * content.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ClearExpectedCloseText() {
    Text("Clear expected close")
}
