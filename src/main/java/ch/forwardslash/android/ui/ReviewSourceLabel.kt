/*
 * Shows a fixed caption about the source and local release, callable only inside RowScope content
 * such as a button.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ReviewSourceLabel() =
    Text("Review actual source and local release")
