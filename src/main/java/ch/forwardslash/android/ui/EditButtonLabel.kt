/*
 * Supplies the fixed "Edit" label text for a button's row content.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * "Edit" text button label content.
 */
object EditButtonLabel {
    /**
     * Only callable where a RowScope receiver is in scope, such as a Button content lambda.
     */
    @Composable
    operator fun RowScope.invoke() { Text("Edit") }
}
