/*
 * Passes FsBanner one fixed message saying board write access is unconfirmed, callable only inside
 * a lazy list item.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.BoardWriteAccessBanner() =
    ch.forwardslash.android.ui.FsBanner(
    "Board write access could not be confirmed. Read the actual original workspace and Board before another change. Original requests remain retained.",
)
