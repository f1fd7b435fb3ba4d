/*
 * Shows pending text by calling FsBanner with true as its second argument.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.NativeBoardConversationPendingBanner(text: String) {
    FsBanner(text, true)
}
