/*
 * Shows one board task as a card: its title, sequence number, creation time, optional description,
 * resolved status, priority and due date, then an Edit button. The button works only when
 * idle(state) and board.canWrite hold, and its handler from nativeBoardTaskLifecycleReviewAction
 * receives the shared review and editor states.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import ch.forwardslash.android.data.NativeBoardTask
import ch.forwardslash.android.data.NativeBoardTaskLifecycleReview
import ch.forwardslash.android.data.NativeTaskBoard

import androidx.compose.material3.TextButton

internal class NativeBoardTaskLifecycleTaskContent(
    private val item: NativeBoardTask,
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
        fsCard: ColumnScope,
    ) {
        Column {
            val task = item

            // An empty task text falls back to a fixed placeholder, so the heading never renders
            // blank.
            Text(task.text.ifEmpty { "Untitled task" }, style = MaterialTheme.typography.titleMedium)
            Text("Task#${task.seq} · created ${task.createdAt}")
            task.description?.let { Text(it) }

            // Prefer the board's status title, then the raw status id.
            val status = board.statuses.firstOrNull { it.id == task.status }?.title ?: task.status ?: "None"
            // A null due date prints "None"; for example, status "s1" listed by the board as
            // "Open" reads "Status: Open".
            Text("Status: $status · priority ${task.priority} · due ${task.due ?: "None"}")
            val enabled = idle(state) && board.canWrite
            // The action is rebuilt only when state, boardId, workspaceId, task or board changes;
            // the delegate states are not keys.
            val onClick = remember(state, boardId, workspaceId, task, board) {
                NativeBoardTaskLifecycleDeleteAction(workspaceId, state, boardId, task, board, reviewDelegate, editorRevisionDelegate, editorOpenDelegate)
            }
            TextButton(
                onClick,
                enabled = enabled,
            ) { NativeBoardTaskLifecycleReviewDeletionLabel(this) }
        }
    }
}
