/*
 * Provides a RowScope label whose text offers to drop both the local name draft and its old
 * baseline.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val discardNameDraftLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Discard local name draft and old baseline")
}
