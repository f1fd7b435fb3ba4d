/*
 * Renders the fixed notice "No email addresses." as lazy-list item content.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The onSurfaceVariant colour from the current theme makes it read as muted text.
 */
internal val NoEmailsItem: @Composable (LazyItemScope.() -> Unit) = {
    Text(text = "No email addresses.", color = MaterialTheme.colorScheme.onSurfaceVariant)
}
