/*
 * Labels the view-only option, adding "selected" only when the permission state is exactly r; any
 * other value shows the plain label.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.PermissionReadLabel(
    permission: MutableState<String>,
) {
    Text(
        text = if (permission.value != "r") "View only" else "View only selected",
    )
}
