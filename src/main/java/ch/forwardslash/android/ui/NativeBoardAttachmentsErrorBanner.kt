/*
 * Adds a single lazy-list item that shows the given message in an error-styled FsBanner.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyListScope

internal class NativeBoardAttachmentsErrorBanner(
    private val message: String,
) {
    fun LazyListScope.Render() {
        item {
            FsBanner(message, isError = true)
        }
    }
}
