/*
 * Runs a saved-list member search on the IO dispatcher and writes either the parsed records or an
 * error into the shared state, unless the dialog has closed or reopened in the meantime.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeSavedViewDefinition
import ch.forwardslash.android.data.parseCrmModuleItems
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun searchSavedListMembers(
    definition: NativeSavedViewDefinition,
    api: ForwardslashApi,
    query: String,
    generation: Long,
    state: SavedListMembersState,
    onSessionExpired: () -> Unit,
    onPending: (Boolean) -> Unit,
) {
    try {
        val response = withContext(Dispatchers.IO) { api.searchSavedListCandidates(definition, query) }
        // A 401 calls the session-expired callback even when the result is later discarded as
        // stale.
        if (response.status == 401) onSessionExpired()
        // Ignore the result if the dialog was closed or reopened in the meantime.
        if (state.visible && state.visibilityGeneration == generation) {
            if (response.isSuccess) state.results = parseCrmModuleItems(response.body)
            else state.error = response.message ?: "Records could not be found."
        }
    } finally {
        // Runs on success, failure or exception, so the busy flag and the pending callback are
        // always cleared.
        state.busy = false
        onPending(false)
    }
}
