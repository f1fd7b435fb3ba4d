/*
 * Shows a fixed message as an error-styled banner inside a lazy list item.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class InboxMessageBanner(
    private val message: String,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        FsBanner(message, isError = true)
    }
}
