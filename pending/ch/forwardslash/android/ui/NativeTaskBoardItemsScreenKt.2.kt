/*
 * Drives a one-field edit of a board task in three steps that share one NativeTaskBoardItemState:
 * open an editor, capture its draft into a review, then write that reviewed draft from a
 * coroutine. Open and capture act only when the screen is idle. A write first re-confirms the
 * member, write access, the source task and, for fields that need it, the roster before anything
 * is sent. The generation and access generation are read before launching and checked again after
 * each suspension, so results that arrive after the state has moved on are dropped. A recovering
 * write resends the pending command and skips the source and roster checks.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeBoardTask
import ch.forwardslash.android.data.NativeBoardTaskCommand
import ch.forwardslash.android.data.NativeBoardTaskEditor
import ch.forwardslash.android.data.NativeBoardTaskReview
import ch.forwardslash.android.data.NativeBoardTaskSnapshot
import ch.forwardslash.android.data.captureNativeBoardTask
import ch.forwardslash.android.data.nativeBoardTaskFreshRoster
import ch.forwardslash.android.data.nativeBoardTaskNeedsRoster
import ch.forwardslash.android.data.parseNativeBoardTaskReceipt
import ch.forwardslash.android.data.retainNativeMeetingNotesCommand
import ch.forwardslash.android.data.sameNativeBoardTaskSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Open and capture both return without any message unless every flag allows it: no load or write
 * is running and no intent is held.
 */
internal fun nativeTaskBoardItemsScreenIdle(state: NativeTaskBoardItemState): Boolean =
    state.visible
        && state.authorized
        && state.writeAllowed
        && state.fresh
        && !state.loading
        && !state.busy
        && !state.holdsIntent

/**
 * Registers or reuses an editor for one field of one task, then makes it the active editor through
 * editorKey and editorTick.
 */
internal fun nativeTaskBoardItemsScreenOpen(
    state: NativeTaskBoardItemState,
    boardId: String,
    workspaceId: String,
    editorTick: MutableState<Long>,
    editorKey: MutableState<String?>,
    task: NativeBoardTask,
    field: String,
) {
    if (!nativeTaskBoardItemsScreenIdle(state)) return
    // Returns if the board is missing or not writable, or if there is no actor id, because the
    // editor's source snapshot needs both.
    val board = state.boards[boardId]?.takeIf { it.canWrite } ?: return
    val actorId = state.actorId ?: return
    // A field that needs a roster cannot be opened before a roster is loaded, so its editor never
    // starts with a null roster.
    if (nativeBoardTaskNeedsRoster(field) && state.roster == null) return

    // For example, board "b1", task seq 7 and field "title" give "b1:7:title". An existing editor
    // under that key is kept with its original snapshot and is not rebuilt from the current board.
    val key = "$boardId:${task.seq}:$field"
    if (key !in state.editors) {
        state.editors = state.editors + (key to NativeBoardTaskEditor(
            source = NativeBoardTaskSnapshot(
                workspaceId,
                actorId,
                boardId,
                task.seq,
                board,
            ),
            field = field,
            roster = state.roster,
        ))
    }

    // The tick changes on every open, so observers see an update even when editorKey already holds
    // the same key.
    editorTick.value += 1
    editorKey.value = key
}

/**
 * Turns an editor into the state's draft and a review, but only if the live board still matches
 * the snapshot taken when the editor opened.
 */
private fun nativeTaskBoardItemsScreenCapture(
    state: NativeTaskBoardItemState,
    boardId: String,
    workspaceId: String,
    review: MutableState<NativeBoardTaskReview?>,
    editorTick: MutableState<Long>,
    editorKey: MutableState<String?>,
    editor: NativeBoardTaskEditor,
) {
    if (!nativeTaskBoardItemsScreenIdle(state)) return
    // A failure from captureNativeBoardTask, requireNotNull or require ends up in state.error, and
    // the editor stays open.
    runCatching {
        val draft = captureNativeBoardTask(editor)
        // If the board is no longer in state.boards, current is null and the require below fails.
        val current = state.boards[boardId]?.let {
            NativeBoardTaskSnapshot(
                workspaceId,
                requireNotNull(state.actorId),
                boardId,
                editor.source.seq,
                it,
            )
        }
        require(current != null && sameNativeBoardTaskSource(draft, current)) {
            "The original task/board changed. Keep or discard the old editor, " +
                "then start a fresh field request."
        }
        draft
    }.onSuccess { draft ->
        state.draft = draft
        // The review stores the generations from capture time alongside the draft.
        review.value = NativeBoardTaskReview(draft, state.generation, state.accessGeneration)
        nativeTaskBoardItemsScreenCloseEditor(editorTick, editorKey)
    }.onFailure {
        state.error = it.message ?: "Review one changed task field."
    }
}

/**
 * Sends one reviewed command, or resends the pending one when recovering. Every early return
 * leaves the command unsent.
 */
internal fun nativeTaskBoardItemsScreenWrite(
    state: NativeTaskBoardItemState,
    scope: CoroutineScope,
    review: MutableState<NativeBoardTaskReview?>,
    deleteReview: MutableState<Pair<NativeBoardTaskReview, NativeBoardTaskSnapshot>?>,
    editorTick: MutableState<Long>,
    editorKey: MutableState<String?>,
    api: ForwardslashApi,
    onSessionExpired: () -> Unit,
    workspaceId: String,
    boardId: String,
    draft: NativeBoardTaskCommand,
    recovering: Boolean,
) {
    // A recovery only needs the draft to equal state.pending. A first attempt needs fresh state,
    // no block, and a draft equal to state.draft.
    if (!state.visible
        || !state.writeAllowed
        || state.loading
        || state.busy
        || if (recovering) state.pending != draft
            else !state.fresh || state.blocked || state.draft != draft
    ) return
    // These values are captured before the first suspension so every later check can compare
    // against them.
    val generation = state.generation
    val accessGeneration = state.accessGeneration
    // Busy and fresh are set before launch, so a second call is rejected by the guard. The finally
    // block clears busy, but fresh stays false.
    state.busy = true
    state.fresh = false
    state.error = null
    state.notice = null
    review.value = null
    deleteReview.value = null
    nativeTaskBoardItemsScreenCloseEditor(editorTick, editorKey)
    scope.launch {
        try {
            val profile = withContext(Dispatchers.IO) { profileRequest(api) }
            if (!nativeTaskBoardItemsScreenCurrent(state, generation, accessGeneration)) return@launch
            val actor = nativeTaskBoardItemsScreenMember(
                onSessionExpired,
                state,
                workspaceId,
                profile,
                draft.source.actorId,
            )
            // The profile must still resolve to the same actor that the draft was built for.
            if (actor != draft.source.actorId) {
                state.error = profile.message
                    ?: "The original active membership could not be confirmed. This attempt was not sent."
                return@launch
            }
            if (!state.writeAllowed) {
                state.error = "Board write access could not be confirmed. Read the actual original workspace and Board before another change. Original requests remain retained."
                return@launch
            }
            // A recovery resends the captured request without re-reading the source task or roster.
            if (!recovering) {
                // A null snapshot ends the attempt before anything is sent.
                val current = nativeTaskBoardItemsScreenSnapshot(
                    workspaceId,
                    state,
                    api,
                    onSessionExpired,
                    draft.source.boardId,
                    draft.source.seq,
                    draft.source.actorId,
                    generation,
                    accessGeneration,
                ) ?: return@launch
                if (!nativeTaskBoardItemsScreenCurrent(state, generation, accessGeneration)) return@launch
                if (!sameNativeBoardTaskSource(draft, current)) {
                    state.error = "The original board/task changed. This attempt was not sent; review a new original field request."
                    return@launch
                }
                if (nativeBoardTaskNeedsRoster(draft.field)) {
                    val roster = nativeTaskBoardItemsScreenRoster(
                        boardId,
                        state,
                        workspaceId,
                        api,
                        onSessionExpired,
                        draft.source.actorId,
                        generation,
                        accessGeneration,
                    )
                    if (!nativeTaskBoardItemsScreenCurrent(state, generation, accessGeneration)) return@launch
                    // The draft's member or watch choice must still be allowed by the freshly read
                    // roster.
                    if (!nativeBoardTaskFreshRoster(draft, roster)) {
                        state.error = "The original member/watch choice is no longer permitted by the current active roster. This attempt was not sent."
                        return@launch
                    }
                }
            }
            // The command is recorded in state only after every check has passed and right before
            // the request.
            state.capture(draft, recovering)
            val response = withContext(Dispatchers.IO) {
                writeRequest(
                    profile,
                    workspaceId,
                    draft,
                    generation,
                    accessGeneration,
                    state,
                    api,
                )
            } ?: return@launch
            if (!nativeTaskBoardItemsScreenCurrent(state, generation, accessGeneration)) return@launch
            // The response is applied to the board source before its receipt is parsed.
            nativeTaskBoardItemsScreenSource(
                onSessionExpired,
                state,
                response,
                draft.source.boardId,
            )
            val parsed = parseNativeBoardTaskReceipt(response, draft)
            // Acknowledgement needs both a parsed receipt and state.acknowledge accepting it for
            // this draft.
            if (parsed != null && state.acknowledge(draft, parsed)) {
                state.notice = "The original one-field task request was acknowledged. Read its actual affected task before another board change; later changes may differ."
            } else {
                // The initial command is rejected unless the status, error code and recovery flag
                // say it should be kept for recovery.
                if (!retainNativeMeetingNotesCommand(
                        response.status,
                        response.errorCode,
                        recovering,
                    )
                ) state.rejectInitial(draft)
                state.error = response.message
                    ?: "The original task-field outcome is uncertain. Recover only the captured original body and key, or review actual source for local release."
            }
        } finally {
            // Runs on every exit, including early returns and exceptions, so busy is always
            // cleared.
            state.busy = false
        }
    }
}
