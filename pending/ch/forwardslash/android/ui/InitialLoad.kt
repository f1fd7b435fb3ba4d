/*
 * Calls the shared load routine once, handing it the screen's state holders, API client and
 * session-expiry callback unchanged. Because it is declared suspend, it must be called from a
 * coroutine or another suspend function, and it returns whatever load returns.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.DncEntry
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.SafetyRegisterCommand
import ch.forwardslash.android.data.SuppressionRegister
import kotlinx.coroutines.CoroutineScope

/**
 * Arguments go to load in the exact order they are declared here, so any parameter added to or
 * reordered in load needs the same change here.
 */
internal suspend fun initialLoad(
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
) = load(mode, scope, loading, busy, pending, error, fresh, reviewed, releaseOpen, stateFilter, reasonFilter,
        query, onSessionExpired, api, register, loadedFilter, needsRefresh, dnc)
