/*
 * Asks the API for a capability for one attachment, identified by the save request's file id,
 * forwards the caller's validity check and returns the raw ApiResponse.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeBoardAttachmentSave

internal class NativeBoardAttachmentCapabilityRequest(
    private val api: ForwardslashApi,
    private val ticket: NativeBoardAttachmentSave,
    private val valid: () -> Boolean,
) {
    suspend operator fun invoke(): ApiResponse =
        api.getNativeBoardAttachmentCapability(ticket.file.id, valid)
}
