/*
 * Connects Android lifecycle callbacks to the board email-sharing screen. Each event the owner
 * dispatches is passed to nativeBoardSharesLifecycleEvent, along with the screen's shared state
 * holders, API client and identifiers. The class has no logic of its own, so whatever happens on
 * start, stop or destroy is decided inside that function.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeBoardShareEvidence
import ch.forwardslash.android.data.NativeBoardShareReview
import kotlinx.coroutines.CoroutineScope

class NativeBoardSharesLifecycleObserver(
    private val state: NativeBoardSharesState,
    private val scope: CoroutineScope,
    private val mounted: MutableState<Boolean>,
    private val queued: MutableState<Boolean>,
    private val confirmation: MutableState<NativeBoardShareReview?>,
    private val boardId: String,
    private val api: ForwardslashApi,
    private val release: MutableState<Pair<NativeBoardShareReview, NativeBoardShareEvidence>?>,
    private val onSessionExpired: () -> Unit,
    private val workspaceId: String,
) : LifecycleEventObserver {
    override fun onStateChanged(owner: LifecycleOwner, event: Lifecycle.Event) {
        // The arguments are passed by position, so their order must match that function's
        // parameter list, with owner and event last.
        nativeBoardSharesLifecycleEvent(
            state,
            scope,
            mounted,
            queued,
            confirmation,
            boardId,
            api,
            release,
            onSessionExpired,
            workspaceId,
            owner,
            event,
        )
    }
}
