/*
 * Supplies the per-index item content for a lazy list of board tasks. Each index is read from
 * items, cast to a task, and drawn inside an FsCard by a NativeBoardTaskCardLambda. That lambda is
 * built with the board, the lifecycle state, the ids, and the shared review and editor delegates.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.NativeBoardTask
import ch.forwardslash.android.data.NativeTaskBoard
import ch.forwardslash.android.data.NativeBoardTaskLifecycleReview

    internal class NativeBoardTaskItemsContent(
        private val items: List<Any?>,
        private val board: NativeTaskBoard,
        private val state: NativeBoardTaskLifecycleState,
        private val boardId: String,
        private val workspaceId: String,
        private val reviewDelegate: MutableState<NativeBoardTaskLifecycleReview?>,
        private val editorRevisionDelegate: MutableState<Long>,
        private val editorOpenDelegate: MutableState<Boolean>,
    ) {

        @Composable
        operator fun invoke(
            scope: LazyItemScope,
            index: Int,
        ) {
            // Every element must be a non-null NativeBoardTask; anything else makes this cast
            // throw.
            val task = items[index] as NativeBoardTask
            FsCard {
                // A new card lambda is built each time this item composes.
                NativeBoardTaskLifecycleTaskContent(
                    task,
                    board,
                    state,
                    boardId,
                    workspaceId,
                    reviewDelegate,
                    editorRevisionDelegate,
                    editorOpenDelegate,
                ).invoke(this)
            }
        }
    }
