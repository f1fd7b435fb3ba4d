/*
 * Sends one meeting-notes command after confirming that the signed-in member still matches the
 * command's actor and, on a first attempt, that the source snapshot is unchanged. Each network
 * call runs on the IO dispatcher. After each one, current rechecks stamp and access and returns
 * without a message when they no longer match. A receipt that the state acknowledges yields an
 * action-specific notice, while anything else sets an error and may reject the command. busy is
 * cleared on every exit.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeMeetingNotesCommand
import ch.forwardslash.android.data.parseNativeMeetingNotesReceipt
import ch.forwardslash.android.data.retainNativeMeetingNotesCommand
import ch.forwardslash.android.data.sameNativeMeetingNotesSource

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun nativeMeetingNotesScreenWrite(
    stamp: Long,
    access: Long,
    command: NativeMeetingNotesCommand,
    state: NativeMeetingNotesState,
    recovering: Boolean,
    api: ForwardslashApi,
    onSessionExpired: () -> Unit,
    workspaceId: String
) {
    try {
        val response = withContext(Dispatchers.IO) { nativeMeetingProfile(api) }
        // Rechecking after each suspension drops the results of a superseded attempt before they
        // reach state.
        if (!current(state, stamp, access)) return
        val memberId = member(onSessionExpired, state, workspaceId, response, command.source.actorId)
        // Any result from member other than the command's actorId stops the attempt before
        // anything is sent.
        if (memberId != command.source.actorId) {
            state.error = response.message
                ?: "The original membership could not be confirmed. This attempt was not sent."
            return
        }
        // A recovering attempt resends the held command without re-reading the source.
        if (!recovering) {
            val snapshot = snapshot(
                state,
                workspaceId,
                api,
                onSessionExpired,
                command.source.meetingId,
                command.source.actorId,
                stamp,
                access
            ) ?: return
            if (!current(state, stamp, access)) return
            if (!sameNativeMeetingNotesSource(command, snapshot)) {
                state.error = "The original meeting or meaningful saved notes changed. This attempt was not sent; review a new draft."
                return
            }
            // state.capture receives the command only after the snapshot comparison has passed.
            state.capture(command)
        }

        val executed = withContext(Dispatchers.IO) { api.executeNativeMeetingNotes(command) }
        if (!current(state, stamp, access)) return
        source(onSessionExpired, state, executed, command.source.meetingId)
        val receipt = parseNativeMeetingNotesReceipt(executed, command)
        if (receipt != null && state.acknowledge(command, receipt)) {
            state.notice = when (receipt.action) {
                "save" -> "Original note save acknowledged. Read current saved notes before another change."
                "summary" -> "Unsaved proposal received. Read current source, review the proposal and explicitly save to apply it."
                else -> "${receipt.taskIds.size} task creations acknowledged. Current reads of every returned task are required; assignee notes did not assign them."
            }
        } else {
            // The command is rejected only when retainNativeMeetingNotesCommand returns false for
            // this status, error code and recovering flag.
            if (!retainNativeMeetingNotesCommand(executed.status, executed.errorCode, recovering)) state.rejectInitial(command)
            state.error = executed.message
                ?: "The original result is uncertain. Its exact body and supported key remain held."
        }
    } finally {
        // Also runs on the early returns for stale or mismatched attempts.
        state.busy = false
    }
}
