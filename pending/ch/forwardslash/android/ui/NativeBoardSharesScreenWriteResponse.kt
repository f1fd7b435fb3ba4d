/*
 * Sends a share command through dispatchNativeBoardShareWrite with the profile and snapshot. The
 * guard it passes holds only while current accepts stamp and access, the command is still pending,
 * and state.other is false. The request itself is executeNativeBoardShare.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeBoardShareCommand
import ch.forwardslash.android.data.NativeBoardShareSnapshot
import ch.forwardslash.android.data.dispatchNativeBoardShareWrite

private suspend fun writeResponse(profile: ApiResponse, command: NativeBoardShareCommand, actual: NativeBoardShareSnapshot, stamp: Long, access: Long, state: NativeBoardSharesState, mounted: MutableState<Boolean>, api: ForwardslashApi) = dispatchNativeBoardShareWrite(profile, command, actual, { current(state, mounted, stamp, access) && state.pending == command && !state.other }) { api.executeNativeBoardShare(command) }
