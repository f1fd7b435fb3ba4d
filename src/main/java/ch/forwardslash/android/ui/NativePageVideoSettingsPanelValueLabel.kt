/*
 * Shows a boolean setting as the text On or Off inside a row.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.NativePageVideoSettingsPanelValueLabel(value: Boolean) {
    Text(if(value)"On" else"Off")
}
