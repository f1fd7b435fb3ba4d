/*
 * Draws one row of a lazy task list. It takes the task at the given index and renders it as a
 * TaskCardContent inside an FsCard. The board, shared item state, ids and editor delegates are
 * passed through unchanged.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ch.forwardslash.android.data.NativeBoardTask
import ch.forwardslash.android.data.NativeTaskBoard

/**
 * Every row built from one instance shares the same state object and editor delegates, while board
 * may be null and is forwarded as is.
 */
internal class TaskItemContent(
    private val items: List<NativeBoardTask>,
    private val board: NativeTaskBoard?,
    private val state: NativeTaskBoardItemState,
    private val boardId: String,
    private val workspaceId: String,
    private val editorRevisionDelegate: androidx.compose.runtime.MutableState<Long?>,
    private val editorKeyDelegate: androidx.compose.runtime.MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope?, index: Int) { val task = this.items[index]
        FsCard(content = {
                                                   TaskCardContent(
                                                       task = task,
                                                       board = board,
                                                       state = state,
                                                       boardId = boardId,
                                                       workspaceId = workspaceId,
                                                       editorRevisionDelegate = editorRevisionDelegate,
                                                       editorKeyDelegate = editorKeyDelegate,
                                                   )
                                               }) }
}
