/*
 * Holds a file, its snapshot and its display text; access starts at zero, and instance defaults to
 * a random UUID, so saves built with defaults differ.
 */
package ch.forwardslash.android.data

import java.util.UUID

data class NativeBoardAttachmentSave(
    val snapshot: NativeBoardAttachmentsSnapshot,
    val file: NativeBoardAttachment,
    val presentation: String,
    val access: Long = 0,
    val instance: String = UUID.randomUUID().toString(),
)
