/*
 * Shows a fixed caption for discarding an unsent field request, callable only inside RowScope
 * content.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.DiscardRequestLabel() =
    Text("Discard unsent field request")
