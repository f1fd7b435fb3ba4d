/*
 * Forwards Android lifecycle events into the MCP connection screen's shared workflow. The observer
 * keeps no state of its own. It holds the screen's MutableState holders, the API client, a
 * coroutine scope and the expiry callback, and passes them with each event and its source to
 * onLifecycleEvent. As a result, every effect lands in holders that the screen itself also reads.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.McpTool
import ch.forwardslash.android.data.NativeContactChannelSnapshot
import ch.forwardslash.android.data.NativeMcpReview
import kotlinx.coroutines.CoroutineScope

internal class McpConnectionScreenLifecycleObserver(
    private val state: NativeMcpWorkflowState,
    private val scope: CoroutineScope,
    private val queued: MutableState<Boolean>,
    private val review: MutableState<NativeMcpReview?>,
    private val release: MutableState<Pair<NativeMcpReview, NativeContactChannelSnapshot>?>,
    private val editorInstance: MutableState<Long>,
    private val selectedTool: MutableState<McpTool?>,
    private val result: MutableState<String?>,
    private val expectedWorkspaceId: String,
    private val onSessionExpired: () -> Unit,
    private val api: ForwardslashApi,
    private val removal: MutableState<String?>,
    private val token: MutableState<String>,
) : LifecycleEventObserver {
    /**
     * Every event type is forwarded, so any filtering by event happens inside onLifecycleEvent.
     * Several parameters share a type, such as result and removal, which are both
     * MutableState<String?>. Swapping them in this call would still compile but would write into
     * the wrong holder.
     */
    override fun onStateChanged(
        source: LifecycleOwner,
        event: Lifecycle.Event,
    ) = onLifecycleEvent(
        state,
        scope,
        queued,
        review,
        release,
        editorInstance,
        selectedTool,
        result,
        expectedWorkspaceId,
        onSessionExpired,
        api,
        removal,
        token,
        source,
        event,
    )
}
