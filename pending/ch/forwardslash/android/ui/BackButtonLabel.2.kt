/*
 * Labels the back button "Back" when a back handler exists, otherwise "All pages".
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.BackButtonLabel(onBack: (() -> Unit)?) {
    Text(if (onBack != null) "Back" else "All pages")
}
