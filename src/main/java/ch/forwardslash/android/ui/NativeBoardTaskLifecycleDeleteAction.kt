/*
 * Click handler that stages the deletion of one task: it snapshots the task's board context and
 * passes it to stage along with the shared review and editor holders.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState

import ch.forwardslash.android.data.NativeBoardTask
import ch.forwardslash.android.data.NativeBoardTaskLifecycleReview
import ch.forwardslash.android.data.NativeBoardTaskSnapshot
import ch.forwardslash.android.data.NativeTaskBoard
import ch.forwardslash.android.data.captureNativeBoardTaskLifecycle

internal class NativeBoardTaskLifecycleDeleteAction(
    private val workspaceId: String,
    private val state: NativeBoardTaskLifecycleState,
    private val boardId: String,
    private val item: NativeBoardTask,
    private val board: NativeTaskBoard,
    private val review: MutableState<NativeBoardTaskLifecycleReview?>,
    private val editorRevision: MutableState<Long>,
    private val editorOpen: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Does nothing unless idle(state) holds; when idle, a null actorId makes requireNotNull throw,
     * and otherwise the snapshot is keyed by item.seq and tagged "delete".
     */
    override fun invoke() = if (idle(state)) stage(state, boardId, workspaceId, review, editorRevision, editorOpen, captureNativeBoardTaskLifecycle(NativeBoardTaskSnapshot(workspaceId, requireNotNull(state.actorId), boardId, item.seq, board), "delete")) else Unit
}
