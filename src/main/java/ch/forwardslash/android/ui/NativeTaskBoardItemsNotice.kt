/*
 * Shows the given text as a plain FsBanner in a lazy list item. Unlike the warning item, it passes
 * no alert flag.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class NativeTaskBoardItemsNotice(private val text: String) {
    @Composable
    fun LazyItemScope.Content() {
        FsBanner(text)
    }
}
