/*
 * Immutable pairing of an id list with entry records, compared by value.
 */
package ch.forwardslash.android.data

data class SavedListOrderPlan(
    val ids: List<String>,
    val entries: List<SavedListOrderEntry>
)
