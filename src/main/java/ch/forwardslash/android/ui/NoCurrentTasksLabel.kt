/*
 * Shows the empty-board message, callable only inside a lazy list item through its LazyItemScope
 * receiver.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.NoCurrentTasksLabel() =
    Text("No current tasks on this board.")
