/*
 * Lets only one saved list command be held at a time, in observable Compose state; after a
 * release, no new command can be captured until complete accepts the matching affected read.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ch.forwardslash.android.data.SavedListAffectedRead
import ch.forwardslash.android.data.SavedListHeldCommand

internal class SavedListHoldSlot {
    var value: SavedListHeldCommand? by mutableStateOf(null)
        private set
    var requiredRead: SavedListAffectedRead? by mutableStateOf(null)
        private set
    private var epoch: Long = 0
    fun capture(command: SavedListHeldCommand) {
        // Capturing a command equal to the one already held is a no-op; anything else while busy
        // throws IllegalStateException.
        check(requiredRead == null && (value == null || value == command)) {
            "Another list request or affected read is held."
        }
        value = command
    }
    // Releasing a held command requires a completed read before another command can be captured.
    fun clear(kind: Class<out SavedListHeldCommand>) {
        if (value?.let { kind.isInstance(it) } == true) {
            requiredRead = SavedListAffectedRead(value!!, ++epoch)
            value = null
        }
    }
    fun complete(read: SavedListAffectedRead?, valid: Boolean) {
        // Null, stale or invalid reads, or any read while a new command is held, leave the
        // required read in place.
        if (read != null && read == requiredRead && value == null && valid) requiredRead = null
    }
}
