/*
 * Shows a fixed open-linked-campaign label, usable only where a RowScope receiver is available.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.OpenLinkedCampaignText() {
    Text("Open linked campaign")
}
