/*
 * Verifies the saved token against the expected workspace, which may be null, with a guard that
 * checks only stamp and access.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.McpVerification

private suspend fun stageVerified(
    api: ForwardslashApi,
    expectedWorkspaceId: String?,
    stamp: Long,
    access: Long,
    state: NativeMcpWorkflowState
): McpVerification = api.verifySavedMcpToken(expectedWorkspaceId) {
    isCurrent(state, stamp, access)
}
