/*
 * Pairs an action name and optional payload with a source snapshot, keyed by a fresh random UUID
 * unless a key is passed.
 */
package ch.forwardslash.android.data

import java.util.UUID

data class NativeMeetingNotesCommand(val action: String, val source: NativeMeetingNotesSnapshot, val payload: String?, val key: String = UUID.randomUUID().toString())
