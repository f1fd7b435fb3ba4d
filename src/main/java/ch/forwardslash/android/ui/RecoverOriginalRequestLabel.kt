/*
 * Supplies row-scoped text, which fits a Material3 button's content slot, for recovering the exact
 * original Board request.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val recoverOriginalRequestLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Recover exact original Board request")
}
