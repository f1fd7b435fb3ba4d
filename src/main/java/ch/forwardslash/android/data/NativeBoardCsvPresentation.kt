/*
 * Holds a generation and an access value; the random revision keeps otherwise equal captures
 * unequal.
 */
package ch.forwardslash.android.data

import java.util.UUID

data class NativeBoardCsvPresentation(
    val generation: Long,
    val access: Long,
    val revision: String = UUID.randomUUID().toString(),
)
