/*
 * Provides a RowScope label whose fixed text offers to discard an unsent request; the label
 * performs no discard itself.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val discardUnsentRequestLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Discard unsent request")
}
