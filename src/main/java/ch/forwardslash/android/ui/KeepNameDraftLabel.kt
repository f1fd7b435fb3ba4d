/*
 * Provides a RowScope label whose fixed text offers to keep the local name draft as it stands.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val keepNameDraftLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Keep local name draft")
}
