/*
 * Holds a version; addition, removed and skipped stay null unless given.
 */
package ch.forwardslash.android.data

data class SavedListMemberReceipt(
    val version: Int,
    val addition: ListMemberAddition? = null,
    val removed: Int? = null,
    val skipped: Int? = null,
)
