/*
 * Bundles an action name, its source snapshot and an optional payload.
 */
package ch.forwardslash.android.data

import java.util.UUID

/**
 * The default key is a fresh random UUID, so two commands with otherwise equal fields still
 * compare unequal.
 */
data class NativeMeetingCommand(
    val action: String,
    val source: NativeMeetingNotesSnapshot,
    val payload: String?,
    val key: String = UUID.randomUUID().toString(),
)
