/*
 * Pairs a task command with its optional receipt and an epoch counter.
 */
package ch.forwardslash.android.data

data class NativeBoardTaskReadNeed(
    val command: NativeBoardTaskCommand,
    val receipt: NativeBoardTaskReceipt?,
    val epoch: Long
)
