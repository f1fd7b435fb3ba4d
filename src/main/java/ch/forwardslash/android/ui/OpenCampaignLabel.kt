/*
 * Shows the fixed text "Open campaign". It can only be called inside a RowScope receiver, such as
 * a Row's content.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.OpenCampaignLabel() {
    Text("Open campaign")
}
