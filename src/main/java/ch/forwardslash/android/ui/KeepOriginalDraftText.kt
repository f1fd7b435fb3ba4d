/*
 * Shows a fixed keep-original-draft label, callable only within a RowScope such as button content.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.KeepOriginalDraftText() {
    Text("Keep original draft")
}
