/*
 * Renders a button that drops a locally held register command and then reloads the register. Both
 * the button's enabled state and its click handler ask canReleaseSettingsMutationHold, passing the
 * pending and reviewed commands, the fresh flag and one combined busy-or-loading flag. On release
 * it clears the hold-related states and posts a notice. It then passes the screen's shared states
 * to loadRegister, so the reload writes into the same register, filter, error and loading states
 * the screen reads.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.DncEntry
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.SafetyRegisterCommand
import ch.forwardslash.android.data.SuppressionEntry
import ch.forwardslash.android.data.SuppressionRegister
import ch.forwardslash.android.data.canReleaseSettingsMutationHold
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ReleaseHoldButton(
    pending: MutableState<SafetyRegisterCommand?>,
    reviewed: MutableState<SafetyRegisterCommand?>,
    fresh: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    releaseOpen: MutableState<Boolean>,
    confirmation: MutableState<SafetyRegisterCommand?>,
    removeTarget: MutableState<SuppressionEntry?>,
    notice: MutableState<String?>,
    error: MutableState<String?>,
    mode: String,
    stateFilter: MutableState<String?>,
    reasonFilter: MutableState<String?>,
    query: MutableState<String>,
    scope: CoroutineScope,
    api: ForwardslashApi,
    onSessionExpired: () -> Unit,
    register: MutableState<SuppressionRegister?>,
    loadedFilter: MutableState<String>,
    needsRefresh: MutableState<Boolean>,
    dnc: MutableState<List<DncEntry>?>,
) {
    // Drops the held command locally and reloads the register without confirming the original outcome.
    fun release() {
        // The same check that enables the button runs again here, so a click does nothing if
        // pending, reviewed, fresh, busy or loading changed after the button was drawn.
        if (!canReleaseSettingsMutationHold(pending.value, reviewed.value, fresh.value, busy.value || loading.value)) return
        // Clearing pending and reviewed removes the hold. Resetting fresh means the register is
        // not treated as fresh until a later load sets it again.
        pending.value = null; reviewed.value = null; releaseOpen.value = false; fresh.value = false; confirmation.value = null; removeTarget.value = null
        notice.value = "Local hold released; the original register outcome remains unconfirmed."
        loadRegister(
            mode = mode,
            scope = scope,
            api = api,
            loading = loading,
            busy = busy,
            pending = pending,
            error = error,
            fresh = fresh,
            reviewed = reviewed,
            releaseOpen = releaseOpen,
            stateFilter = stateFilter,
            reasonFilter = reasonFilter,
            query = query,
            onSessionExpired = onSessionExpired,
            register = register,
            loadedFilter = loadedFilter,
            needsRefresh = needsRefresh,
            dnc = dnc,
        )
    }
    // busy and loading are merged into one flag, so the hold cannot be released while either one
    // is set.
    TextButton(onClick = ::release, enabled = canReleaseSettingsMutationHold(pending.value, reviewed.value, fresh.value, busy.value || loading.value)) { Text("Release local hold") }
}
