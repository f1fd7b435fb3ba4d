/*
 * Shows the given text in a lazy-list FsBanner, passing true as its second argument.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class McpErrorBannerItem(private val text: String) : LazyItemScope.() -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope) {
        FsBanner(text, true)
    }
}
