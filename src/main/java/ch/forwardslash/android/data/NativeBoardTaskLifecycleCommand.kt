/*
 * Pairs a lifecycle action and optional payload with a snapshot, and gives each new instance a
 * random UUID key unless one is passed.
 */
package ch.forwardslash.android.data

import java.util.UUID

data class NativeBoardTaskLifecycleCommand(
    val source: NativeBoardTaskSnapshot,
    val action: String,
    val payload: String?,
    val key: String = UUID.randomUUID().toString(),
)
