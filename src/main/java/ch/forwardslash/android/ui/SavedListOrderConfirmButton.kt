/*
 * Shows a "Confirm list order" text button that sends the reviewed saved-list-order token through
 * savedListOrderPanelWrite. The caller builds the class with all the shared panel state and then
 * calls it as a composable. On click, the button passes both token.command and the token itself,
 * so the write uses the command of the same review the enable check looked at. The button is
 * enabled only when the caller reports idle and canConfirmSavedListOrder accepts the token against
 * the current confirmation and the parent's rows, freshness, actor, hold and visibility
 * generation.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.SavedListOrderReview
import ch.forwardslash.android.data.canConfirmSavedListOrder
import kotlinx.coroutines.CoroutineScope

/**
 * token is the review this button confirms, and idle is fixed when the instance is built, so a
 * change in busy state needs a new instance.
 */
internal class SavedListOrderConfirmButton(
    private val state: SavedListOrderState,
    private val parent: SavedViewDefinitionState,
    private val workspaceId: String,
    private val confirmation: MutableState<SavedListOrderReview?>,
    private val reviewed: MutableState<SavedListOrderReview?>,
    private val releaseOpen: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val api: ForwardslashApi,
    private val onSessionExpired: () -> Unit,
    private val onRefresh: () -> Unit,
    private val token: SavedListOrderReview,
    private val idle: Boolean,
) {
    @Composable
    operator fun invoke() {
        // confirmation.value is read during composition, so a change to that state recomposes the
        // button and recomputes enabled.
        TextButton(
            onClick = {
                savedListOrderPanelWrite(
                    state = state,
                    parent = parent,
                    workspaceId = workspaceId,
                    scope = scope,
                    confirmation = confirmation,
                    reviewed = reviewed,
                    releaseOpen = releaseOpen,
                    onSessionExpired = onSessionExpired,
                    onRefresh = onRefresh,
                    api = api,
                    command = token.command,
                    token = token,
                )
            },
            enabled = idle && canConfirmSavedListOrder(
                token,
                confirmation.value,
                parent.rows,
                parent.fresh,
                parent.actorId,
                parent.hasListHold,
                parent.visible,
                parent.visibilityGeneration,
            ),
        ) {
            androidx.compose.material3.Text("Confirm list order")
        }
    }
}
