/*
 * Fills an empty lazy-list item by passing a fixed title and hint to FsEmptyState.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.NoTasksEmptyState() {
    FsEmptyState("No tasks on this board", "Add a task to get started.")
}
