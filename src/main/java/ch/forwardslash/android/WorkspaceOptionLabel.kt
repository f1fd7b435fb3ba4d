/*
 * Shows one workspace entry as a full-width label: the workspace name plus a suffix that marks the
 * account's current tenant or otherwise shows the entry's role, with no suffix when the role is
 * blank.
 */
package ch.forwardslash.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import ch.forwardslash.android.data.WorkspaceOption

@Composable
internal fun RowScope.WorkspaceOptionLabel(
    workspace: WorkspaceOption,
    account: AppState.SignedIn,
) {
    Text(
        workspace.name +
            when {
                // The current-tenant check comes first, so a current workspace with role "admin"
                // reads "Name · Current".
                workspace.id == account.tenantId -> " · Current"
                workspace.role.isNotBlank() -> " · ${workspace.role}"
                else -> ""
            },
        modifier = Modifier.fillMaxWidth(),
    )
}
