/*
 * Shows a message through FsBanner, leaving its second parameter at the default.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.NativeBoardSharesSecondBanner(message: String) {
    FsBanner(message)
}
