/*
 * Callback that calls moveOrder with enabled, state, workspaceId, the view's id and a step of -1.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.NativeSavedViewDefinition

internal class MoveUpAction(
    private val view: NativeSavedViewDefinition,
    private val enabled: Boolean,
    private val state: SavedViewDefinitionState,
    private val workspaceId: String,
) : () -> Unit {
    override fun invoke() {
        moveOrder(enabled, state, workspaceId, view.id, -1)
    }
}
