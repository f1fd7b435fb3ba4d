/*
 * Records a command, its receipt if any, and the epoch it belongs to.
 */
package ch.forwardslash.android.data

data class NativeBoardCsvReadNeed(
    val command: NativeBoardCsvCommand,
    val receipt: NativeBoardCsvReceipt?,
    val epoch: Long,
)
