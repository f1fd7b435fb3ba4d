/*
 * Holds one share action against a snapshot, keyed by a random UUID unless a key is given.
 */
package ch.forwardslash.android.data

import java.util.UUID

data class NativeBoardShareCommand(
    val source: NativeBoardShareSnapshot,
    val action: String,
    val payload: String?,
    val target: NativeBoardShare? = null,
    val key: String = UUID.randomUUID().toString(),
)
