/*
 * Shows a fixed label for reviewing the retained original draft, callable only within RowScope
 * content.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ReviewRetainedDraftText() {
    Text("Review retained original draft")
}
