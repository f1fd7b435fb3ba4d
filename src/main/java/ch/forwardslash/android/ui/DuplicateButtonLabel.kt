/*
 * Supplies the fixed "Duplicate" label text for a button's row content.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * "Duplicate" text button label content.
 */
object DuplicateButtonLabel {
    /**
     * Being an operator extension on RowScope, it renders only inside row content such as buttons.
     */
    @Composable
    operator fun RowScope.invoke() { Text("Duplicate") }
}
