/*
 * Packages one tool call with its identity, channel snapshot and command, plus an optional key.
 */
package ch.forwardslash.android.data

import java.util.UUID

data class NativeMcpChannelCommand(
    val identity: NativeMcpIdentity,
    val tool: String,
    val arguments: String,
    val source: NativeContactChannelSnapshot,
    val channel: NativeContactChannelCommand,
    val key: String?,
    val attempt: String = UUID.randomUUID().toString(),
)
