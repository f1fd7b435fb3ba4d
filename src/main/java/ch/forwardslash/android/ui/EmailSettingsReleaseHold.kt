/*
 * Renders a button that drops a locally held email-settings command and reloads the settings from
 * the API. The button's enabled flag and its click handler ask canReleaseSettingsMutationHold the
 * same question: the pending and reviewed commands, the fresh flag, and busy or loading merged
 * into one flag. When allowed, the handler clears the hold state, posts a notice, and passes every
 * shared state holder to loadEmailSettings.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import ch.forwardslash.android.data.CrmEmailSettings
import ch.forwardslash.android.data.EmailSettingsCommand
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.SettingsEmailSignature
import ch.forwardslash.android.data.canReleaseSettingsMutationHold
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun EmailSettingsReleaseHold(
    pending: MutableState<EmailSettingsCommand?>,
    reviewed: MutableState<EmailSettingsCommand?>,
    fresh: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    releaseOpen: MutableState<Boolean>,
    confirmation: MutableState<EmailSettingsCommand?>,
    notice: MutableState<String?>,
    error: MutableState<String?>,
    scope: CoroutineScope,
    api: ForwardslashApi,
    onSessionExpired: () -> Unit,
    workspaceId: String,
    viewerUserId: MutableState<String>,
    viewerRole: MutableState<String?>,
    settings: MutableState<CrmEmailSettings?>,
    blackout: MutableState<List<String>?>,
    signatures: SnapshotStateMap<String, SettingsEmailSignature>,
    selectedSender: MutableState<String?>,
) {
    // Keyed on every parameter, so a new lambda is built whenever a state holder, the scope, the
    // API or a callback is replaced. The values inside the holders are read only when the button
    // is clicked.
    val onRelease: () -> Unit = remember(pending, reviewed, fresh, busy, loading, releaseOpen, confirmation, notice, error, scope, api, onSessionExpired, workspaceId, viewerUserId, viewerRole, settings, blackout, signatures, selectedSender) {
        {
            // The check runs again at click time because the enabled flag was computed at the last
            // composition. If a load or mutation has started since then, the click does nothing.
            if (canReleaseSettingsMutationHold(pending.value, reviewed.value, fresh.value, busy.value || loading.value)) {
                // Drop the local hold and reload, since the outcome of the held mutation is still unknown.
                pending.value = null
                reviewed.value = null
                // This also closes releaseOpen, as the Close button does.
                releaseOpen.value = false
                fresh.value = false
                confirmation.value = null
                notice.value = "Local hold released; the original email-setting outcome remains unconfirmed."
                // Called after the clears, so the reload starts with no pending or reviewed
                // command and with fresh set to false. It updates the same holders.
                loadEmailSettings(
                    scope,
                    loading,
                    busy,
                    pending,
                    error,
                    fresh,
                    reviewed,
                    releaseOpen,
                    onSessionExpired,
                    workspaceId,
                    api,
                    viewerUserId,
                    viewerRole,
                    settings,
                    blackout,
                    signatures,
                    selectedSender,
                )
            }
        }
    }
    TextButton(
        onClick = onRelease,
        enabled = canReleaseSettingsMutationHold(pending.value, reviewed.value, fresh.value, busy.value || loading.value),
    ) { Text("Release local hold") }
}
