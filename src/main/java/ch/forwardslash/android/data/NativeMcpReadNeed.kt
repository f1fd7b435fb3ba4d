/*
 * Holds a channel command together with an epoch and an acknowledged flag.
 */
package ch.forwardslash.android.data

data class NativeMcpReadNeed(
    val command: NativeMcpChannelCommand,
    val epoch: Long,
    val acknowledged: Boolean,
)
