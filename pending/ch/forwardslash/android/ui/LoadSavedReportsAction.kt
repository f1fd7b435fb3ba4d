/*
 * Wraps a call to NativeReportsState.loadSavedReports as a no-argument function, so the loader can
 * be passed wherever a () -> Unit callback is expected.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState

import ch.forwardslash.android.data.CrmModuleItem
import ch.forwardslash.android.data.ForwardslashApi

import kotlinx.coroutines.CoroutineScope

private class LoadSavedReportsAction(
    private val state: NativeReportsState,
    private val scope: CoroutineScope,
    private val visible: MutableState<Boolean>,
    private val savedReportsLoading: MutableState<Boolean>,
    private val generation: MutableState<Long>,
    private val savedReportsError: MutableState<String?>,
    private val parent: SavedViewDefinitionState,
    private val onSessionExpired: () -> Unit,
    private val api: ForwardslashApi,
    private val savedReports: MutableState<List<CrmModuleItem>>,
) : () -> Unit {
    /**
     * Each call forwards the same state holders in a fixed order, so repeated calls reload into
     * the same savedReports, loading and error holders.
     */
    override fun invoke() = state.loadSavedReports(
        scope,
        visible,
        savedReportsLoading,
        generation,
        savedReportsError,
        parent,
        onSessionExpired,
        api,
        savedReports)
}
