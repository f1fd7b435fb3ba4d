/*
 * Supplies the fixed "Move up" label text for a button's row content.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * "Move up" text button label content.
 */
object MoveUpButtonLabel {
    /**
     * Needs a RowScope receiver, so it is invoked from row content like a Button's.
     */
    @Composable
    operator fun RowScope.invoke() { Text("Move up") }
}
