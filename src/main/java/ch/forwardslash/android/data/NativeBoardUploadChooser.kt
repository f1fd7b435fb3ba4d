/*
 * Holds a snapshot, presentation and access; instance defaults to a fresh random UUID.
 */
package ch.forwardslash.android.data

import java.util.UUID

internal data class NativeBoardUploadChooser(
    val source: NativeBoardAttachmentsSnapshot,
    val presentation: String,
    val access: Long,
    val instance: String = UUID.randomUUID().toString()
)
