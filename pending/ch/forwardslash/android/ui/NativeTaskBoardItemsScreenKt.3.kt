/*
 * Drives a native task board screen from lifecycle events and turns its state into lazy list
 * items. ON_START and ON_STOP both bump a generation counter and switch visibility: start calls
 * load, and stop drops the roster, the review, the pair and the open editor. Editor callbacks
 * carry the generation, stamp and sequence they were created with, and they take effect only while
 * those still pass current() and the editor lease check. The review and pair helpers reset shared
 * state only if it still holds the exact value they were given.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import ch.forwardslash.android.R
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeBoardTaskEditor
import ch.forwardslash.android.data.NativeBoardTaskReview
import ch.forwardslash.android.data.NativeBoardTaskSnapshot
import ch.forwardslash.android.data.currentNativeMeetingNotesEditor
import kotlinx.coroutines.CoroutineScope

/**
 * Reacts only to ON_START and ON_STOP; every other event is ignored.
 */
private fun handleLifecycleEvent(
    source: LifecycleOwner,
    event: Lifecycle.Event,
    state: NativeTaskBoardItemState,
    scope: CoroutineScope,
    loadState: MutableState<Any?>,
    reviewState: MutableState<NativeBoardTaskReview?>,
    pairState: MutableState<Pair<NativeBoardTaskReview, NativeBoardTaskSnapshot>?>,
    editorSequence: MutableState<Long>,
    editorBoardId: MutableState<String?>,
    api: ForwardslashApi,
    onSettings: () -> Unit,
    sessionId: String,
    boardId: String,
) {
    when (event) {
        Lifecycle.Event.ON_START -> {
            // Both branches bump generation, so callbacks that captured the earlier value pass a
            // stale number to current().
            state.generation += 1
            state.visible = true
            state.fresh = false
            // load runs after visible and fresh are set, so it sees the screen as shown and not
            // fresh.
            load(state, scope, loadState, reviewState, pairState, editorSequence, editorBoardId, boardId, api, onSettings, sessionId)
        }
        Lifecycle.Event.ON_STOP -> {
            state.generation += 1
            state.visible = false
            state.fresh = false
            // Stop discards the roster, the review and the pair, so the next start has to rebuild
            // them through load.
            state.roster = null
            reviewState.value = null
            pairState.value = null
            closeEditor(editorSequence, editorBoardId)
        }
        else -> Unit
    }
}

/**
 * Emits items in a fixed order: controls, status messages, confirmations, then the board header,
 * its task rows and any warnings.
 */
private fun LazyListScope.populateBoardList(
    state: NativeTaskBoardItemState,
    boardId: String,
    onOpenBoard: () -> Unit,
    tryLoading: () -> Unit,
    onRetry: () -> Unit,
    scope: CoroutineScope,
    api: ForwardslashApi,
    onSettings: () -> Unit,
    sessionId: String,
    loadState: MutableState<Any?>,
    reviewState: MutableState<NativeBoardTaskReview?>,
    pairState: MutableState<Pair<NativeBoardTaskReview, NativeBoardTaskSnapshot>?>,
    editorSequence: MutableState<Long>,
    editorBoardId: MutableState<String?>,
) {
    item { BoardControls(onOpenBoard, tryLoading, state, onRetry) }
    if (state.other) {
        item { OtherBoardMessage() }
    }
    item {
        AddTaskControl(
            state,
            scope,
            api,
            onSettings,
            sessionId,
            boardId,
            loadState,
            reviewState,
            pairState,
            editorSequence,
            editorBoardId,
        )
    }
    // The missing-scope message needs both conditions: a user who is not authorized never sees it.
    if (state.authorized && !state.writeAllowed) {
        item { MissingTaskScopeMessage() }
    }
    state.error?.let { error -> item { MessageText(error, destructive = true) } }
    state.notice?.let { notice -> item { MessageText(notice) } }
    val read = state.requiredRead
    if (read != null) {
        item { StaleTaskConfirmation(read) }
    }
    state.pending?.let { pending -> item { PendingTaskCommand(pending, state, reviewState, pairState) } }
    // The dormant draft notice is shown only when no command is pending, so the two never appear
    // together.
    if (state.pending == null) {
        state.draft?.let { draft -> item { DormantTaskLoss(state, draft, reviewState) } }
    }
    val board = state.boards[boardId]
    // A board id with no entry in boards shows the load-failed text instead of a header and rows.
    if (board == null) {
        item {
            Text(
                stringResource(R.string.native_task_board_load_failed),
                color = MaterialTheme.colorScheme.error,
                fontWeight = FontWeight.Bold,
            )
        }
    } else {
        item { Text(board.name, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold) }
        // Rows are keyed by seq, so Compose can track each row across reloads; two tasks with the
        // same seq would break the list, because keys must be unique.
        items(
            board.items,
            key = { task -> task.seq },
        ) { task ->
            TaskBoardItemRow(
                task = task,
                currentBoard = board,
                state = state,
                boardId = boardId,
                sessionId = sessionId,
                editorSequence = editorSequence,
                editorBoardId = editorBoardId,
            )
        }
        // An empty items list still shows the board name, followed by the empty-board text.
        if (board.items.isEmpty()) {
            item {
                Text(
                    stringResource(R.string.native_task_board_empty),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // Matches on the editor's source board, not on its owner key, so any open editor drawn
        // from this board triggers the warning.
        if (state.editors.values.any { it.source.boardId == boardId }) {
            item { ChangedSourceWarning(state, boardId) }
        }
    }
}

// An editor callback only applies while the load, the editor lease and the board state are still current.
private fun isEditorActive(
    generation: Long,
    stamp: Long,
    sequence: Long,
    owner: String,
    state: NativeTaskBoardItemState,
    editorSequence: MutableState<Long>,
    editorBoardId: MutableState<String?>,
): Boolean = current(state, generation, stamp) &&
    currentNativeMeetingNotesEditor(editorSequence.value, sequence, editorBoardId.value == owner) &&
    idle(state)

private fun onEditorChanged(
    state: NativeTaskBoardItemState,
    owner: String,
    generation: Long,
    stamp: Long,
    sequence: Long,
    editorSequence: MutableState<Long>,
    editorBoardId: MutableState<String?>,
    editor: NativeBoardTaskEditor,
) {
    if (isEditorActive(generation, stamp, sequence, owner, state, editorSequence, editorBoardId)) {
        // Builds a new map instead of changing the old one, and an existing entry for the same
        // owner is replaced.
        state.editors = state.editors + (owner to editor)
    }
}

private fun onEditorCleared(
    generation: Long,
    stamp: Long,
    sequence: Long,
    owner: String,
    state: NativeTaskBoardItemState,
    editorSequence: MutableState<Long>,
    editorBoardId: MutableState<String?>,
) {
    // Unlike onEditorChanged, this skips the idle check, so a still-current editor can be closed
    // even while the board is busy.
    if (current(state, generation, stamp) &&
        currentNativeMeetingNotesEditor(editorSequence.value, sequence, editorBoardId.value == owner)
    ) {
        closeEditor(editorSequence, editorBoardId)
    }
}

private fun clearReview(
    review: NativeBoardTaskReview,
    reviewState: MutableState<NativeBoardTaskReview?>,
) {
    // Clears only if the review is still the one given, so a newer review stored since then
    // survives.
    if (reviewState.value == review) {
        reviewState.value = null
    }
}

private fun clearPair(
    review: NativeBoardTaskReview,
    snapshot: NativeBoardTaskSnapshot,
    pairState: MutableState<Pair<NativeBoardTaskReview, NativeBoardTaskSnapshot>?>,
) {
    // Uses Pair equality, so both the review and the snapshot must still match before the state is
    // cleared.
    if (pairState.value == (review to snapshot)) {
        pairState.value = null
    }
}
