/*
 * Shows fixed text saying no authorized board projection is available, callable only inside a lazy
 * list item.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.NoProjectionLabel() =
    Text("No current authorized board projection is available.")
