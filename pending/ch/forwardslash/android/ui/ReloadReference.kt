/*
 * Produces a no-argument callback for repeating the load. Every invocation calls the shared load
 * routine with the arguments captured here.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.DncEntry
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.SafetyRegisterCommand
import ch.forwardslash.android.data.SuppressionRegister
import kotlinx.coroutines.CoroutineScope

/**
 * The body matches loadReference argument for argument. Callbacks built by either function behave
 * the same, and any change to load's parameters must be copied into both.
 */
internal fun reloadReference(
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
