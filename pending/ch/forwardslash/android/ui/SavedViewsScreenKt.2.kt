/*
 * Connects a saved-view definition editor to the host lifecycle and builds saved-list write
 * commands from its shared SavedViewDefinitionState. startVisibilityObserver marks the editor
 * visible and registers a lifecycle observer: ON_START reloads through load, while ON_STOP and
 * ON_DESTROY call hideEditor. Disposal removes the observer and hides the editor again. saveDraft
 * and moveOrder build commands only when their guards pass, and they record failures in the
 * state's error field. The selection helpers pass a command's list id to the caller's selectList.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.SavedListHeldCommand
import ch.forwardslash.android.data.SavedListMemberCommand
import ch.forwardslash.android.data.SavedListOutgoingCommand
import ch.forwardslash.android.data.SavedViewWriteReview
import ch.forwardslash.android.data.captureSavedListOrder
import ch.forwardslash.android.data.moveSavedListOrder
import ch.forwardslash.android.data.savedViewChangeCommand
import ch.forwardslash.android.data.savedViewCreateCommand
import kotlinx.coroutines.CoroutineScope

/**
 * Returns with no error set when there is no draft or actor, or when the editor is hidden, closed,
 * held, busy or loading. Any exception thrown while building a command becomes writeState.error,
 * and a fixed prompt is used when the exception has no message.
 */
private fun saveDraft(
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
    }.onSuccess { review(writeState, review, it) }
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
            load(state, scope, review, flagState, support, workspaceId, api)
        }
        // Every other event, such as ON_PAUSE, leaves the editor as it is.
        Lifecycle.Event.ON_STOP, Lifecycle.Event.ON_DESTROY ->
            hideEditor(state, review, flagState)
        else -> Unit
    }
}

private fun moveOrder(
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

private fun memberListSelected(selectList: (String) -> Unit, state: SavedListMemberCommand) {
    selectList(state.list.id)
}

private fun outgoingListSelected(selectList: (String) -> Unit, state: SavedListOutgoingCommand) {
    selectList(state.list.id)
}

private fun heldMembersSelected(
    selectList: (String) -> Unit,
    state: SavedListHeldCommand
) {
    // The state must be the Members variant, or the cast throws ClassCastException.
    selectList((state as SavedListHeldCommand.Members).command.list.id)
}

private fun heldOutgoingSelected(
    selectList: (String) -> Unit,
    state: SavedListHeldCommand
) {
    // The state must be the Outgoing variant, or the cast throws ClassCastException.
    selectList((state as SavedListHeldCommand.Outgoing).command.list.id)
}

private fun setReview(
    review: MutableState<SavedViewWriteReview?>,
    value: SavedViewWriteReview?
) {
    review.value = value
}
