/*
 * Pairs a generation and access value with a random id unique to each instance.
 */
package ch.forwardslash.android.data

import java.util.UUID

data class NativeBoardCreatePresentation(
    val generation: Long,
    val access: Long,
    val instance: String = UUID.randomUUID().toString(),
)
