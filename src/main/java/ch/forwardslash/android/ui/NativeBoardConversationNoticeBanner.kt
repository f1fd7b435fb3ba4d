/*
 * Shows notice text by calling FsBanner with the text alone, unlike the pending banner.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.NativeBoardConversationNoticeBanner(text: String) {
    FsBanner(text)
}
