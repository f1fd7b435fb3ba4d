/*
 * Runs a staged channel command with a predicate that holds only while the stamp is current, this
 * exact command is still pending, and other is unset.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeMcpChannelCommand
import org.json.JSONObject

internal suspend fun executeChannelResponse(
    api: ForwardslashApi,
    command: NativeMcpChannelCommand,
    stamp: Long,
    access: Long,
    state: NativeMcpWorkflowState
): JSONObject = api.executeNativeMcpChannel(command) {
    (current(state, stamp, access) && state.pending == command && !state.other)
}
