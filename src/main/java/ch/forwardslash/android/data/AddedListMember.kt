/*
 * Immutable pair of id and addedAt strings, compared by value.
 */
package ch.forwardslash.android.data

data class AddedListMember(
    val id: String,
    val addedAt: String,
)
