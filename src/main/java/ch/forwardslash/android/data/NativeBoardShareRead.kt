/*
 * Carries a read epoch and an optional need, which may be null.
 */
package ch.forwardslash.android.data

internal data class NativeBoardShareRead(
    val epoch: Long,
    val need: NativeBoardShareReadNeed?,
)
