/*
 * Renders the "Related campaigns" section heading for a lazy list, styled with titleMedium.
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
 * The 8 dp top padding and titleMedium match the other headings, so change them together to keep
 * the spacing uniform.
 */
internal val RelatedCampaignsHeaderItem: @Composable (LazyItemScope.() -> Unit) = {
    Text(text = "Related campaigns", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 8.dp))
}
