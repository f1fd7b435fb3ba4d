/*
 * Groups a command, an optional receipt and the epoch stored with them.
 */
package ch.forwardslash.android.data

data class NativeBoardShareReadNeed(
    val command: NativeBoardShareCommand,
    val receipt: NativeBoardShareReceipt?,
    val epoch: Long,
)
