/*
 * Renders a button that drops a locally held retention command and reloads settings from the
 * server. Whether the button is enabled, and whether the click does anything, are decided by one
 * check: canReleaseSettingsMutationHold, given the pending and reviewed commands, the fresh flag,
 * and busy and loading merged into one flag. The caller owns all state as MutableState holders.
 * This function only resets them and then passes them on to loadRetentionSettings.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.RetentionCommand
import ch.forwardslash.android.data.RetentionHold
import ch.forwardslash.android.data.RetentionRuleDraft
import ch.forwardslash.android.data.RetentionRun
import ch.forwardslash.android.data.RetentionSettings
import ch.forwardslash.android.data.canReleaseSettingsMutationHold
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ReleaseHoldButton(
    pending: MutableState<RetentionCommand?>,
    reviewed: MutableState<RetentionCommand?>,
    fresh: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    releaseOpen: MutableState<Boolean>,
    confirmation: MutableState<RetentionCommand?>,
    releaseHold: MutableState<RetentionHold?>,
    notice: MutableState<String?>,
    error: MutableState<String?>,
    scope: CoroutineScope,
    api: ForwardslashApi,
    onSessionExpired: () -> Unit,
    settings: MutableState<RetentionSettings?>,
    drafts: SnapshotStateMap<String, RetentionRuleDraft>,
    history: MutableState<List<RetentionRun>>
) {
    // The click handler checks again because state can change between the last recomposition and
    // the click, so a stale enabled button cannot release anything.
    TextButton({ if (canReleaseSettingsMutationHold(pending.value, reviewed.value, fresh.value, busy.value || loading.value)) {
        // Every hold field is cleared before the reload starts, so no pending command, review,
        // release dialog or confirmation is left over.
        pending.value = null
        reviewed.value = null
        releaseOpen.value = false
        fresh.value = false
        confirmation.value = null
        releaseHold.value = null
        // The notice only says the local hold is gone and that the outcome of the held command is
        // still unconfirmed.
        notice.value = "Local hold released; the original retention outcome remains unconfirmed."
        // Reload using the loader's default options
        loadRetentionSettings(
            scope, loading, busy, pending, error, fresh, reviewed, releaseOpen,
            onSessionExpired, api, settings, drafts, history
        )
    } }, enabled = canReleaseSettingsMutationHold(pending.value, reviewed.value, fresh.value, busy.value || loading.value)) {
        Text("Release local hold")
    }
}
