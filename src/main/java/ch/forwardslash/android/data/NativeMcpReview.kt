/*
 * Holds one review of an MCP contact-channel command, tied to a generation, an access value and a
 * random instance id.
 */
package ch.forwardslash.android.data

import java.util.UUID

data class NativeMcpReview(
    val command: NativeMcpChannelCommand,
    val generation: Long,
    val access: Long,
    val instance: String = UUID.randomUUID().toString()
)
