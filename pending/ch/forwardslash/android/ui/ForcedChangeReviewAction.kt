/*
 * Callback that builds a saved-view change command for the view with includeConflict set to true,
 * then passes it with the state and confirmation holder to review.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.NativeSavedViewDefinition
import ch.forwardslash.android.data.SavedViewWriteReview
import ch.forwardslash.android.data.savedViewChangeCommand

internal class ForcedChangeReviewAction(
    private val state: SavedViewDefinitionState,
    private val workspaceId: String,
    private val view: NativeSavedViewDefinition,
    private val confirmation: MutableState<SavedViewWriteReview?>,
) : () -> Unit {
    override fun invoke() {
        // A null actorId skips both building the command and the review call.
        state.actorId?.let { actorId ->
            review(state, confirmation, savedViewChangeCommand(workspaceId, actorId, view, includeConflict = true))
        }
    }
}
