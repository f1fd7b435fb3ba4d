/*
 * Pairs a saved-view write command with a Long generation number.
 */
package ch.forwardslash.android.data

data class SavedViewWriteReview(
    val command: SavedViewWriteCommand,
    val generation: Long,
)
