/*
 * Passes a pending CSV import to dispatchNativeBoardWrite with the profile, the workspace, the
 * command's actorId, a guard lambda and the import call itself.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeBoardCsvCommand
import ch.forwardslash.android.data.dispatchNativeBoardWrite

/**
 * The guard is a lambda, so it reads state when dispatchNativeBoardWrite calls it, not when this
 * function runs. It also requires state.other to be false and returns whatever the dispatcher
 * returns.
 */
private suspend fun writeResponse(
    profile: ApiResponse,
    workspaceId: String,
    command: NativeBoardCsvCommand,
    stamp: Long,
    access: Long,
    state: NativeBoardCsvState,
    mounted: MutableState<Boolean>,
    api: ForwardslashApi,
) = dispatchNativeBoardWrite(
    profile,
    workspaceId,
    command.source.actorId,
    // The import only goes ahead while this command is still the pending one.
    { isCurrent(state, mounted, stamp, access) && state.pending == command && !state.other },
) { api.importNativeBoardCsv(command) }
