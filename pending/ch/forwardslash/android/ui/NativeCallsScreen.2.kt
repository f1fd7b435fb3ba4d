/*
 * Drives loading for the native calls screen: one entry point checks the visibility, busy and
 * loading flags, snapshots the state's generations and query, then runs network reads on the IO
 * dispatcher inside the given scope. Before any list or detail read, it either confirms workspace
 * membership or, when a read or pending command is outstanding, obtains evidence for it. Each
 * result is applied only while current() still accepts the snapshotted generations, so stale
 * responses are dropped. Calls made during a load set a queued flag, and the finally block replays
 * one non-append load once the running one ends.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeCallEvidence
import ch.forwardslash.android.data.NativeCallReview
import ch.forwardslash.android.data.NativeCallRow
import ch.forwardslash.android.data.parseNativeCallPage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Reads the call list or a single call in a background coroutine and applies the result to the
// screen state. A request made while another one is loading is queued and run afterwards.
private fun load(
    state: NativeCallState,
    scope: CoroutineScope,
    queued: MutableState<Boolean>,
    review: MutableState<NativeCallReview?>,
    release: MutableState<Pair<NativeCallReview, NativeCallEvidence>?>,
    requestedId: String?,
    workspaceId: String?,
    api: ForwardslashApi,
    onSessionExpired: () -> Unit,
    append: Boolean = false,
) {
    // Appending is also refused while state.blocked is set, but a plain reload is not.
    if (!state.visible || state.busy || (append && state.blocked)) return
    if (state.loading) {
        // Append requests are dropped rather than queued, because the replay in the finally block
        // always reloads from the first page.
        if (!append) queued.value = true
        return
    }
    // These snapshots let the later checks tell whether the state changed while the coroutine was
    // suspended.
    val generation = state.generation
    val accessGeneration = state.accessGeneration
    val requiredRead = state.requiredRead
    val pending = state.pending
    // An append with no nextCursor returns here, before loading or any other state is touched.
    val cursor = if (append) state.nextCursor ?: return else null
    val query = Triple(state.query, state.direction, state.filterState)
    state.loading = true
    state.fresh = false
    state.error = null
    // Any review or release held from earlier data is cleared before the request starts.
    review.value = null
    release.value = null
    scope.launch {
        try {
            // With no read required and nothing pending, only membership is checked and no
            // evidence is produced. Otherwise readEvidence must return evidence, or the load
            // stops.
            val confirmedEvidence = if (requiredRead == null && pending == null) {
                val profile = withContext(Dispatchers.IO) { api.workspaceProfile() }
                if (!current(state, generation, accessGeneration)) return@launch
                if (member(onSessionExpired, state, workspaceId, profile) == null)
                {
                    state.error =
                        profile.message ?: "Workspace membership could not be confirmed."
                    return@launch
                }
                null
            } else {
                val read = requiredRead
                readEvidence(
                    state,
                    workspaceId,
                    api,
                    onSessionExpired,
                    requireNotNull(read?.command ?: pending),
                    read?.id,
                    generation,
                    accessGeneration,
                ) ?: return@launch
            }
            confirmedEvidence?.let { evidence ->
                if (!current(state, generation, accessGeneration)) return@launch
                val read = requiredRead
                // Evidence for a pending command is stored only if state.pending is still the
                // command that was read.
                if (read != null) state.completeRead(read, evidence)
                else if (state.pending == pending) state.evidence = evidence
            }
            if (requestedId != null) {
                // When the requested call is the one the read was about, its separate detail fetch
                // is skipped.
                val primaryId = requiredRead?.id ?: (requiredRead?.command?.original ?: pending?.original)?.id
                if (primaryId != requestedId) {
                    val source = withContext(Dispatchers.IO) { api.call(requestedId) }
                    if (!current(state, generation, accessGeneration)) return@launch
                    source(onSessionExpired, state, source)
                    if (state.detailRead(source, requestedId) == null) {
                        state.error =
                            source.message ?: "This call could not be read."
                        return@launch
                    }
                }
            } else {
                val source = withContext(Dispatchers.IO) {
                    api.nativeCalls(
                        cursor = cursor,
                        query = query.first,
                        direction = query.second,
                        state = query.third,
                    )
                }
                if (!current(state, generation, accessGeneration)) return@launch
                source(onSessionExpired, state, source)
                // The query and cursor are compared again after source(), so a page fetched for an
                // old search or an already consumed cursor is discarded.
                if (
                    !current(state, generation, accessGeneration) ||
                    query != Triple(state.query, state.direction, state.filterState) ||
                    (append && cursor != state.nextCursor)
                ) return@launch
                val page = parseNativeCallPage(source, workspaceId) ?: run {
                    state.error = source.message ?: "Calls could not be read."
                    return@launch
                }
                // For example, if cursor c2 returns nextCursor c2, another append would request
                // the same page again, so paging stops with an error.
                if (append && page.nextCursor == cursor) {
                    state.error = "Call paging did not advance. Refresh this list."
                    return@launch
                }
                // distinctBy keeps the first row for each id, so rows [a, b] plus page [b, c] give
                // [a, b, c] with the earlier b.
                state.rows = if (append) (state.rows + page.rows).distinctBy(NativeCallRow::id)
                else page.rows
                state.nextCursor = page.nextCursor
            }
            if (!current(state, generation, accessGeneration)) return@launch
            state.fresh = true
        } finally {
            // finally runs on every early return and on exceptions, so loading is always cleared.
            state.loading = false
            if (
                queued.value &&
                !state.busy &&
                current(state, generation, accessGeneration)
            ) {
                queued.value = false
                // The replay reuses requestedId and workspaceId and runs with append left false.
                load(
                    state,
                    scope,
                    queued,
                    review,
                    release,
                    requestedId,
                    workspaceId,
                    api,
                    onSessionExpired,
                )
            }
        }
    }
}
