/*
 * Wraps the openCreate call in a reusable () -> Unit, so a Compose button can take it directly as
 * its onClick.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState

internal class NativeBoardTaskLifecycleOpenCreateAction(
    private val state: NativeBoardTaskLifecycleState,
    private val boardId: String,
    private val workspaceId: String,
    private val editorRevision: MutableState<Long>,
    private val editorOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() = openCreate(state, boardId, workspaceId, editorRevision, editorOpen)
}
