/*
 * Adds a single lazy-list item that shows the given message in an FsBanner with default styling.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyListScope

internal class NativeBoardAttachmentsNoticeBanner(
    private val message: String,
) {
    fun LazyListScope.Render() {
        item {
            FsBanner(message)
        }
    }
}
