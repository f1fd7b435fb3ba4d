/*
 * Builds a one-line text description of the import at position index from its JSON fields.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

@Composable
internal fun LazyItemScope.ImportRow(items: List<JSONObject>, index: Int) {
    // index must lie within items, or the list lookup throws.
    val item = items[index]
    // A missing filename falls back to "CSV upload", and missing counts show as 0.
    val text = item.optString("filename", "CSV upload") +
        " · " +
        item.optString("status") +
        " · " +
        item.optInt("created") +
        " created · " +
        item.optInt("updated") +
        " updated · " +
        item.optString("createdAt")
    Text(text)
}
