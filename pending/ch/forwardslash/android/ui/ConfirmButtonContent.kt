/*
 * Renders the confirm or recover button for a reviewed native call command and hands the click to
 * write, passing along all the shared state. Whether it can be pressed is recomputed on each
 * composition from the review token and the NativeCallState flags.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeCallCommand
import ch.forwardslash.android.data.NativeCallDetail
import ch.forwardslash.android.data.NativeCallEvidence
import ch.forwardslash.android.data.NativeCallReview
import ch.forwardslash.android.data.currentNativeCallReview
import kotlinx.coroutines.CoroutineScope

private class ConfirmButtonContent(
    private val token: NativeCallReview,
    private val state: NativeCallState,
    private val scope: CoroutineScope,
    private val api: ForwardslashApi,
    private val onSessionExpired: () -> Unit,
    private val workspaceId: String,
    private val command: NativeCallCommand,
    private val recovering: Boolean,
    private val reviewState: MutableState<NativeCallReview?>,
    private val releaseReviewState: MutableState<Pair<NativeCallReview, NativeCallEvidence>?>,
    private val createOpenState: MutableState<Boolean>,
    private val editState: MutableState<NativeCallDetail?>,
) {
    @Composable
    operator fun invoke() {
        // Enabled only when the review still applies and nothing is loading or busy. In recovery
        // mode the pending command must equal this command. Otherwise the state must be fresh and
        // unblocked, and its draft must equal this command, because the else branch takes all
        // three remaining conditions.
        TextButton(
            enabled = currentNativeCallReview(token, reviewState.value, state.visible, state.generation, state.accessGeneration) && !state.loading && !state.busy && if (recovering) state.pending == command else state.fresh && !state.blocked && state.draft == command,
            onClick = {
                // The review may have gone stale since composition, so check again before writing.
                if (currentNativeCallReview(token, reviewState.value, state.visible, state.generation, state.accessGeneration)) write(state, scope, reviewState, releaseReviewState, createOpenState, editState, api, onSessionExpired, workspaceId, command, recovering)
            },
        ) { Text(if (recovering) "Recover exact request" else "Confirm") }

    }
}
