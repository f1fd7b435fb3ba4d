/*
 * Pairs a reorder command with the generation it was reviewed under.
 */
package ch.forwardslash.android.data

data class SavedListOrderReview(
    val command: SavedListOrderCommand,
    val generation: Long,
)
