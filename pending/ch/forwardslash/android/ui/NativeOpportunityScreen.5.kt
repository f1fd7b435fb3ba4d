/*
 * These helpers let an opportunity screen draft create and move commands and hand each draft to a
 * review holder, using one shared NativeOpportunityState. Every drafting path first checks the
 * same gate on that state: the visible, fresh, loading, busy, blocked and draft fields. The
 * generation and accessGeneration counters are stamped onto each review and captured before async
 * work, so current() can be checked once the work returns. A move re-reads the record on the IO
 * dispatcher and is drafted only if that read still matches the board. Lifecycle start triggers
 * load, while stop, destroy or disposal hide the screen and clear the review, confirmation and
 * detail holders.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeOpportunityCommand
import ch.forwardslash.android.data.NativeOpportunityDetail
import ch.forwardslash.android.data.NativeOpportunityEvidence
import ch.forwardslash.android.data.NativeOpportunityRef
import ch.forwardslash.android.data.NativeOpportunityReview
import ch.forwardslash.android.data.NativeOpportunityTarget
import ch.forwardslash.android.data.OpportunityRecord
import ch.forwardslash.android.data.captureNativeOpportunityCommand
import ch.forwardslash.android.data.opportunityMovePayload
import kotlin.Pair
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

private fun reviewCommand(
    state: NativeOpportunityState,
    review: MutableState<NativeOpportunityReview?>,
    command: NativeOpportunityCommand,
) {
    // Since && binds tighter than ||, an existing draft blocks only a different command.
    // Re-sending an equal command passes and just sets the review again.
    if (!state.visible || !state.fresh || state.loading || state.busy ||
        state.blocked || state.draft != null && state.draft != command
    ) return
    state.draft = command
    // The review carries the counters as they are now, so a later hide() makes it outdated.
    setReview(review, NativeOpportunityReview(command, state.generation, state.accessGeneration))
    state.error = null
}

private fun prepareMove(
    state: NativeOpportunityState, scope: CoroutineScope, workspaceId: String,
    api: ForwardslashApi, onSessionExpired: () -> Unit,
    review: MutableState<NativeOpportunityReview?>, record: OpportunityRecord,
    target: NativeOpportunityTarget,
) {
    // Unlike reviewCommand, any existing draft blocks a move, even an identical one.
    if (!state.visible || !state.fresh || state.loading || state.busy ||
        state.blocked || state.draft != null
    ) return
    // Captured before launching so the check after the IO call compares against values that hide()
    // may have bumped in the meantime.
    val requestGeneration = state.generation
    val requestAccess = state.accessGeneration
    // With no actorId nothing starts, and loading stays false.
    val actorId = state.actorId ?: return
    // Raising loading before the launch makes repeated taps fail the gate. The finally block
    // lowers it on every exit, including early returns and exceptions.
    state.loading = true
    state.error = null
    scope.launch {
        try {
            val response = withContext(Dispatchers.IO) {
                prepareMoveResponse(api, record)
            }
            // An outdated result is dropped without touching error.
            if (!current(state, requestGeneration, requestAccess)) return@launch
            source(onSessionExpired, state, response)
            // A blank board stageId becomes null, so it matches only a fresh detail whose status
            // id is also null.
            state.applyDetailRead(response, record.id)?.let { detail ->
                // Only draft the move while the fresh read still shows the stage and pipeline the board had.
                if (detail.status?.id == record.stageId.takeIf { it.isNotBlank() } &&
                    detail.pipelineId == target.pipelineId
                ) {
                    val command = captureNativeOpportunityCommand(
                        operation = "move", workspaceId = workspaceId, actorId = actorId,
                        source = detail, body = opportunityMovePayload(target.id, detail.status?.id),
                        target = target,
                    )
                    state.draft = command
                    setReview(review, NativeOpportunityReview(
                        command, requestGeneration, requestAccess,
                    ))
                    return@launch
                }
            }
            // Reached when the read yields no detail or it no longer matches. The response message
            // wins over the default text.
            state.error = response.message
                ?: "This opportunity changed since the board was read. Refresh its current stage before moving it."
        } finally { state.loading = false }
    }
}

@Composable
private fun observeLifecycle(
    state: NativeOpportunityState,
    owner: LifecycleOwner,
    review: MutableState<NativeOpportunityReview?>,
    confirmation: MutableState<Pair<NativeOpportunityReview, NativeOpportunityEvidence>?>,
    detail: MutableState<NativeOpportunityDetail?>,
    scope: CoroutineScope, photoUrls: MutableState<Map<String, String>>,
    workspaceId: String, boardId: String, api: ForwardslashApi,
    onSessionExpired: () -> Unit, loadToken: MutableState<Long>,
) = DisposableEffect(owner) {
    // Bumping generation outdates any review or in-flight request stamped earlier.
    fun hide() {
        state.generation += 1
        state.visible = false
        state.fresh = false
        setReview(review, null)
        setPair(confirmation, null)
        setDetail(detail, null)
    }
    // Entering the effect also resets fresh, so only a load after start can make the screen fresh
    // again.
    state.generation += 1
    state.visible = true
    state.fresh = false
    val observer = LifecycleEventObserver { _, event ->
        when (event) {
            // addObserver replays events up to the owner's current state, so an already started
            // owner triggers this load immediately.
            Lifecycle.Event.ON_START -> {
                state.visible = true
                load(
                    state, scope, photoUrls, review, confirmation, workspaceId,
                    boardId, api, onSessionExpired, loadToken,
                )
            }
            Lifecycle.Event.ON_STOP, Lifecycle.Event.ON_DESTROY -> hide()
            else -> Unit
        }
    }
    owner.lifecycle.addObserver(observer)
    // hide() runs before the observer is removed, so disposal outdates pending work just as a stop
    // does.
    onDispose {
        hide(); owner.lifecycle.removeObserver(observer)
    }
}

private fun createCommand(
    state: NativeOpportunityState, scope: ColumnScope, workspaceId: String,
    review: MutableState<NativeOpportunityReview?>, body: JSONObject,
    target: NativeOpportunityTarget,
) {
    val actorId = state.actorId ?: return
    // If the command cannot be captured, its exception message becomes the screen error instead of
    // a draft.
    runCatching {
        captureNativeOpportunityCommand("create", workspaceId, actorId, null, body, target)
    }.onSuccess { reviewCommand(state, review, it) }
        .onFailure { state.error = it.message }
}

private fun moveCommand(
    state: NativeOpportunityState, workspaceId: String,
    detail: NativeOpportunityDetail, target: NativeOpportunityTarget,
    review: MutableState<NativeOpportunityReview?>,
) {
    // This drafts from a detail already in hand, with no re-read, but still passes through the
    // reviewCommand gate.
    val actorId = state.actorId ?: return
    reviewCommand(state, review, captureNativeOpportunityCommand(
        operation = "move", workspaceId = workspaceId, actorId = actorId,
        source = detail, body = opportunityMovePayload(target.id, detail.status?.id),
        target = target,
    ))
}

private fun storeDetail(
    stored: MutableState<NativeOpportunityDetail?>, value: NativeOpportunityDetail,
) { setDetail(stored, value) }

/**
 * Only the ref's id is passed on.
 */
private fun onRefSelected(onOpenRecord: (String) -> Unit, ref: NativeOpportunityRef) {
    onOpenRecord(ref.id)
}

private fun onRefClicked(
    openCard: (String) -> Unit,
    ref: NativeOpportunityRef,
) { openCard(ref.id) }
