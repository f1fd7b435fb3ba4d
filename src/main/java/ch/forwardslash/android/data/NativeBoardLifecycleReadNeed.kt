/*
 * Holds a lifecycle command, its receipt if any, and a Long epoch.
 */
package ch.forwardslash.android.data

data class NativeBoardLifecycleReadNeed(
    val command: NativeBoardLifecycleCommand,
    val receipt: NativeBoardLifecycleReceipt?,
    val epoch: Long,
)
