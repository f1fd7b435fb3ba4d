/*
 * Shows the tag string as a single text inside the caller's row.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.TagRowContent(
    tag: String
) {
    Text(tag)
}
