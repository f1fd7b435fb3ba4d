/*
 * Shows one lazy-list line for a table the merge touches, or nothing at all.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

class CountItem(
    private val items: List<Any?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index] as JSONObject
        // Only rows that affect something or block the merge are listed.
        if (item.optInt("count") > 0 || item.optString("action") == "block") {
            // A row with count 3, table notes and reason moved shows as "3 notes: moved".
            Text("${item.optInt("count")} ${item.optString("table")}: ${item.optString("reason")}")
        }
    }
}
