/*
 * Renders the fixed notice "No phone numbers." as lazy-list item content.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The colour is onSurfaceVariant, read from MaterialTheme at composition time, so it follows theme
 * changes.
 */
internal val NoPhonesItem: @Composable (LazyItemScope.() -> Unit) = {
    Text(text = "No phone numbers.", color = MaterialTheme.colorScheme.onSurfaceVariant)
}
