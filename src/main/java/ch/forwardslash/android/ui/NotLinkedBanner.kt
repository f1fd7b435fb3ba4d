/*
 * Passes a fixed not-linked message and false to FsBanner. The LazyItemScope receiver means it can
 * only be called inside lazy list items.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.NotLinkedBanner() {
    FsBanner("This queue item is not linked to a readable email thread.", false)
}
