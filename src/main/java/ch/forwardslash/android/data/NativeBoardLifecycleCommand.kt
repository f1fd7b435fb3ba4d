/*
 * Pairs a task snapshot with an action and optional payload; each instance gets a fresh random
 * UUID key unless one is passed.
 */
package ch.forwardslash.android.data

import java.util.UUID

data class NativeBoardLifecycleCommand(
    val source: NativeBoardTaskSnapshot,
    val action: String,
    val payload: String?,
    val key: String = UUID.randomUUID().toString(),
)
