/*
 * Shows a fixed label for reviewing original creation recovery, callable only inside a RowScope.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ReviewOriginalCreationRecoveryText() {
    Text("Review original creation recovery")
}
