/*
 * Builds a no-argument callback that runs the shared load routine again on every invocation.
 * Creating the callback loads nothing by itself.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.DncEntry
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.SafetyRegisterCommand
import ch.forwardslash.android.data.SuppressionRegister
import kotlinx.coroutines.CoroutineScope

/**
 * The lambda captures the MutableState holders, not their current values, so each call hands load
 * the same holders with whatever values they hold by then. mode, scope, api and onSessionExpired
 * stay fixed as given at creation.
 */
internal fun loadReference(
    mode: String,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    pending: MutableState<SafetyRegisterCommand?>,
    error: MutableState<String?>,
    fresh: MutableState<Boolean>,
    reviewed: MutableState<SafetyRegisterCommand?>,
    releaseOpen: MutableState<Boolean>,
    stateFilter: MutableState<String?>,
    reasonFilter: MutableState<String?>,
    query: MutableState<String>,
    onSessionExpired: () -> Unit,
    api: ForwardslashApi,
    register: MutableState<SuppressionRegister?>,
    loadedFilter: MutableState<String?>,
    needsRefresh: MutableState<Boolean>,
    dnc: MutableState<List<DncEntry>>
): () -> Unit = {
    load(mode, scope, loading, busy, pending, error, fresh, reviewed, releaseOpen, stateFilter, reasonFilter,
            query, onSessionExpired, api, register, loadedFilter, needsRefresh, dnc)
}
