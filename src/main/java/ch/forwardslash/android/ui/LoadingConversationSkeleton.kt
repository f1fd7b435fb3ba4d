/*
 * Passes the caption "Loading conversation" to FsLoadingSkeleton. The LazyItemScope receiver
 * limits it to lazy list items.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.LoadingConversationSkeleton() {
    FsLoadingSkeleton("Loading conversation")
}
