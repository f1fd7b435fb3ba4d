/*
 * Renders the back button text, naming the screen the button returns to.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.BackButtonLabel(backLabel: String) {
    Text("Back to $backLabel")
}

// Labels the back button "Back" when a back handler exists, otherwise "All pages".
@Composable
internal fun RowScope.BackButtonLabel(onBack: (() -> Unit)?) {
    Text(if (onBack != null) "Back" else "All pages")
}
