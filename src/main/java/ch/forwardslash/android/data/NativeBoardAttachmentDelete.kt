/*
 * A request to delete one file as seen in a snapshot; instance defaults to a fresh random UUID, so
 * otherwise equal requests differ.
 */
package ch.forwardslash.android.data

import java.util.UUID

data class NativeBoardAttachmentDelete(
    val source: NativeBoardAttachmentsSnapshot,
    val file: NativeBoardAttachment,
    val instance: String = UUID.randomUUID().toString(),
)
