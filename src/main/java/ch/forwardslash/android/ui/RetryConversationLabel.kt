/*
 * Shows the fixed text "Retry conversation". The RowScope receiver means it can only be called
 * from row content.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.RetryConversationLabel() {
    Text("Retry conversation")
}
