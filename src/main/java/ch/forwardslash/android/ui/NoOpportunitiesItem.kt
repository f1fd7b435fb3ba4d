/*
 * Renders the fixed notice "No linked opportunities." as lazy-list item content.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * It is muted through onSurfaceVariant, matching the other empty-list notices.
 */
internal val NoOpportunitiesItem: @Composable (LazyItemScope.() -> Unit) = {
    Text(text = "No linked opportunities.", color = MaterialTheme.colorScheme.onSurfaceVariant)
}
