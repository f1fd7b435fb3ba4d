/*
 * Zero-argument callback that hands its stored state and view to beginEdit each time it is
 * invoked.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.NativeSavedViewDefinition

internal class BeginEditAction(
    private val view: NativeSavedViewDefinition,
    private val state: SavedViewDefinitionState,
) : () -> Unit {
    override fun invoke() = beginEdit(state, view)
}
