/*
 * Wraps a session load as a zero-argument callback that passes its captured state, scope, UI
 * states, workspace id, expiry callback and API client unchanged to mcpConnectionScreenLoad.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.McpTool
import ch.forwardslash.android.data.NativeContactChannelSnapshot
import ch.forwardslash.android.data.NativeMcpReview
import kotlinx.coroutines.CoroutineScope

/**
 * Holding the arguments in an object lets one instance serve as an () -> Unit handler. Every
 * invoke passes the same holders, so each call sees the values they hold at that moment.
 */
internal class LoadSessionAction(
    private val state: NativeMcpWorkflowState,
    private val scope: CoroutineScope,
    private val queuedState: MutableState<Boolean>,
    private val reviewState: MutableState<NativeMcpReview?>,
    private val releaseState: MutableState<Pair<NativeMcpReview, NativeContactChannelSnapshot>?>,
    private val editorInstanceState: MutableState<Long>,
    private val selectedToolState: MutableState<McpTool?>,
    private val resultState: MutableState<String?>,
    private val expectedWorkspaceId: String,
    private val onSessionExpired: () -> Unit,
    private val api: ForwardslashApi,
) : (() -> Unit) {
    override fun invoke() {
        mcpConnectionScreenLoad(
            state,
            scope,
            queuedState,
            reviewState,
            releaseState,
            editorInstanceState,
            selectedToolState,
            resultState,
            expectedWorkspaceId,
            onSessionExpired,
            api,
        )
    }
}
