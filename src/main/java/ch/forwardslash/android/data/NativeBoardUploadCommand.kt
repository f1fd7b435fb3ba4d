/*
 * Pairs a snapshot with upload metadata; the random default instance keeps otherwise identical
 * commands unequal.
 */
package ch.forwardslash.android.data

import java.util.UUID

data class NativeBoardUploadCommand(
    val source: NativeBoardAttachmentsSnapshot,
    val metadata: NativeBoardUploadMetadata,
    val instance: String = UUID.randomUUID().toString()
)
