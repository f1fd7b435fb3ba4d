/*
 * Shows the fixed text "Back to inbox". It can only be called where a RowScope receiver exists.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.BackToInboxLabel() {
    Text("Back to inbox")
}
