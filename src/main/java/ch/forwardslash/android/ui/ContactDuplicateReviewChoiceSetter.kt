/*
 * Callback that stores the passed value in the shared choices map, keyed by the item's "field"
 * entry.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import org.json.JSONObject

internal class ContactDuplicateReviewChoiceSetter(
    private val choices: SnapshotStateMap<String, String>,
    private val item: JSONObject,
) : (String) -> Unit {
    override fun invoke(p1: String) {
        // Assigning again replaces the earlier choice for that field.
        choices[item.optString("field")] = p1
    }
}
