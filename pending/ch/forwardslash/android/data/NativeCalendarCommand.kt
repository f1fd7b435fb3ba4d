/*
 * Immutable calendar command; each instance gets a fresh random UUID key unless one is passed
 * explicitly.
 */
package ch.forwardslash.android.data

import java.util.UUID

data class NativeCalendarCommand(
    val action: String,
    val workspaceId: String,
    val actorId: String,
    val original: NativeCalendarDetail?,
    val from: String,
    val to: String,
    val payload: String,
    val key: String = UUID.randomUUID().toString(),
)
