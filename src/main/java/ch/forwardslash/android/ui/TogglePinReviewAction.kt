/*
 * Callback that builds a saved-view change command with the view's pinned flag inverted, then
 * passes it with the state and confirmation holder to review.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.NativeSavedViewDefinition
import ch.forwardslash.android.data.SavedViewWriteReview
import ch.forwardslash.android.data.savedViewChangeCommand

internal class TogglePinReviewAction(
    private val state: SavedViewDefinitionState,
    private val workspaceId: String,
    private val view: NativeSavedViewDefinition,
    private val confirmation: MutableState<SavedViewWriteReview?>,
) : () -> Unit {
    override fun invoke() {
        // With a null actorId, no command is built and review is never called, so the tap does
        // nothing.
        state.actorId?.let { actorId ->
            reviewSavedView(state, confirmation, savedViewChangeCommand(workspaceId, actorId, view, pinned = !view.pinned))
        }
    }
}
