/*
 * Shows a message through FsBanner with its second argument set to true.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.NativeBoardSharesFirstBanner(message: String) {
    FsBanner(message, true)
}
