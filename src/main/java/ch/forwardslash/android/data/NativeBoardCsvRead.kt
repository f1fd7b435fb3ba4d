/*
 * Pairs an epoch with an optional read need, which may be null.
 */
package ch.forwardslash.android.data

data class NativeBoardCsvRead(
    val epoch: Long,
    val need: NativeBoardCsvReadNeed?,
)
