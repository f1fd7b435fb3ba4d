/*
 * Shows a fixed edit-opportunity label; the RowScope receiver means it can only be called inside
 * row content such as buttons.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.EditOpportunityText() {
    Text("Edit opportunity")
}
