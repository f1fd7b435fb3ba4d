/*
 * Renders the confirm button of a pending organization setting dialog. A click closes the dialog,
 * then passes the command and every shared screen state holder to write. The caller owns all of
 * these holders, and this button only hands them on.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.OrganizationSettings
import ch.forwardslash.android.data.PendingOrganizationSetting
import kotlinx.coroutines.CoroutineScope

/**
 * Every state holder and the drafts map go to write as they are, so the caller must pass the same
 * instances that the settings screen reads.
 */
@Composable
internal fun OrganizationSettingsActionButton(
    confirmation: MutableState<PendingOrganizationSetting?>,
    settings: MutableState<OrganizationSettings?>,
    busy: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    pending: MutableState<PendingOrganizationSetting?>,
    error: MutableState<String?>,
    notice: MutableState<String?>,
    scope: CoroutineScope,
    api: ForwardslashApi,
    workspaceId: String?,
    onSessionExpired: () -> Unit,
    drafts: SnapshotStateMap<String, String>,
    command: PendingOrganizationSetting,
    enabled: Boolean
) {
    // While enabled is false, TextButton ignores clicks, so no write starts.
    TextButton(
        onClick = {
            // Close the confirmation before sending the pending setting
            confirmation.value = null
            write(scope, settings, busy, loading, pending, error, notice, onSessionExpired, drafts, api, workspaceId, command)
        },
        enabled = enabled,
    ) {
        Text("AOK<<<<<<<<<<<<<<")
    }
}
