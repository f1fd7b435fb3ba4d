/*
 * Hands the profile response and the create command to dispatchNativeBoardCreate, together with a
 * guard lambda and an action that sends the command to the API.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeBoardCreateCommand
import ch.forwardslash.android.data.dispatchNativeBoardCreate

// Runs the create command only while it is still the pending one and no other action is in progress.
internal suspend fun writeResponse(
    profile: ApiResponse,
    command: NativeBoardCreateCommand,
    stamp: Long,
    access: Long,
    state: NativeBoardCreationState,
    mounted: MutableState<Boolean>,
    api: ForwardslashApi,
): ApiResponse = dispatchNativeBoardCreate(
    profile,
    command,
    {
        // Compares with == against state.pending, so an equal command counts as pending, and a
        // true state.other blocks the run even when current returns true.
        current(state, mounted, stamp, access) && state.pending == command && !state.other
    },
    { api.executeNativeBoardCreate(command) },
)
