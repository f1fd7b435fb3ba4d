/*
 * Pairs an outgoing command with a generation number; data-class equality compares both.
 */
package ch.forwardslash.android.data

data class SavedListOutgoingReview(
    val command: SavedListOutgoingCommand,
    val generation: Long
)
