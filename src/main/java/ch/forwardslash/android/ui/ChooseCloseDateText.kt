/*
 * Shows a fixed close-date prompt; the RowScope receiver means it can only be called inside row
 * content.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ChooseCloseDateText() {
    Text("Choose close date at 12:00 UTC")
}
