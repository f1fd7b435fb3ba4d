/*
 * Renders the board header in a lazy list: the title, the task count and, for archived boards, a
 * notice, followed by a Create task button. The button's click handler is a
 * NativeBoardTaskLifecycleOpenCreateAction that receives the editor revision and open-flag holders
 * passed in by the caller.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import ch.forwardslash.android.data.NativeTaskBoard

internal class NativeBoardTaskLifecycleBoardItem(
    private val board: NativeTaskBoard,
    private val state: NativeBoardTaskLifecycleState,
    private val boardId: String,
    private val workspaceId: String,
    private val editorRevision: MutableState<Long>,
    private val editorOpen: MutableState<Boolean>,
) {
    
    @Composable
    fun invoke(scope: LazyItemScope) {
        scope.apply {
            Text(board.title, style = MaterialTheme.typography.titleLarge)
            Text("${board.items.size} tasks in the complete current board read")
            if (board.archivedAt != null) Text("Archived board: task changes unavailable.")
            // remember reuses one action instance across recompositions and builds a new one only
            // when state, boardId or workspaceId changes.
            val openCreateAction = remember(state, boardId, workspaceId) {
                NativeBoardTaskLifecycleOpenCreateAction(state, boardId, workspaceId, editorRevision, editorOpen)
            }
            // Enabled only while idle(state) holds and the board reports canWrite.
            Button(openCreateAction, enabled = idle(state) && board.canWrite) { Text("Create task") }
        }
    }
}
