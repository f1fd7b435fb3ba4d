/*
 * Refreshes one task board in stages. It confirms the caller's workspace membership from the
 * profile. If a read is required or a command is pending, it reads that command's source task. It
 * then reads the shown board and its roster. Results land in the shared NativeTaskBoardItemState.
 * The generation values captured at the start are checked after each network step, so a late
 * result from an earlier load cannot overwrite newer state.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeBoardTaskCommand
import ch.forwardslash.android.data.NativeBoardTaskReview
import ch.forwardslash.android.data.NativeBoardTaskSnapshot
import ch.forwardslash.android.data.reloadNativeMeetingNotes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Reloads the board items. A load requested while one is running is queued and started
// again once the running load has finished and its generations are still current.
internal fun NativeTaskBoardItemsScreen_load(
    state: NativeTaskBoardItemState,
    scope: CoroutineScope,
    queuedState: MutableState<Boolean>,
    reviewState: MutableState<NativeBoardTaskReview?>,
    releaseState: MutableState<Pair<NativeBoardTaskReview, NativeBoardTaskSnapshot>?>,
    editorRevisionState: MutableState<Long>,
    editorKeyState: MutableState<String>,
    boardId: String,
    api: ForwardslashApi,
    onSessionExpired: () -> Unit,
    workspaceId: String
) {
    // Hidden or busy screens return without setting the queue flag, so no restart follows from
    // this call.
    if (!state.visible || state.busy) return
    if (state.loading) {
        NativeTaskBoardItemsScreen_lambda_18(queuedState, true)
        return
    }
    // Every later step compares these captured values with the state through
    // NativeTaskBoardItemsScreen_current, and returns early when the check fails.
    val stamp = state.generation
    val access = state.accessGeneration
    val need = state.requiredRead
    val held = state.pending
    // The loading flag is set and the old results, review, release and editor are cleared before
    // any network call. Because fresh is false here, it stays false on every early return.
    state.loading = true
    state.fresh = false
    state.roster = null
    state.error = null
    NativeTaskBoardItemsScreen_lambda_6(reviewState, null)
    NativeTaskBoardItemsScreen_lambda_9(releaseState, null)
    NativeTaskBoardItemsScreen_closeEditor(editorRevisionState, editorKeyState)
    scope.launch {
        try {
            val command: NativeBoardTaskCommand? = need?.command ?: held
            // Only the profile request runs on the IO dispatcher.
            val profile: ApiResponse = withContext(Dispatchers.IO) { api.profile() }
            if (!NativeTaskBoardItemsScreen_current(state, stamp, access)) return@launch
            val actor = NativeTaskBoardItemsScreen_member(
                onSessionExpired,
                state,
                workspaceId,
                profile,
                command?.source?.actorId
            )
            // Without a confirmed actor, nothing is read. The error falls back to fixed text when
            // the profile carries no message.
            if (actor == null) {
                state.error = profile.message
                    ?: "The original active workspace membership could not be confirmed."
                return@launch
            }
            if (command != null) {
                // A null snapshot ends the load with no further reads and no fresh flag.
                val snapshot = NativeTaskBoardItemsScreen_snapshot(
                    workspaceId,
                    state,
                    api,
                    onSessionExpired,
                    command.source.boardId,
                    command.source.seq,
                    actor,
                    stamp,
                    access
                ) ?: return@launch
                if (!NativeTaskBoardItemsScreen_current(state, stamp, access)) return@launch
                if (need != null) {
                    // If completeRead rejects the snapshot, the error is set and the load goes on
                    // to the board and roster reads.
                    if (!state.completeRead(need, snapshot)) {
                        state.error = "The acknowledged original task is missing, recreated or older than its receipt. Its affected-read barrier remains;404 is not success."
                    }
                } else if (state.pending == held) {
                    state.evidence = snapshot
                }
                // The command's task lives on another board, so the shown board is read separately.
                if (command.source.boardId != boardId) {
                    // The shown board is read with sequence 1, as in the branch without a command.
                    NativeTaskBoardItemsScreen_snapshot(
                        workspaceId,
                        state,
                        api,
                        onSessionExpired,
                        boardId,
                        1,
                        actor,
                        stamp,
                        access
                    ) ?: return@launch
                }
            } else {
                NativeTaskBoardItemsScreen_snapshot(
                    workspaceId,
                    state,
                    api,
                    onSessionExpired,
                    boardId,
                    1,
                    actor,
                    stamp,
                    access
                ) ?: return@launch
            }
            // The roster runs last. Its return value is not checked before fresh is set.
            NativeTaskBoardItemsScreen_roster(
                boardId,
                state,
                workspaceId,
                api,
                onSessionExpired,
                actor,
                stamp,
                access
            )
            if (NativeTaskBoardItemsScreen_current(state, stamp, access)) {
                state.fresh = true
            }
        } finally {
            // This runs on early returns and exceptions too, so loading is always cleared.
            state.loading = false
            // The restart decision uses the queue flag, busy, visible, and both generation pairs,
            // which are passed as current and captured values.
            if (reloadNativeMeetingNotes(
                    NativeTaskBoardItemsScreen_lambda_17(queuedState),
                    state.busy,
                    state.visible,
                    state.generation,
                    stamp,
                    state.accessGeneration,
                    access
                )
            ) {
                // The flag is passed false before recursing, and the recursive call launches a
                // separate coroutine.
                NativeTaskBoardItemsScreen_lambda_18(queuedState, false)
                NativeTaskBoardItemsScreen_load(
                    state,
                    scope,
                    queuedState,
                    reviewState,
                    releaseState,
                    editorRevisionState,
                    editorKeyState,
                    boardId,
                    api,
                    onSessionExpired,
                    workspaceId
                )
            }
        }
    }
}
