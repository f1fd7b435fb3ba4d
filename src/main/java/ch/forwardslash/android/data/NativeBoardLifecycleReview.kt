/*
 * Wraps a command with Long generation and access values; recovering defaults to false, and each
 * instance gets a fresh random UUID.
 */
package ch.forwardslash.android.data

import java.util.UUID

data class NativeBoardLifecycleReview(
    val command: NativeBoardLifecycleCommand,
    val generation: Long,
    val access: Long,
    val recovering: Boolean = false,
    val instance: String = UUID.randomUUID().toString(),
)
