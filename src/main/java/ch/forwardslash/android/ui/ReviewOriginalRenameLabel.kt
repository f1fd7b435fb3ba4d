/*
 * Provides a RowScope label with fixed text for reviewing the original rename request.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val reviewOriginalRenameLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Review original rename")
}
