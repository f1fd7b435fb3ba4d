/*
 * Shows a fixed caption for discarding local task-field editors and their baselines, callable only
 * inside RowScope content.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.DiscardEditorsLabel() =
    Text("Discard local task-field editors and old baselines")
