/*
 * Renders the header row of the board CSV export screen inside a lazy list. Each control calls
 * shared top-level helpers that read and write the MutableState holders the caller supplies. The
 * filter checkboxes act only when the render gate passes and the state is neither busy nor
 * loading. A finished export leaves a snapshot and string pair in exported, and the confirm button
 * turns that pair into a file ticket. While a file ticket is set, the export, confirm and send
 * buttons stay disabled, so only one handoff is pending at a time.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeBoardCsvFileTicket
import ch.forwardslash.android.data.NativeBoardCsvPresentation
import ch.forwardslash.android.data.NativeBoardCsvRenderGate
import ch.forwardslash.android.data.NativeBoardTaskSnapshot
import ch.forwardslash.android.data.NativeTaskBoard

import kotlinx.coroutines.CoroutineScope

/**
 * Holds no state of its own. Every flag lives in the holders passed in, so the screen that creates
 * this item and the stage action see the same values.
 */
internal class NativeBoardCsvHeaderItem(
    private val board: NativeTaskBoard,
    private val renderGate: NativeBoardCsvRenderGate,
    private val render: NativeBoardCsvPresentation,
    private val state: NativeBoardCsvState,
    private val scope: CoroutineScope,
    private val api: ForwardslashApi,
    private val onSessionExpired: () -> Unit,
    private val workspaceId: String,
    private val boardId: String,
    private val completed: MutableState<Boolean>,
    private val mounted: MutableState<Boolean>,
    private val exported: MutableState<Pair<NativeBoardTaskSnapshot, String>?>,
    private val todo: MutableState<Boolean>,
    private val fileTicket: MutableState<NativeBoardCsvFileTicket?>,
) {
    @Composable
    fun LazyItemScope.Content() {
        Text(board.title, style = MaterialTheme.typography.titleLarge)
        // The count comes from board.items, not from the filtered export, so toggling the
        // checkboxes does not change it.
        Text("${board.items.size} tasks in the complete read")
        // Changing a filter discards the previously prepared export.
        FsCheckbox("Include completed tasks", nativeBoardCsvCompleted(completed), { checked ->
            if (nativeBoardCsvRendered(renderGate, render, state, mounted) && !state.busy && !state.loading) {
                nativeBoardCsvSetCompleted(completed, checked)
                nativeBoardCsvSetExported(exported, null)
            }
        })
        FsCheckbox("Include unfinished tasks", nativeBoardCsvTodo(todo), { checked ->
            if (nativeBoardCsvRendered(renderGate, render, state, mounted) && !state.busy && !state.loading) {
                nativeBoardCsvSetTodo(todo, checked)
                nativeBoardCsvSetExported(exported, null)
            }
        })
        TextButton({
            nativeBoardCsvExport(
                state, scope, renderGate, render, mounted, fileTicket, completed, todo,
                exported, boardId, onSessionExpired, api, workspaceId,
            )
        }, enabled = state.visible && state.authorized && state.fresh && !state.busy &&
            !state.loading && nativeBoardCsvFileTicket(fileTicket) == null) { Text("Export unfinished tasks") }
        // The confirm button appears only once an export has produced a pair. On click it checks
        // that exported still holds that same pair, so a filter change that clears it between
        // composition and click creates no ticket.
        nativeBoardCsvExported(exported)?.let { pair ->
            TextButton({
                if (nativeBoardCsvRendered(renderGate, render, state, mounted) &&
                    nativeBoardCsvExported(exported) == pair && !state.busy && !state.loading &&
                    nativeBoardCsvFileTicket(fileTicket) == null
                ) nativeBoardCsvSetFileTicket(fileTicket, NativeBoardCsvFileTicket(pair.first, pair.second))
            }, enabled = state.visible && !state.busy &&
                nativeBoardCsvFileTicket(fileTicket) == null) {
                Text("Confirm private device handoff")
            }
        }
        TextButton({
            // The idle check runs again on click because the state may have changed since the
            // button was last composed. requireNotNull throws if actorId is null at that moment.
            if (nativeBoardCsvIdle(state, renderGate, render, mounted, fileTicket)) {
                nativeBoardCsvSetFileTicket(
                    fileTicket,
                    NativeBoardCsvFileTicket(
                        NativeBoardTaskSnapshot(workspaceId, requireNotNull(state.actorId), boardId, 1, board),
                    ),
                )
            }
        }, enabled = nativeBoardCsvIdle(state, renderGate, render, mounted, fileTicket) &&
            board.canWrite) { Text("Send unfinished tasks to Android") }
    }
}
