/*
 * Picks the toggle label from the page's current status.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import org.json.JSONObject

/**
 * Inner label for the Publish/Unpublish toggle OutlinedButton — chooses "Unpublish Page"
 * vs "Publish Page" based on the current `page_status`.
 */
@Composable
fun RowScope.PublishToggleLabel(
    detail: JSONObject,
) {
    // Only the exact string "published" gives Unpublish. Any other value gives Publish, and
    // getString throws JSONException if the key is missing.
    Text(
        if (detail.getString("page_status") == "published") "Unpublish Page"
        else "Publish Page"
    )
}
