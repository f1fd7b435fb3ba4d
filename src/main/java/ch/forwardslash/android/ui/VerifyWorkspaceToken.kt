/*
 * Verifies the saved MCP token against the expected workspace, passing a predicate that reports
 * whether the stamp and access pair is still current.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.McpVerification

internal suspend fun verifyWorkspaceToken(
    api: ForwardslashApi,
    stamp: Long,
    access: Long,
    state: NativeMcpWorkflowState,
    expectedWorkspaceId: String
): McpVerification = api.verifySavedMcpToken(expectedWorkspaceId) { isCurrent(state, stamp, access) }
