/*
 * Provides the list item that reloads the conversation source. It passes the screen's scope, API
 * client, identifiers and shared Compose state holders straight into load, so the reload updates
 * the same state the rest of the screen reads.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeBoardCommentEvidence
import ch.forwardslash.android.data.NativeBoardCommentReview
import ch.forwardslash.android.data.NativeBoardConversationPresentation
import ch.forwardslash.android.data.NativeBoardConversationRenderGate
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.NativeBoardConversationRefreshButton(state: NativeBoardConversationState, renderGate: NativeBoardConversationRenderGate, render: NativeBoardConversationPresentation, scope: CoroutineScope, api: ForwardslashApi, onSessionExpired: () -> Unit, workspaceId: String, boardId: String, mounted: MutableState<Boolean>, queued: MutableState<Boolean>, review: MutableState<NativeBoardCommentReview?>, release: MutableState<Pair<NativeBoardCommentReview, NativeBoardCommentEvidence>?>) {
    // rendered is evaluated twice, once during composition for enabled and again inside the click
    // handler, because state can change between drawing the button and the tap. enabled also
    // requires that state.busy is false, so load cannot start from this button while busy is set.
    TextButton({ if (rendered(renderGate, render, state, mounted)) load(state = state, scope = scope, mounted = mounted, queued = queued, review = review, release = release, boardId = boardId, api = api, onSessionExpired = onSessionExpired, workspaceId = workspaceId) }, enabled = rendered(renderGate, render, state, mounted) && !state.busy) {
        NativeBoardConversationRefreshLabel(state)
    }
}
