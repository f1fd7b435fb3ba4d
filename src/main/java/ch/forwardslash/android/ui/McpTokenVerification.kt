/*
 * Checks a captured MCP token against the expected workspace on the IO dispatcher. Its result or
 * failure is applied only while isCurrent still holds for this stamp and access, so a stale
 * response cannot overwrite newer state.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.ForwardslashApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun verifyMcpToken(
    stamp: Long,
    access: Long,
    state: NativeMcpWorkflowState,
    api: ForwardslashApi,
    captured: String,
    expectedWorkspaceId: String,
    tokenState: MutableState<String>,
) {
    try {
        val verification =
            withContext(Dispatchers.IO) {
                api.verifyMcpTokenIfCurrent(captured, expectedWorkspaceId) {
                    isCurrent(state, stamp, access)
                }
            }
        if (isCurrent(state, stamp, access)) {
            tokenState.value = ""
            state.verification = verification
        }
    } catch (error: Exception) {
        if (isCurrent(state, stamp, access)) state.failure(error)
    } finally {
        // busy is cleared on every path, including stale and failed runs.
        state.busy = false
    }
}
