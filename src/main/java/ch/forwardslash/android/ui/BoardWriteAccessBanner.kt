/*
 * Defines a lazy-list item whose banner warns that Board write access is unconfirmed while
 * original requests stay retained.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal val boardWriteAccessBanner: @Composable LazyItemScope.() -> Unit = {
    FsBanner(
        message = "Board write access could not be confirmed. Read the actual original workspace and Board before another change. Original requests remain retained.",
    )
}
