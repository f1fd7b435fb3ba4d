/*
 * Shows the message through FsBanner with only the message and no second argument.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class NativeBoardCreationBannerTextItem(
    private val message: String,
) {
    @Composable
    fun LazyItemScope.Content() {
        FsBanner(message)
    }
}
