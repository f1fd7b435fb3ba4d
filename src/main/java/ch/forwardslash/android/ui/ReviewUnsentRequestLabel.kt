/*
 * Provides a RowScope label with fixed text for reviewing the original Board request that was
 * never sent.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val reviewUnsentRequestLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Review unsent original Board request")
}
