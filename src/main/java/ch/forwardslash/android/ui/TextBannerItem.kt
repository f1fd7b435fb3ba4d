/*
 * Wraps a fixed string so a lazy list item shows it through FsBanner.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class TextBannerItem(private val text: String) {
    @Composable
    fun LazyItemScope.Emit() {
        FsBanner(text)
    }
}
