/*
 * Pairs a member command with the generation it was reviewed under.
 */
package ch.forwardslash.android.data

data class SavedListMemberReview(val command: SavedListMemberCommand, val generation: Long)
