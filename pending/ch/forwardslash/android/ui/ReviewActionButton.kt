/*
 * Draws the "Confirm" button of a board-creation review and, when tapped, passes the reviewed
 * token's command to write along with all the shared state holders. Both the enabled flag and the
 * click run activeForReview with the same token, state and holders. This means a tap only goes
 * through if the review is still active at that moment.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeBoardCreateEvidence
import ch.forwardslash.android.data.NativeBoardCreatePresentation
import ch.forwardslash.android.data.NativeBoardCreateRenderGate
import ch.forwardslash.android.data.NativeBoardCreateReview
import kotlinx.coroutines.CoroutineScope

internal class ReviewActionButton(
    private val token: NativeBoardCreateReview,
    private val state: NativeBoardCreationState,
    private val renderGate: NativeBoardCreateRenderGate,
    private val render: NativeBoardCreatePresentation,
    private val scope: CoroutineScope,
    private val api: ForwardslashApi,
    private val onSessionExpired: () -> Unit,
    private val workspaceId: String,
    private val reviewState: MutableState<NativeBoardCreateReview?>,
    private val mountedState: MutableState<Boolean>,
    private val releaseState: MutableState<Pair<NativeBoardCreateReview, NativeBoardCreateEvidence>?>
) {
    @Composable
    operator fun invoke() {
        // Worked out on each composition and used only for enabled. The click does not rely on it.
        val active = activeForReview(token, state, reviewState, mountedState)
        // The handler is rebuilt only when one of these keys changes, so a new token or
        // workspaceId gets a fresh lambda.
        val onClick = remember(token, state, renderGate, render, scope, api, onSessionExpired, workspaceId) {
            {
                // Checked again at tap time, because enabled reflects the last composition and a
                // tap can arrive before recomposition disables the button.
                if (activeForReview(token, state, reviewState, mountedState)) {
                    // Only the command is taken from the token. The review, release and mounted
                    // holders are passed along so write works on the same shared state the buttons
                    // read.
                    write(
                        state, scope, renderGate, render, mountedState, reviewState, releaseState, onSessionExpired,
                        api, workspaceId, token.command
                    )
                }
            }
        }
        TextButton(onClick, enabled = active) { Text("Confirm") }
    }
}
