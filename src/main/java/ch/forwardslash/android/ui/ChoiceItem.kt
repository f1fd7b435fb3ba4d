/*
 * Shows one custom-field entry as a ChoiceRow that reads and writes the user's pick in a shared
 * snapshot map.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import org.json.JSONObject

class ChoiceItem(
    private val items: List<Any?>,
    private val choices: SnapshotStateMap<String, String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if the item at this index is not a JSONObject.
        val item = items[index] as JSONObject
        // A field_id of 7 gives the key custom:7, and a missing field_id gives custom: alone.
        val key = "custom:${item.optString("field_id")}"
        ChoiceRow(
            "Custom field: ${item.optString("winner")} / ${item.optString("loser")}",
            key,
            choices[key].orEmpty(),
            remember(choices, key) { { choice: String -> choices[key] = choice } }
        )
    }
}
