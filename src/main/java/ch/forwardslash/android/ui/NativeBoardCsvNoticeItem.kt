/*
 * Shows text as a lazy-list banner through the one-argument FsBanner call.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.NativeBoardCsvNoticeItem(
    text: String,
) {
    FsBanner(text)
}
