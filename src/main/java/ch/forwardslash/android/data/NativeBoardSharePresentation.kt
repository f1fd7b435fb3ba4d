/*
 * A render token whose random instance keeps tokens with equal generation and access from
 * comparing equal.
 */
package ch.forwardslash.android.data

import java.util.UUID

internal data class NativeBoardSharePresentation(
    val generation: Long,
    val access: Long,
    val instance: String = UUID.randomUUID().toString(),
)
