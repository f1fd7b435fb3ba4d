/*
 * Suspend effect that starts a load for the MCP connection screen, but only when the workflow is
 * idle and has nothing current. It reads the flags of the shared NativeMcpWorkflowState and checks
 * that the API holds an MCP token. Only then does it hand the holders, the stored scope and the
 * expiry callback to load.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.McpTool
import ch.forwardslash.android.data.NativeContactChannelSnapshot
import ch.forwardslash.android.data.NativeMcpReview
import kotlinx.coroutines.CoroutineScope

private class McpConnectionScreenLoadEffect(
    private val state: NativeMcpWorkflowState,
    private val api: ForwardslashApi,
    private val scope: CoroutineScope,
    private val queued: MutableState<Boolean>,
    private val review: MutableState<NativeMcpReview?>,
    private val release: MutableState<Pair<NativeMcpReview, NativeContactChannelSnapshot>?>,
    private val editorInstance: MutableState<Long>,
    private val selectedTool: MutableState<McpTool?>,
    private val result: MutableState<String?>,
    private val expectedWorkspaceId: String?,
    private val onSessionExpired: () -> Unit,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scopeValue: CoroutineScope) {
        // All six conditions must hold. When fresh is true, a rerun of the effect does nothing. A
        // non-null error blocks any further load until something clears it, as the select-tool
        // action does. The hasMcpToken call comes last, so short-circuiting skips it whenever a
        // state flag already rules the load out.
        if (state.visible &&
            !state.busy &&
            !state.loading &&
            !state.fresh &&
            state.error == null &&
            api.hasMcpToken()
        ) {
            // The constructor's scope is passed on here, not the scopeValue that invoke received.
            load(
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
            )
        }
    }
}
