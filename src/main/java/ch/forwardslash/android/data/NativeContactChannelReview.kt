/*
 * Records a command with two counters; the random default instance makes otherwise identical
 * reviews compare unequal.
 */
package ch.forwardslash.android.data

import java.util.UUID

data class NativeContactChannelReview(
    val command: NativeContactChannelCommand,
    val generation: Long,
    val access: Long,
    val instance: String = UUID.randomUUID().toString()
)
