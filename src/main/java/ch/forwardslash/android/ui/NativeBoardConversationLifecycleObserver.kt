/*
 * Forwards every Android lifecycle event, along with its owner, to lifecycleStateChanged, passing
 * the conversation screen's state, coroutine scope, Compose state holders, API client and
 * identifiers. The observer has no logic of its own. It only keeps those references so the handler
 * works on the same instances the composables use.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeBoardCommentEvidence
import ch.forwardslash.android.data.NativeBoardCommentReview
import kotlinx.coroutines.CoroutineScope

/**
 * It only receives events after being added to a Lifecycle. Nothing in this class adds or removes
 * it.
 */
internal class NativeBoardConversationLifecycleObserver(
    private val state: NativeBoardConversationState,
    private val scope: CoroutineScope,
    private val mounted: MutableState<Boolean>,
    private val queued: MutableState<Boolean>,
    private val review: MutableState<NativeBoardCommentReview?>,
    private val release: MutableState<Pair<NativeBoardCommentReview, NativeBoardCommentEvidence>?>,
    private val boardId: String,
    private val api: ForwardslashApi,
    private val onSessionExpired: () -> Unit,
    private val workspaceId: String,
) : LifecycleEventObserver {
    override fun onStateChanged(owner: LifecycleOwner, event: Lifecycle.Event) =
        lifecycleStateChanged(state, scope, mounted, queued, review, release, boardId, api, onSessionExpired, workspaceId, owner, event)
}
