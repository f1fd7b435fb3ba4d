/*
 * Callback that calls moveOrder with the view's id and a step of 1, where MoveUpAction passes -1.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.NativeSavedViewDefinition

internal class MoveDownAction(
    private val view: NativeSavedViewDefinition,
    private val enabled: Boolean,
    private val state: SavedViewDefinitionState,
    private val workspaceId: String,
) : () -> Unit {
    override fun invoke() {
        moveOrder(enabled, state, workspaceId, view.id, 1)
    }
}
