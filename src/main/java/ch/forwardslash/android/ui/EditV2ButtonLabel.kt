/*
 * Supplies the fixed "Edit v2 text/layout" label text for a button's row content.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * "Edit v2 text/layout" text button label content.
 */
object EditV2ButtonLabel {
    /**
     * The RowScope receiver limits calls to row content; the text is a single Text composable.
     */
    @Composable
    operator fun RowScope.invoke() { Text("Edit v2 text/layout") }
}
