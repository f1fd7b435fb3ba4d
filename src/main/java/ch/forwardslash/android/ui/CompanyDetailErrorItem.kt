/*
 * Renders a lazy-list item that shows the given error text in an FsBanner.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
private fun LazyItemScope.CompanyDetailErrorItem(error: String) {
    FsBanner(error, true)
}
