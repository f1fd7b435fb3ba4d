/*
 * Holds the kind and anchor choices for one creation against a fixed snapshot, guarded by a
 * revision counter. Each setter needs the caller's last-seen revision and increments it on
 * success. capture turns the current choices into a command.
 */
package ch.forwardslash.android.data

import java.util.UUID

internal class NativePageSlideCreationDraft(val snapshot: NativePageSlideSnapshot) {
    var revision: Long = 0
        private set
    val instance: String = UUID.randomUUID().toString()
    var kind: String = "text"
        private set
    /**
     * Defaults to the last row; an empty snapshot makes last throw.
     */
    var anchorId: String = snapshot.rows.last().id
        private set

    fun kind(value: String, expected: Long): Boolean {
        if (expected != revision || value !in NATIVE_PAGE_CREATION_KINDS) return false
        kind = value
        revision += 1
        return true
    }

    fun anchor(value: String, expected: Long): Boolean {
        if (expected != revision || snapshot.rows.none { it.id == value }) return false
        anchorId = value
        revision += 1
        return true
    }

    fun capture(expected: Long, key: String = UUID.randomUUID().toString()): NativePageSlideCreationCommand? {
        if (expected != revision) return null
        // Any constructor failure, including an invalid key, yields null.
        return runCatching {
            NativePageSlideCreationCommand(snapshot, kind, anchorId, key)
        }.getOrNull()
    }
}
