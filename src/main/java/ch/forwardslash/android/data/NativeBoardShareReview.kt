package ch.forwardslash.android.data

import java.util.UUID

/**
 * A command with its generation and access, where recovering defaults to false and a random
 * instance keeps reviews distinct.
 */
data class NativeBoardShareReview(
    val command: NativeBoardShareCommand,
    val generation: Long,
    val access: Long,
    val recovering: Boolean = false,
    val instance: String = UUID.randomUUID().toString(),
)
