/*
 * Provides a RowScope label with fixed text for starting a Board rename.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val renameBoardLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Rename Board")
}
