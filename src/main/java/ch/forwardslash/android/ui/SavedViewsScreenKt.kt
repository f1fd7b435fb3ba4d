/*
 * Runs one saved view write as a chain of network calls on the IO dispatcher, all sharing the
 * SavedViewDefinitionState that the screen reads. The call guards and updates that state before
 * launching, so that state is set before the coroutine starts. Each answer is checked against the
 * visibility generation captured at launch, and a late answer is dropped. The local finish helper
 * always releases busy. An acknowledged write bumps the reload key so the screen can fetch the
 * list again.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.SavedViewWriteCommand
import ch.forwardslash.android.data.SavedViewWriteReview
import ch.forwardslash.android.data.canConfirmSavedViewWrite
import ch.forwardslash.android.data.canStartSavedViewWrite
import ch.forwardslash.android.data.isCurrentSavedListOrderResponse
import ch.forwardslash.android.data.parseNativeReportSchema
import ch.forwardslash.android.data.parseSavedViewWriteReceipt
import ch.forwardslash.android.data.retainTargetCommand
import ch.forwardslash.android.data.validateNativeListFilterBody
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import ch.forwardslash.android.data.SavedListHeldCommand
import ch.forwardslash.android.data.SavedListMemberCommand
import ch.forwardslash.android.data.SavedListOutgoingCommand
import ch.forwardslash.android.data.captureSavedListOrder
import ch.forwardslash.android.data.moveSavedListOrder
import ch.forwardslash.android.data.savedViewChangeCommand
import ch.forwardslash.android.data.savedViewCreateCommand

// Sends a reviewed saved view change. It confirms the workspace membership first; a new
// command then re-reads the list definition and, for filter changes, the filter schema
// before the write is sent. A held command is sent again right after the membership check.
internal fun savedViewsScreenWrite(
    state: SavedViewDefinitionState,
    scope: CoroutineScope,
    writeReview: MutableState<SavedViewWriteReview?>,
    confirmOpen: MutableState<Boolean>,
    onSessionExpired: () -> Unit,
    currentWorkspaceId: String,
    api: ForwardslashApi,
    reloadKey: MutableState<Int>,
    command: SavedViewWriteCommand,
    review: SavedViewWriteReview? = null
) {
    // A non-null pending value means a command from an earlier attempt is still held. This call
    // can then only send that same command again, and it skips the review and re-read steps.
    val pendingBaseline = state.pending
    // Turns the call away while the screen is hidden, loading or busy. It also refuses a new
    // command while a list hold exists, and any command other than the held one.
    if (
        !state.visible ||
        state.loading ||
        state.busy ||
        state.hasListHold && pendingBaseline == null ||
            pendingBaseline != null &&
            pendingBaseline != command
    ) {
        return
    }
    // A new command must come from the same actor. Its review must also still match the current
    // rows, freshness and visibility generation. Otherwise the review is cleared and the user has
    // to review again.
    if (
        pendingBaseline == null &&
        (
            state.actorId != command.actorId ||
                !canConfirmSavedViewWrite(
                    review = review,
                    active = writeReview.value,
                    rows = state.rows,
                    fresh = state.fresh,
                    visible = state.visible,
                    generation = state.visibilityGeneration
                )
            )
    ) {
        writeReview.value = null
        state.error = "Refresh and review this list change again."
        return
    }
    // Every response below is used only if the screen is still visible at this same generation.
    val baseline = state.visibilityGeneration
    // Pending and busy are set before the launch, so a second tap before the coroutine runs fails
    // the busy check above.
    state.pending = command
    state.reviewed = null
    state.busy = true
    state.fresh = false
    state.editorOpen = false
    state.filterEditorOpen = false
    writeReview.value = null
    confirmOpen.value = false
    state.error = null
    state.notice = null
    scope.launch {
        var committed = false
        // Clears pending only for a new command that never reached the write and is still the held
        // one. A held retry, or a command already sent, keeps its slot unless the receipt handling
        // below cleared it.
        fun finish() {
            if (!committed && pendingBaseline == null && state.pending == command) {
                state.pending = null
            }
            state.busy = false
        }
        try {
            val actor = withContext(Dispatchers.IO) { currentUserForWrite(api) }
            if (!isCurrentSavedListOrderResponse(state.visible, state.visibilityGeneration, baseline)) {
                finish()
                return@launch
            }
            // An expired session is reported, but the flow still goes on. applyMembershipRead then
            // sets the actor id from this response.
            if (actor.status == 401) {
                onSessionExpired()
            }
            state.actorId = state.applyMembershipRead(
                response = actor,
                workspaceId = currentWorkspaceId,
                expectedActor = command.actorId
            )
            // If the actor id changed, including after a failed read, the attempt stops before
            // anything is sent.
            if (state.actorId != command.actorId) {
                state.error = actor.message
                    ?: "The original workspace membership could not be confirmed. This attempt was not sent."
                finish()
                return@launch
            }
            // Only a new command re-reads the definitions. A held retry goes straight to the
            // write.
            if (pendingBaseline == null) {
                val response = withContext(Dispatchers.IO) { api.listReportSavedLists() }
                if (!isCurrentSavedListOrderResponse(state.visible, state.visibilityGeneration, baseline)) {
                    finish()
                    return@launch
                }
                if (response.status == 401) {
                    onSessionExpired()
                }
                val result = state.applyDefinitionRead(
                    response = response,
                    workspaceId = currentWorkspaceId
                )
                // The fresh read replaces the rows when the command can still start against it.
                if (canStartSavedViewWrite(command, result, result != null, false)) {
                    state.rows = result
                } else {
                    // If the read gave no result, the old rows stay.
                    state.rows = result ?: state.rows
                    state.error = response.message
                        ?: "This list, its version or your access changed. The request was not sent. Refresh and review again."
                    finish()
                    return@launch
                }
                // The schema is read only when the filter payload carries a non-null filter, so
                // clearing a filter skips this check.
                if (command.action == "filter" && !JSONObject(requireNotNull(command.payload)).isNull("filter")) {
                    val schemaResponse = withContext(Dispatchers.IO) {
                        fetchBaselineSchema(api, command)
                    }
                    if (!isCurrentSavedListOrderResponse(state.visible, state.visibilityGeneration, baseline)) {
                        finish()
                        return@launch
                    }
                    state.applyFilterSchemaAccess(schemaResponse)
                    if (schemaResponse.status == 401) {
                        onSessionExpired()
                    }
                    // Fails when the schema cannot be parsed for the baseline entity, or when the
                    // draft filter no longer fits its fields compared with the schema seen at
                    // review.
                    val fields = parseNativeReportSchema(schemaResponse, requireNotNull(command.baseline).entity)
                    if (
                        fields == null ||
                        !validateNativeListFilterBody(
                            body = JSONObject(requireNotNull(command.payload)),
                            entity = command.baseline.entity,
                            fields = fields,
                            originalFields = command.filterSchema
                        )
                    ) {
                        state.error = schemaResponse.message
                            ?: "The filter fields or choices changed. This attempt was not sent. Refresh and review the draft."
                        finish()
                        return@launch
                    }
                }
            }
            // This is set before the send. If the request throws or its answer is dropped as
            // stale, finish then keeps the pending command, so a retry reuses it instead of
            // starting a new one.
            committed = true
            val response = withContext(Dispatchers.IO) { writeSavedView(api, command) }
            if (!isCurrentSavedListOrderResponse(state.visible, state.visibilityGeneration, baseline)) {
                finish()
                return@launch
            }
            if (response.status == 401) {
                onSessionExpired()
            }
            // Success means the receipt parses against this command. The status code alone is not
            // enough.
            val acknowledged = parseSavedViewWriteReceipt(response, command) != null
            if (acknowledged) {
                state.pending = null
                state.reviewed = null
                state.draft = null
                state.editorOpen = false
                state.filterDraft = null
                state.filterEditorOpen = false
                state.notice = if (command.action == "delete") {
                    "List deletion acknowledged. The CRM records remain."
                } else {
                    "List change acknowledged."
                }
                // Changing the key tells the screen to reload the list after the change.
                reloadKey.value += 1
            } else {
                // Decides from the status and error code whether the command stays held for a
                // retry.
                val preserve = retainTargetCommand(
                    status = response.status,
                    code = response.errorCode,
                    validReceipt = false,
                    recovering = pendingBaseline != null
                )
                if (!preserve) {
                    state.pending = null
                }
                // The fallback message depends on whether the command is still held after this
                // decision.
                state.error = response.message
                    ?: if (state.pending != null) {
                        "The list change could not be confirmed. Its original request and retry key remain held."
                    } else {
                        "The list request was rejected. Refresh before changing it again."
                    }
            }
            finish()
        } catch (error: Throwable) {
            finish()
            throw error
        }
    }
}

/*
 * Connects a saved-view definition editor to the host lifecycle and builds saved-list write
 * commands from its shared SavedViewDefinitionState. startVisibilityObserver marks the editor
 * visible and registers a lifecycle observer: ON_START reloads through load, while ON_STOP and
 * ON_DESTROY call hideEditor. Disposal removes the observer and hides the editor again. saveDraft
 * and moveOrder build commands only when their guards pass, and they record failures in the
 * state's error field. The selection helpers pass a command's list id to the caller's selectList.
 */

/**
 * Returns with no error set when there is no draft or actor, or when the editor is hidden, closed,
 * held, busy or loading. Any exception thrown while building a command becomes writeState.error,
 * and a fixed prompt is used when the exception has no message.
 */
internal fun savedViewsScreenSaveDraft(
    writeState: SavedViewDefinitionState,
    workspaceId: String,
    review: MutableState<SavedViewWriteReview?>
) {
    val draft = writeState.draft ?: return
    val current = writeState.actorId ?: return
    if (
        !writeState.visible ||
        !writeState.editorOpen ||
        writeState.hasListHold ||
        writeState.busy ||
        writeState.loading
    ) return
    runCatching {
        // Without a baseline, or when the baseline yields no change, the draft is written as a new list.
        draft.baseline?.let { baseline -> savedViewChangeCommand(workspaceId, current, baseline, draft.name) }
            ?: savedViewCreateCommand(workspaceId, current, draft.name, draft.entity)
    }.onSuccess { reviewSavedView(writeState, review, it) }
        .onFailure { error ->
            writeState.error = error.message ?: "Review the list name."
        }
}

/**
 * The editor is marked visible even when owner is null; in that case no observer is registered,
 * but disposal still hides the editor.
 */
private fun DisposableEffectScope.startVisibilityObserver(
    state: SavedViewDefinitionState,
    owner: LifecycleOwner?,
    review: MutableState<SavedViewWriteReview?>,
    flagState: MutableState<Boolean>,
    scope: CoroutineScope,
    support: () -> Unit,
    workspaceId: String,
    api: ForwardslashApi
): DisposableEffectResult {
    state.visible = true
    val observer = LifecycleEventObserver { source, event ->
        onLifecycleEvent(state, review, flagState, scope, support, workspaceId, api, source, event)
    }
    owner?.lifecycle?.addObserver(observer)
    return disposeVisibilityObserver(owner, observer, state, review, flagState)
}

private fun disposeVisibilityObserver(
    owner: LifecycleOwner?,
    observer: LifecycleEventObserver,
    state: SavedViewDefinitionState,
    review: MutableState<SavedViewWriteReview?>,
    flagState: MutableState<Boolean>
): DisposableEffectResult = object : DisposableEffectResult {
    // Removing the observer first means no lifecycle event reaches onLifecycleEvent once hiding
    // has begun.
    override fun dispose() {
        owner?.lifecycle?.removeObserver(observer)
        hideEditor(state, review, flagState)
    }
}

private fun hideEditor(
    state: SavedViewDefinitionState,
    review: MutableState<SavedViewWriteReview?>,
    flagState: MutableState<Boolean>
) {
    // The generation rises on every hide, so an ON_STOP followed by disposal increments it twice,
    // for example from 3 to 5.
    state.visibilityGeneration++
    state.visible = false
    state.fresh = false
    state.actorId = null
    state.reviewed = null
    setReview(review, null)
    flagState.value = false
    state.editorOpen = false
    state.filterEditorOpen = false
    state.filterPreview = null
}

private fun onLifecycleEvent(
    state: SavedViewDefinitionState,
    review: MutableState<SavedViewWriteReview?>,
    flagState: MutableState<Boolean>,
    scope: CoroutineScope,
    support: () -> Unit,
    workspaceId: String,
    api: ForwardslashApi,
    owner: LifecycleOwner,
    event: Lifecycle.Event
) {
    when (event) {
        // ON_STOP cleared visible, so it is set again here before reloading.
        Lifecycle.Event.ON_START -> {
            state.visible = true
            loadSavedViews(state, scope, review, flagState, support, workspaceId, api)
        }
        // Every other event, such as ON_PAUSE, leaves the editor as it is.
        Lifecycle.Event.ON_STOP, Lifecycle.Event.ON_DESTROY ->
            hideEditor(state, review, flagState)
        else -> Unit
    }
}

internal fun moveOrder(
    writeAvailable: Boolean,
    writeState: SavedViewDefinitionState,
    workspaceId: String,
    listId: String,
    direction: Int
) {
    // Refused while any list, filter or order draft is pending, so at most one such change is in
    // progress. A successful move sets order.draft, which blocks further moves until that draft is
    // cleared.
    if (!writeAvailable || writeState.draft != null || writeState.filterDraft != null || writeState.order.draft != null) return
    runCatching {
        // A null rows or actorId throws IllegalArgumentException from requireNotNull, and that
        // failure ends up in writeState.error.
        val rows = requireNotNull(writeState.rows)
        val move = moveSavedListOrder(rows, listId, direction)
            ?: throw IllegalArgumentException("This order cannot fit between the unchanged shared lists. Refresh before reviewing another move.")
        captureSavedListOrder(workspaceId, requireNotNull(writeState.actorId), rows, move)
    }.onSuccess { writeState.order.draft = it }.onFailure {
        // Unlike saveDraft, no fallback text is used here, so a failure whose message is null sets
        // error to null.
        writeState.error = it.message
    }
}

internal fun memberListSelected(selectList: (String) -> Unit, state: SavedListMemberCommand) {
    selectList(state.list.id)
}

internal fun outgoingListSelected(selectList: (String) -> Unit, state: SavedListOutgoingCommand) {
    selectList(state.list.id)
}

internal fun heldMembersSelected(
    selectList: (String) -> Unit,
    state: SavedListHeldCommand
) {
    // The state must be the Members variant, or the cast throws ClassCastException.
    selectList((state as SavedListHeldCommand.Members).command.list.id)
}

internal fun heldOutgoingSelected(
    selectList: (String) -> Unit,
    state: SavedListHeldCommand
) {
    // The state must be the Outgoing variant, or the cast throws ClassCastException.
    selectList((state as SavedListHeldCommand.Outgoing).command.list.id)
}

internal fun setReview(
    review: MutableState<SavedViewWriteReview?>,
    value: SavedViewWriteReview?
) {
    review.value = value
}
