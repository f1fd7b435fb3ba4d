/*
 * Wraps the save-draft call in a class-typed click handler that can be remembered.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState

import ch.forwardslash.android.data.SavedViewWriteReview

internal class SaveDraftReference(
    private val state: SavedViewDefinitionState,
    private val workspaceId: String,
    private val confirmationState: MutableState<SavedViewWriteReview?>
) : () -> Unit {
    /**
     * Reads the three fields at click time, not at construction.
     */
    override fun invoke() = savedViewsScreenSaveDraft(state, workspaceId, confirmationState)
}
