/*
 * Provides a RowScope label whose fixed text invites reviewing the actual Board and local release.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val reviewActualBoardLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Review actual Board and local release")
}
