/*
 * Shows a fixed open-delivery-project label; as a RowScope extension it must be called inside row
 * content.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.OpenDeliveryProjectText() {
    Text("Open delivery project")
}
