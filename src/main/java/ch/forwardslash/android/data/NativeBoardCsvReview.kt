/*
 * Pairs a command with generation and access values, and tags each one with a fresh random UUID,
 * so otherwise equal reviews compare unequal.
 */
package ch.forwardslash.android.data

import java.util.UUID

data class NativeBoardCsvReview(
    val command: NativeBoardCsvCommand,
    val generation: Long,
    val access: Long,
    val instance: String = UUID.randomUUID().toString()
)
