/*
 * Turns one board-index row into a click handler that opens that board, but only while the
 * board-creation state is idle and still belongs to the same source. Every condition is checked
 * when the tap happens, not when the handler is built.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.CrmModuleItem
import ch.forwardslash.android.data.NativeBoardCreatePresentation
import ch.forwardslash.android.data.NativeBoardCreateRenderGate
import ch.forwardslash.android.data.NativeBoardCreateSource
import ch.forwardslash.android.data.NativeBoardIndexRow

internal class OpenBoardAction(
    private val state: NativeBoardCreationState,
    private val source: NativeBoardCreateSource,
    private val onOpenBoard: (CrmModuleItem) -> Unit,
    private val row: NativeBoardIndexRow,
    private val renderGate: NativeBoardCreateRenderGate,
    private val render: NativeBoardCreatePresentation,
    private val mounted: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The handler is remembered across recompositions, so these flags may have changed since
        // it was built. A render gate that fails, fresh cleared on dispose, a load or write in
        // progress, a held intent or a different source makes the tap do nothing.
        if (rendered(renderGate, render, state, mounted) && state.fresh && !state.loading && !state.busy && !state.holdsIntent &&
            state.source == source
        ) {
            // The item passed upward takes the board's id and title, plus a label such as "3
            // tasks" for an itemCount of 3.
            onOpenBoard(CrmModuleItem(row.board.id, row.board.title, "${row.board.itemCount} tasks"))
        }
    }
}
