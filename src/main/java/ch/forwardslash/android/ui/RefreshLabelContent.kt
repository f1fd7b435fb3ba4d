/*
 * Renders the label inside a row for a refresh button, choosing its wording from the shared
 * pending-outcome state.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal data class RefreshLabelContent(
    val pendingJson: MutableState<String?>,
) {
    @Composable
    operator fun RowScope.invoke() {
        // A null pendingJson means no outcome is pending.
        Text(if (pendingJson.value == null) "Refresh submissions" else "Refresh current outcome")
    }
}
