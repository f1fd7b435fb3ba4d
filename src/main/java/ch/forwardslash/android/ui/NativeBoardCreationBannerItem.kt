/*
 * Shows the message through FsBanner, passing true as its second argument.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class NativeBoardCreationBannerItem(
    private val message: String,
) {
    @Composable
    fun LazyItemScope.Content() {
        FsBanner(message, true)
    }
}
