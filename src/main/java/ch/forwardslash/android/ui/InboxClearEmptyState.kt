/*
 * Passes the title "Inbox is clear" and a no-matching-filters message to FsEmptyState. It can only
 * be called inside lazy list items.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.InboxClearEmptyState() {
    FsEmptyState("Inbox is clear", "No items match these filters.")
}
