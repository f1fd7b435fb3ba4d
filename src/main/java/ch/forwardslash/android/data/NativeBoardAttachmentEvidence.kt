/*
 * Bundles a delete request with the snapshot actually found and the read state observed.
 */
package ch.forwardslash.android.data

internal data class NativeBoardAttachmentEvidence(
    val command: NativeBoardAttachmentDelete,
    val actual: NativeBoardAttachmentsSnapshot,
    val read: NativeBoardAttachmentRead,
)
