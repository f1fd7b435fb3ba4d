/*
 * Runs one lifecycle load for a board. It first fetches the current user on the IO dispatcher,
 * then `applyResponse` confirms membership, reads the Board snapshots the load needs and records
 * them on the shared state. `fresh` is set only when that succeeds and `current` still holds for
 * `stamp` and `access`. The `finally` block always clears `loading`, and when
 * `reloadNativeMeetingNotes` allows a queued reload it clears the queue flag and starts `load`
 * again with the same state and scope.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeBoardLifecycleCommand
import ch.forwardslash.android.data.NativeBoardLifecycleReadNeed
import ch.forwardslash.android.data.NativeBoardLifecycleReview
import ch.forwardslash.android.data.NativeBoardTaskSnapshot
import ch.forwardslash.android.data.reloadNativeMeetingNotes

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun NativeBoardLifecycleLoad(
    need: NativeBoardLifecycleReadNeed?,
    held: NativeBoardLifecycleCommand?,
    stamp: Long,
    access: Long,
    state: NativeBoardLifecycleState,
    boardId: String,
    api: ForwardslashApi,
    onSessionExpired: () -> Unit,
    workspaceId: String,
    queued: MutableState<Boolean>,
    scope: CoroutineScope,
    review: MutableState<NativeBoardLifecycleReview?>,
    release: MutableState<Pair<NativeBoardLifecycleReview, NativeBoardTaskSnapshot>?>,
    editorRevision: MutableState<Long>,
    rename: MutableState<Boolean>,
) {
    try {
        // A read need's command wins over the held one; when both are null, only the board itself
        // is read.
        val command = need?.command ?: held
        val response = withContext(Dispatchers.IO) {
            api.currentUser()
        }
        if (applyResponse(
                need, command, response, state, stamp, access, workspaceId, api, boardId,
                onSessionExpired,
            ) && current(
                state,
                stamp,
                access
            )
        ) {
            // A failed membership or snapshot read leaves `fresh` untouched, though it may have
            // set `error`.
            state.fresh = true
        }
    } finally {
        // This runs even on an exception or cancellation, so `loading` never stays true after this
        // load ends.
        state.loading = false
        if (reloadNativeMeetingNotes(
                queued.value, state.busy, state.visible, state.generation, stamp,
                state.accessGeneration, access,
            )
        ) {
            // The flag is cleared before `load` starts, so a later `finally` reloads again only if
            // a new request is queued.
            queued.value = false
            load(
                state, scope, queued, review, release, editorRevision, rename,
                boardId, api, onSessionExpired, workspaceId,
            )
        }
    }
}

/** Returns true once every Board snapshot this load needs has been read. */
private suspend fun applyResponse(
    need: NativeBoardLifecycleReadNeed?, command: NativeBoardLifecycleCommand?,
    response: ApiResponse, state: NativeBoardLifecycleState, stamp: Long, access: Long,
    workspaceId: String, api: ForwardslashApi, boardId: String,
    onSessionExpired: () -> Unit,
): Boolean {
    // Nothing on the state is written when `current` fails for this stamp and access.
    if (!current(state, stamp, access)) return false
    val actorId = command?.source?.actorId
    // A null member sets `error` to the response message, or to the fallback text, and fails the
    // load.
    val me = member(
        onSessionExpired, state, workspaceId, response, actorId,
    ) ?: run {
        state.error = response.message
            ?: "The original active workspace membership could not be confirmed."
        return false
    }
    // Without a command, success only needs the board's own snapshot to be non-null; its value is
    // not kept here.
    if (command == null) return snapshot(
        workspaceId, state, api, onSessionExpired, boardId, me, stamp, access
    ) != null
    val snapshot = snapshot(
        workspaceId, state, api, onSessionExpired, command.source.boardId, me,
        stamp, access,
    ) ?: return false
    // This is checked again because the snapshot read suspends.
    if (!current(state, stamp, access)) return false
    if (need != null) {
        // A rejected read only records `error`; the method goes on and can still return true.
        if (!state.completeRead(need, snapshot)) {
            state.error = "The acknowledged original Board is still present after deletion, missing after an update, recreated or older than its receipt. The affected-read barrier remains."
        }
    } else if (state.pending == command) {
        state.evidence = snapshot
    }
    // For example, source board "a" with `boardId` "b" reads both boards, and a null result for
    // "b" fails the load.
    if (command.source.boardId != boardId && snapshot(
                workspaceId, state, api, onSessionExpired, boardId, me, stamp, access,
            ) == null) return false
    return true
}
