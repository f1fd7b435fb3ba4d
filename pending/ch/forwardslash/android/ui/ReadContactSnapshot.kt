/*
 * Reads the contact named by a staged command's source. It passes a predicate that reports whether
 * the stamp and access pair is still current in the workflow state.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.McpVerification
import ch.forwardslash.android.data.NativeContactChannelSnapshot
import ch.forwardslash.android.data.NativeMcpChannelCommand

internal suspend fun readContactSnapshot(
    api: ForwardslashApi,
    verification: McpVerification,
    command: NativeMcpChannelCommand,
    stamp: Long,
    access: Long,
    state: NativeMcpWorkflowState
): NativeContactChannelSnapshot = api.readNativeMcpContact(verification.identity, command.source.contactId) { current(state, stamp, access) }
