/*
 * Sends an upload step to the API call named by the action, passing the validity check and a guard
 * lambda that asks the upload state about the dispatch.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeBoardUploadCommand

internal suspend fun requestNativeBoardResponse(
    action: String,
    api: ForwardslashApi,
    command: NativeBoardUploadCommand,
    valid: () -> Boolean,
    state: NativeBoardAttachmentUploadState,
): ApiResponse = when (action) {
    "reserve" -> api.reserveNativeBoardUpload(command, valid) {
        // Because && short-circuits, state.reserveDispatched is never called once valid() returns
        // false.
        valid() && state.reserveDispatched(command)
    }
    "transfer" -> api.transferNativeBoardUpload(command, valid) {
        valid() && state.transferDispatched(command)
    }
    else -> api.confirmNativeBoardUpload(command, valid) {
        // Any action other than reserve or transfer, unknown strings included, falls through to
        // confirm.
        valid() && state.confirmDispatched(command)
    }
}
