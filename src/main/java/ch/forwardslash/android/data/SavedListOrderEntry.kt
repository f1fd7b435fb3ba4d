/*
 * Immutable record pairing an id with its sort, pinned flag and version.
 */
package ch.forwardslash.android.data

data class SavedListOrderEntry(
    val id: String,
    val sort: Int,
    val pinned: Boolean,
    val version: Int
)
