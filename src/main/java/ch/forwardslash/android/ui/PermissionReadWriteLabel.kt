/*
 * Labels the view-and-update option, adding "selected" only when the permission state is exactly
 * rw; r or any other value leaves it unselected.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.PermissionReadWriteLabel(
    permission: MutableState<String>,
) {
    Text(
        text = if (permission.value != "rw") "View and update" else "View and update selected",
    )
}
