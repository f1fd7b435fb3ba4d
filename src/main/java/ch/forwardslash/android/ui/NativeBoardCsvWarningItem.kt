/*
 * Shows text as a lazy-list banner, passing true to FsBanner.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.NativeBoardCsvWarningItem(
    text: String,
) {
    FsBanner(text, true)
}
