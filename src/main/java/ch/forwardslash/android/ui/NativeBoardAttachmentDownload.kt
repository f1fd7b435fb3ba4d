/*
 * Wraps a single call that downloads an attachment's bytes for a given capability, passing the
 * size recorded in the save request and the validity check through unchanged.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeBoardAttachmentCapability
import ch.forwardslash.android.data.NativeBoardAttachmentSave

internal class NativeBoardAttachmentDownload(
    private val api: ForwardslashApi,
    private val capability: NativeBoardAttachmentCapability,
    private val ticket: NativeBoardAttachmentSave,
    private val valid: () -> Boolean,
) {
    suspend operator fun invoke() = api.downloadNativeBoardAttachmentBytes(capability, ticket.file.size, valid)
}
