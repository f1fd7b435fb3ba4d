/*
 * Provides a RowScope label whose fixed text leads to a review of permanent Board deletion, not to
 * the deletion itself.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val reviewPermanentDeletionLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Review permanent Board deletion")
}
