/*
 * Shows a non-alert banner in a lazy list item, stating that the original board task must be read
 * before any new write.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import ch.forwardslash.android.data.NativeBoardTaskReadNeed

internal class NativeTaskBoardItemsReadNeedNotice(private val need: NativeBoardTaskReadNeed) {
    @Composable
    fun LazyItemScope.Content() {
        // Board ID and task sequence are both taken from need.command.source. For example, board
        // "b1" and seq 7 read "board b1, task#7".
        FsBanner(
            "A separately begun actual read of original board ${need.command.source.boardId}, " +
                "task#${need.command.source.seq} is required before any new board/task write. " +
                "An acknowledged task's absence, recreation or older timestamp cannot clear it.",
        )
    }
}
