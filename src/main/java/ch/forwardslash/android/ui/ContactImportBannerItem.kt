/*
 * Shows a fixed message as an info FsBanner inside a lazy list item.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class ContactImportBannerItem(private val message: String) {
    @Composable
    fun LazyItemScope.Content() {
        FsBanner(message = message)
    }
}
