/*
 * Supplies the load button's label, switching on state.loading between an in-progress message and
 * the idle call to action.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class NativeBoardCreationButtonLabel(
    private val state: NativeBoardCreationState,
) {
    @Composable
    fun RowScope.Content() {
        Text(if (state.loading) "Reading actual tenant Boards\u2026" else "Read current index and original creation")
    }
}
