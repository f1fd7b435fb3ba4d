/*
 * Refreshes the native opportunity screen by confirming workspace membership or reading required
 * evidence, then reading the opportunity detail and pipeline targets into the shared
 * NativeOpportunityState. Visibility, busy and loading flags on that state decide whether a call
 * runs. A MutableState flag turns overlapping calls into one replay after the running load ends.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeOpportunityEvidence
import ch.forwardslash.android.data.NativeOpportunityReview
import ch.forwardslash.android.data.parseNativeOpportunityTargets
import kotlin.Pair
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Reads the required evidence or confirms membership, then the opportunity detail and the
 * pipeline targets. A request made while a load is running is queued and replayed afterwards.
 */
private fun load(
    state: NativeOpportunityState,
    scope: CoroutineScope,
    refreshQueued: MutableState<Boolean>,
    review: MutableState<NativeOpportunityReview?>,
    releaseReview: MutableState<Pair<NativeOpportunityReview, NativeOpportunityEvidence>?>,
    id: String?,
    workspaceId: String?,
    api: ForwardslashApi,
    onSessionExpired: () -> Unit,
    boardReload: MutableState<Int>
) {
    // A hidden or busy screen drops the request outright, while a running load only marks it for
    // later.
    if (!state.visible || state.busy) return
    if (state.loading) {
        refreshQueued.value = true
        return
    }
    // These snapshots go to current after every network call, and once current returns false the
    // coroutine stops without further writes.
    val stamp = state.generation
    val access = state.accessGeneration
    val readTarget = state.requiredRead
    val active = state.pending
    // Flags and reviews are cleared before launching, so no stale result shows while the reads
    // run.
    state.loading = true
    state.fresh = false
    state.error = null
    review.value = null
    releaseReview.value = null
    scope.launch {
        try {
            // With no required read and no pending command, only membership from /api/spaces is
            // checked.
            if (readTarget == null && active == null) {
                val result = withContext(Dispatchers.IO) { api.get("/api/spaces") }
                if (!current(state, stamp, access)) return@launch
                if (membership(onSessionExpired, state, workspaceId, result) == null) {
                    state.error = result.message ?: "Workspace membership could not be confirmed."
                    return@launch
                }
            } else {
                // The required read's command takes precedence over the pending command.
                val request = requireNotNull(readTarget?.command ?: active)
                val read = evidence(state, api, onSessionExpired, workspaceId, request, readTarget?.receiptId, stamp, access)
                    ?: return@launch
                if (!current(state, stamp, access)) return@launch
                if (readTarget != null) {
                    state.completeRead(readTarget, read)
                } else if (state.pending == active) state.evidence = read
            }
            if (id != null) {
                // If the evidence read already targeted this id, the detail fetch is skipped. For
                // example, a receiptId equal to id goes straight to pipelines.
                val targetId = readTarget?.receiptId ?: readTarget?.command?.baseline?.id ?: active?.baseline?.id
                if (targetId != id) {
                    val result = withContext(Dispatchers.IO) { api.get("/api/opportunities/$id") }
                    if (!current(state, stamp, access)) return@launch
                    source(onSessionExpired, state, result)
                    if (state.applyDetailRead(result, id) == null) {
                        state.error = result.message ?: "This opportunity could not be read."
                        return@launch
                    }
                }
                val pipelines = withContext(Dispatchers.IO) { api.get("/api/pipelines?include=targets") }
                if (!current(state, stamp, access)) return@launch
                source(onSessionExpired, state, pipelines)
                state.targets = parseNativeOpportunityTargets(pipelines, workspaceId)
                if (state.targets == null) {
                    state.error = pipelines.message ?: "Current pipeline stages could not be verified."
                    return@launch
                }
            }
            if (!current(state, stamp, access)) return@launch
            state.fresh = true
            // The counter is bumped only after every step succeeds, which signals a board reload.
            boardReload.value = boardReload.value + 1
        } finally {
            state.loading = false
            // finally also runs on early returns and exceptions, so a queued refresh always
            // replays once, and the nested call launches a fresh coroutine.
            if (refreshQueued.value && state.visible && !state.busy) {
                refreshQueued.value = false
                load(state, scope, refreshQueued, review, releaseReview, id, workspaceId, api, onSessionExpired, boardReload)
            }
        }
    }
}
