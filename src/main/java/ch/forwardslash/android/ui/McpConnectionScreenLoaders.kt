/*
 * Suspending loaders that verify the saved MCP token and read a contact. Each passes the api a
 * check that the given stamp and access still match the workflow state.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.McpVerification
import ch.forwardslash.android.data.NativeContactChannelSnapshot
import ch.forwardslash.android.data.NativeMcpChannelCommand

internal suspend fun verifiedToken(
    api: ForwardslashApi,
    expectedWorkspaceId: String,
    stamp: Long,
    access: Long,
    state: NativeMcpWorkflowState,
): McpVerification = api.verifySavedMcpToken(expectedWorkspaceId) { isCurrent(state, stamp, access) }

/**
 * Needs the result of verifiedToken: the contact is read with its identity and the original
 * command's source contact id.
 */
internal suspend fun actualContact(
    api: ForwardslashApi,
    verified: McpVerification,
    original: NativeMcpChannelCommand,
    stamp: Long,
    access: Long,
    state: NativeMcpWorkflowState,
): NativeContactChannelSnapshot =
    api.readNativeMcpContact(verified.identity, original.source.contactId) { isCurrent(state, stamp, access) }
