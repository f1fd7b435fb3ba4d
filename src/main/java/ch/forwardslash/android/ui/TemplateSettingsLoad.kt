/*
 * Forwards the template settings screen's load request to templateSettingsScreenLoad, passing
 * every argument through unchanged.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeTemplateReview
import kotlinx.coroutines.CoroutineScope

/**
 * Arguments keep the callee's order, so any parameter change in templateSettingsScreenLoad must be
 * mirrored here.
 */
internal fun loadTemplateSettings(
    state: TemplateSettingsState,
    scope: CoroutineScope,
    confirmation: MutableState<NativeTemplateReview?>,
    onSessionExpired: () -> Unit,
    workspaceId: String,
    api: ForwardslashApi,
    releaseOpen: MutableState<Boolean>,
) = templateSettingsScreenLoad(state, scope, confirmation, onSessionExpired, workspaceId, api, releaseOpen)
