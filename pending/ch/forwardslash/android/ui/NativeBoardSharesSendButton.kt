/*
 * Draws the send control for board email shares and a progress bar below it. A tap first checks
 * NativeBoardSharesScreenRendered and only then calls NativeBoardSharesScreenLoad. That call gets
 * the scope, the API, the identifiers and the mounted, queued, confirmation and release holders,
 * which match by type the holders the lifecycle observer takes.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeBoardShareEvidence
import ch.forwardslash.android.data.NativeBoardSharePresentation
import ch.forwardslash.android.data.NativeBoardShareRenderGate
import ch.forwardslash.android.data.NativeBoardShareReview
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.NativeBoardSharesSendButton(
    state: NativeBoardSharesState,
    gate: NativeBoardShareRenderGate,
    presentation: NativeBoardSharePresentation,
    scope: CoroutineScope,
    api: ForwardslashApi,
    onSessionExpired: () -> Unit,
    workspaceId: String,
    boardId: String,
    mounted: MutableState<Boolean>,
    queued: MutableState<Boolean>,
    confirmation: MutableState<NativeBoardShareReview?>,
    release: MutableState<Pair<NativeBoardShareReview, NativeBoardShareEvidence>?>,
) {
    // The cached tap handler is rebuilt only when one of these eight keys changes.
    val onSendRendered = remember(gate, presentation, state, scope, api, onSessionExpired, workspaceId, boardId) {
        {
            if (NativeBoardSharesScreenRendered(gate, presentation, state, mounted)) {
                NativeBoardSharesScreenLoad(
                    state,
                    scope,
                    queued,
                    confirmation,
                    release,
                    boardId,
                    api,
                    mounted,
                    onSessionExpired,
                    workspaceId,
                )
            }
        }
    }
    // The button is enabled only while state.visible is true and state.busy is false, so visible
    // true with busy true leaves it disabled.
    TextButton(onSendRendered, enabled = state.visible && !state.busy) { SendButtonLabel() }
    // The bar shows when either flag is set, so it can appear while the button is still enabled.
    if (state.loading || state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
}
