/*
 * Sends one Board lifecycle command only after checking that the screen state is still current,
 * that the signed-in membership matches the command's actor, and that write access holds. A fresh
 * attempt first reads a new snapshot and refuses to send if its source differs from the command's.
 * A recovery attempt skips that check and sends the captured command again. The command is
 * captured in state before dispatch, and the response is then either acknowledged or recorded as
 * an error.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeBoardLifecycleCommand
import ch.forwardslash.android.data.dispatchNativeBoardWrite
import ch.forwardslash.android.data.parseNativeBoardLifecycleReceipt
import ch.forwardslash.android.data.retainNativeMeetingNotesCommand
import ch.forwardslash.android.data.sameNativeBoardLifecycleSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun writeNativeBoardLifecycle(
    stamp: Long,
    access: Long,
    command: NativeBoardLifecycleCommand,
    state: NativeBoardLifecycleState,
    recovering: Boolean,
    api: ForwardslashApi,
    onSessionExpired: () -> Unit,
    workspaceId: String
) {
    try {
        val profile = withContext(Dispatchers.IO) { fetchProfile(api) }
        // The stamp and access pair lets each await end quietly once the screen has moved on, so a
        // stale result never writes to state.
        if (!current(state, stamp, access)) return
        val selected = member(onSessionExpired, state, workspaceId, profile, command.source.actorId)
        // A different selected member means the profile no longer confirms the actor that built
        // the command, so nothing is sent.
        if (selected != command.source.actorId) {
            state.error = profile.message ?: "The original active membership could not be confirmed. This attempt was not sent."
            return
        }
        if (!state.writeAllowed) {
            state.error = "Board write access could not be confirmed. Read the actual original workspace and Board before another change. Original requests remain retained."
            return
        }
        if (!recovering) {
            val current = snapshot(
                workspaceId,
                state,
                api,
                onSessionExpired,
                command.source.boardId,
                command.source.actorId,
                stamp,
                access
            ) ?: return
            if (!current(state, stamp, access)) return
            if (!sameNativeBoardLifecycleSource(command, current)) {
                state.error = "The original Board, current access or task set changed. This attempt was not sent; review a new original request."
                return
            }
        }
        // Capture must come before dispatch, because the guard below passes only while
        // state.pending equals this command and state.other is false.
        state.capture(command, recovering)
        val response = withContext(Dispatchers.IO) {
            dispatchNativeBoardWrite(
                profile,
                workspaceId,
                command.source.actorId,
                { current(state, stamp, access) && state.pending == command && !state.other },
                { api.executeNativeBoardLifecycle(command) }
            )
        }
        // A null response ends the attempt here without setting a notice or error.
        if (response == null) return
        if (!current(state, stamp, access)) return
        source(onSessionExpired, state, response, command.source.boardId)
        val receipt = parseNativeBoardLifecycleReceipt(response, command)
        if (receipt != null && state.acknowledge(command, receipt)) {
            state.notice = "The original Board request was acknowledged. Read its actual affected source before another Board/task write; later changes may differ."
        } else {
            // rejectInitial runs only when retainNativeMeetingNotesCommand returns false for this
            // status, error code and recovery flag; the error message is set in both cases.
            if (!retainNativeMeetingNotesCommand(response.status, response.errorCode, recovering)) {
                state.rejectInitial(command)
            }
            state.error = response.message
                ?: "The original Board outcome is uncertain. Recover only the captured original body/key, or review actual source for local release."
        }
    } finally {
        // Clears busy on every exit, including the early returns and thrown exceptions.
        state.busy = false
    }
}
