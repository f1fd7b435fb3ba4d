/*
 * Labels the public-link access review: permission exactly "rw" offers switching to view-only, and
 * any other value offers edit access.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import ch.forwardslash.android.data.NativeTaskBoard

internal class BoardPermissionLabel(private val board: NativeTaskBoard) {
    @Composable
    operator fun RowScope.invoke() {
        Text(if (board.permission == "rw") "Review public-link view-only access" else "Review public-link edit access")
    }
}
