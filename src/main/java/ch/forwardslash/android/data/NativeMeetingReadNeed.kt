/*
 * Pairs a meeting command with an optional receipt and an epoch number.
 */
package ch.forwardslash.android.data

data class NativeMeetingReadNeed(
    val command: NativeMeetingCommand,
    val receipt: NativeMeetingReceipt?,
    val epoch: Long,
)
