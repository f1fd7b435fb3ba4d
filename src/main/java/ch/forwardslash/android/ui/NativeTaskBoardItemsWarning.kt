/*
 * Shows the given text as an error-styled FsBanner inside a lazy list item.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class NativeTaskBoardItemsWarning(
    private val text: String,
) {
    @Composable
    fun LazyItemScope.Content() {
        FsBanner(text, isError = true)
    }
}
