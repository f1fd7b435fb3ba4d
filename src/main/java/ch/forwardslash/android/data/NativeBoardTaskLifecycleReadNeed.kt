/*
 * Pairs a lifecycle command with its optional receipt and an epoch counter.
 */
package ch.forwardslash.android.data

internal data class NativeBoardTaskLifecycleReadNeed(
    val command: NativeBoardTaskLifecycleCommand,
    val receipt: NativeBoardTaskLifecycleReceipt?,
    val epoch: Long
)
