/*
 * Shows the refresh button's text. It reads as a reading-in-progress message while state.loading
 * is true and as a refresh prompt otherwise.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.NativeBoardConversationRefreshLabel(state: NativeBoardConversationState) {
    Text(if (state.loading) "Reading actual source…" else "Refresh source and original request")
}
