/*
 * Sends a lifecycle command through dispatchNativeBoardWrite, together with a check that the write
 * is still current.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeBoardTaskLifecycleCommand
import ch.forwardslash.android.data.dispatchNativeBoardWrite

    /**
     * True only while isCurrent accepts the stamp and access values, the pending command still
     * equals this command, and other is false.
     */
    private fun isWriteCurrent(
        stamp: Long,
        access: Long,
        state: NativeBoardTaskLifecycleState,
        command: NativeBoardTaskLifecycleCommand,
    ): Boolean = isCurrent(state, stamp, access) &&
        state.pending == command &&
        !state.other

    /**
     * Both lambdas are passed unevaluated, so the currency check reads state each time the
     * dispatcher calls it.
     */
    private suspend fun writeResponse(
        profile: ApiResponse,
        workspaceId: String,
        command: NativeBoardTaskLifecycleCommand,
        stamp: Long,
        access: Long,
        state: NativeBoardTaskLifecycleState,
        api: ForwardslashApi,
    ): ApiResponse = dispatchNativeBoardWrite(
        profile,
        workspaceId,
        command.source.actorId,
        { isWriteCurrent(stamp, access, state, command) },
        { api.executeNativeBoardTaskLifecycle(command) },
    )
