/*
 * Wraps a create command with generation, access and a random instance id for each review.
 */
package ch.forwardslash.android.data

import java.util.UUID

data class NativeBoardCreateReview(
    val command: NativeBoardCreateCommand,
    val generation: Long,
    val access: Long,
    val instance: String = UUID.randomUUID().toString(),
)
