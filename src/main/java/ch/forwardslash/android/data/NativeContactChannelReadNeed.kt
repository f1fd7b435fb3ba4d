/*
 * Pairs a channel command with an epoch counter value.
 */
package ch.forwardslash.android.data

data class NativeContactChannelReadNeed(
    val command: NativeContactChannelCommand,
    val epoch: Long
)
