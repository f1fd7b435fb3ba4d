/*
 * Hands a board task command to dispatchNativeBoardWrite with the profile, workspace and the
 * command's actor id, plus a guard lambda and a block that runs the command through the API.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeBoardTaskCommand
import ch.forwardslash.android.data.dispatchNativeBoardWrite

/**
 * Stamp and access feed only the current() check, and the result type is whatever
 * dispatchNativeBoardWrite returns.
 */
suspend fun writeResponse(
    profile: ApiResponse,
    workspaceId: String,
    command: NativeBoardTaskCommand,
    stamp: Long,
    access: Long,
    state: NativeTaskBoardItemState,
    api: ForwardslashApi,
) = dispatchNativeBoardWrite(profile, workspaceId, command.source.actorId,
    // The write only goes out while the state is current and still holds this command as pending.
    { current(state, stamp, access) && state.pending == command }) {
    api.executeNativeBoardTask(command)
}
