/*
 * Fetches a task board item's source and the workspace assignee roster off the main thread, and
 * passes each response into NativeTaskBoardItemState only while the screen still shows the load it
 * belongs to. Both loaders capture a generation and an access generation and check them with
 * current before and after the shared source step. A 401 status calls onUnauthorized but still
 * lets the state record the response. The small accessors wrap Compose MutableState reads and
 * writes, and closeEditor raises the editor generation so in-flight editor work can tell it is
 * outdated.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeBoardMemberRoster
import ch.forwardslash.android.data.NativeBoardTaskReview
import ch.forwardslash.android.data.NativeBoardTaskSnapshot
import ch.forwardslash.android.data.currentNativeMeetingNotesResponse
import ch.forwardslash.android.data.parseNativeBoardTaskSnapshot

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private fun review(state: MutableState<NativeBoardTaskReview?>): NativeBoardTaskReview? = state.value

private fun pendingSnapshot(
    state: MutableState<Pair<NativeBoardTaskReview, NativeBoardTaskSnapshot>?>
): Pair<NativeBoardTaskReview, NativeBoardTaskSnapshot>? = state.value

private fun editorText(state: MutableState<String?>): String? = state.value

private fun editorGeneration(state: MutableState<Long>): Long = state.value

private fun setEditorGeneration(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun flag(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// True while the screen is still showing the load that was started with these generations.
private fun current(state: NativeTaskBoardItemState, generation: Long, accessGeneration: Long): Boolean =
    currentNativeMeetingNotesResponse(
        state.visible,
        state.generation,
        generation,
        state.accessGeneration,
        accessGeneration
    )

// Bumping the generation invalidates any editor work still in flight.
private fun closeEditor(editorGeneration: MutableState<Long>, editorText: MutableState<String?>) {
    // For example, a generation of 3 becomes 4, so any editor task that captured 3 no longer
    // matches.
    setEditorGeneration(editorGeneration, editorGeneration(editorGeneration) + 1L)
    editorText.value = null
}

private fun member(
    onUnauthorized: () -> Unit,
    state: NativeTaskBoardItemState,
    target: String,
    response: ApiResponse,
    expected: String? = null
): String? {
    // The unauthorized callback does not short-circuit: membership is still computed from the same
    // response.
    if (response.status == 401) {
        onUnauthorized()
    }
    return state.membership(response, target, expected)
}

private fun source(
    onUnauthorized: () -> Unit,
    state: NativeTaskBoardItemState,
    response: ApiResponse,
    key: String,
    preserveConcurrency: Boolean = false
) {
    // As in member, a 401 fires the callback and then still passes the response to state.source.
    if (response.status == 401) {
        onUnauthorized()
    }
    state.source(response, key, preserveConcurrency)
}

private suspend fun snapshot(
    boardKey: String,
    state: NativeTaskBoardItemState,
    api: ForwardslashApi,
    onUnauthorized: () -> Unit,
    boardId: String,
    itemIndex: Int,
    itemLabel: String,
    generation: Long,
    accessGeneration: Long
): NativeBoardTaskSnapshot? {
    // The network call runs on the IO dispatcher, and nothing here touches state until the
    // currency check passes.
    val response = withContext(Dispatchers.IO) { api.getNativeTaskBoard(boardId) }
    // A newer load or a changed access level makes this response stale.
    if (!current(state, generation, accessGeneration)) {
        return null
    }
    // Only the board load passes preserveConcurrency as true, while the roster load keeps the
    // default false.
    source(onUnauthorized, state, response, boardId, true)
    // Checked again after source, so a load superseded during that step never applies its
    // snapshot.
    if (!current(state, generation, accessGeneration)) {
        return null
    }
    val snapshot = parseNativeBoardTaskSnapshot(response, boardKey, itemLabel, boardId, itemIndex)
    if (snapshot == null) {
        // If parsing fails, the error is recorded and null is returned without applying anything.
        // The server message wins over the fixed text.
        state.error = response.message ?: "The complete original board/task source could not be read."
        return snapshot
    }
    state.applySnapshot(snapshot)
    return snapshot
}

private suspend fun roster(
    boardKey: String,
    state: NativeTaskBoardItemState,
    workspace: String,
    api: ForwardslashApi,
    onUnauthorized: () -> Unit,
    viewer: String,
    generation: Long,
    accessGeneration: Long
): NativeBoardMemberRoster? {
    val response = withContext(Dispatchers.IO) { api.getInboxAssignees() }
    // A newer load or a changed access level makes this response stale.
    if (!current(state, generation, accessGeneration)) {
        return null
    }
    source(onUnauthorized, state, response, boardKey)
    if (!current(state, generation, accessGeneration)) {
        return null
    }
    // A null roster sets the error, and it is still returned, so callers see null as failure.
    val roster = state.applyRoster(response, workspace, viewer)
    if (roster == null) {
        state.error = response.message
            ?: "The current active workspace roster could not be confirmed. Member/watch choices are unavailable."
    }
    return roster
}
