/*
 * Shows the given text in a lazy-list FsBanner, without the true flag that the error banner
 * passes.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class McpInfoBannerItem(private val text: String) : LazyItemScope.() -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope) {
        FsBanner(text)
    }
}
