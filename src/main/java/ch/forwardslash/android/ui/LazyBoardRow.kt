/*
 * Composes a single entry of a lazy board list. It reads the item at index as a board-index row,
 * builds the title and status text, and uses a remembered OpenBoardAction as the row's click
 * handler. The scope parameter is accepted but not read.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ch.forwardslash.android.data.CrmModuleItem
import ch.forwardslash.android.data.NativeBoardCreatePresentation
import ch.forwardslash.android.data.NativeBoardCreateRenderGate
import ch.forwardslash.android.data.NativeBoardCreateSource
import ch.forwardslash.android.data.NativeBoardIndexRow

internal class LazyBoardRow(
    private val items: List<Any?>,
    private val source: NativeBoardCreateSource,
    private val renderGate: NativeBoardCreateRenderGate,
    private val render: NativeBoardCreatePresentation,
    private val state: NativeBoardCreationState,
    private val onOpenBoard: (CrmModuleItem) -> Unit,
    private val mounted: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Precondition: every entry in items must be a NativeBoardIndexRow, or this cast throws
        // ClassCastException.
        val row = items[index] as NativeBoardIndexRow
        // Only the displayed text falls back to "Untitled board". OpenBoardAction still receives
        // the row's own title, even if it is empty.
        val title = row.board.title.ifEmpty { "Untitled board" }
        // Example: id "b1" with createdAt "c" gives "b1 · created c", with " · Owned by you"
        // appended when the row's ownerId equals source.actorId.
        val status = row.board.id + " · created " + row.board.createdAt +
            if (row.ownerId == source.actorId) " · Owned by you" else ""
        // row is a key, so when the slot shows a different board it gets a handler for that board
        // instead of the previous one.
        val open = remember(renderGate, render, state, source, onOpenBoard, row) {
            OpenBoardAction(state, source, onOpenBoard, row, renderGate, render, mounted)
        }
        FsRecordRow(title, status, onClick = open)
    }
}
