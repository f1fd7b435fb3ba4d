/*
 * Pairs a notes command with an optional receipt and an epoch number.
 */
package ch.forwardslash.android.data

data class NativeMeetingNotesReadNeed(
    val command: NativeMeetingNotesCommand,
    val receipt: NativeMeetingNotesReceipt?,
    val epoch: Long,
)
