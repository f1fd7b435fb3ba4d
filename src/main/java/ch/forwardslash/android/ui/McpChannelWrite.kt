/*
 * Sends one MCP channel mutation only after it re-confirms the workspace credential, the verified
 * identity and, unless recovering, the live channel source, with network calls on the IO
 * dispatcher. After each suspension it checks mcpConnectionScreenCurrent with stamp and access,
 * and it returns quietly if the screen is stale, so outdated results never reach the shared state.
 * The command is captured in state before sending, and only a parsed receipt that state
 * acknowledges sets the notice.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeMcpChannelCommand
import ch.forwardslash.android.data.NativeMcpFailure
import ch.forwardslash.android.data.parseNativeMcpChannelReceipt
import ch.forwardslash.android.data.requireNativeMcpInteractiveActor
import ch.forwardslash.android.data.sameNativeMcpChannelSource

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun mcpChannelWrite(
    stamp: Long,
    access: Long,
    command: NativeMcpChannelCommand,
    expectedWorkspaceId: String,
    state: NativeMcpWorkflowState,
    recovering: Boolean,
    onSessionExpired: () -> Unit,
    api: ForwardslashApi,
) {
    try {
        // A null credential id ends the write without an error, and the finally block still clears
        // busy.
        val credentialId = member(
            onSessionExpired,
            state,
            expectedWorkspaceId,
            api,
            stamp,
            access,
            command.identity.actorId,
        ) ?: return
        val verification = withContext(Dispatchers.IO) {
            verifiedToken(api, expectedWorkspaceId, stamp, access, state)
        }
        if (!isCurrent(state, stamp, access)) return
        requireNativeMcpInteractiveActor(
            verification.identity,
            expectedWorkspaceId,
            credentialId,
        )
        // The freshly verified identity must equal the identity the command was built with, and
        // any difference aborts before anything is sent.
        if (verification.identity != command.identity) {
            throw NativeMcpFailure(
                "MCP_CREDENTIAL_CHANGED",
                "The original MCP credential context changed. This mutation was not sent; refresh the same identity and use actual-state review and local release instead.",
            )
        }
        state.verification = verification
        // When recovering, the live-source comparison is skipped and the command goes straight to
        // capture and send.
        if (!recovering) {
            val current = withContext(Dispatchers.IO) {
                actualContact(api, verification, command, stamp, access, state)
            }
            if (!isCurrent(state, stamp, access)) return
            require(sameNativeMcpChannelSource(command, current)) {
                "The original contact or whole peer channel sets changed. This mutation was not sent; discard the unsent original and start from current source."
            }
        }
        state.capture(command, recovering)
        val generated = withContext(Dispatchers.IO) {
            sendChannelCommand(api, command, stamp, access, state)
        }
        if (!isCurrent(state, stamp, access)) return
        val receipt = parseNativeMcpChannelReceipt(generated, command)
        // Both a parsed receipt and a successful state.acknowledge are required, and otherwise an
        // error is set.
        if (receipt != null && state.acknowledge(command)) {
            state.notice = receipt.message
        } else {
            state.error =
                "The returned MCP result did not acknowledge the exact original channel change. The original request remains held; do not start a changed request."
        }
    } catch (error: Exception) {
        // Failures are recorded only while the screen is still current, so errors from a stale
        // screen are dropped.
        if (isCurrent(state, stamp, access)) state.failure(error)
    } finally {
        // Runs on every exit path, including the early returns.
        state.busy = false
    }
}
