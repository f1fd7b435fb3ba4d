/*
 * Renders the "Opportunities" section heading for a lazy list in titleMedium style.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The padding and style match the "Phone numbers" heading, so the sections line up; the 8 dp top
 * gap separates it from the item above.
 */
internal val OpportunitiesHeaderItem: @Composable (LazyItemScope.() -> Unit) = {
    Text(text = "Opportunities", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 8.dp))
}
