/*
 * Pairs a held saved-list command with a Long epoch value.
 */
package ch.forwardslash.android.data

data class SavedListAffectedRead(val command: SavedListHeldCommand, val epoch: Long)
