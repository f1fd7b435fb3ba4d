/*
 * Holds a command under review with presentation, generation and access; instance defaults to a
 * random UUID.
 */
package ch.forwardslash.android.data

import java.util.UUID

internal data class NativeBoardUploadReview(
    val command: NativeBoardUploadCommand,
    val presentation: String,
    val generation: Long,
    val access: Long,
    val instance: String = UUID.randomUUID().toString()
)
