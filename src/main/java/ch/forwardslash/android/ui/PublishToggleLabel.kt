/*
 * Picks the toggle label from the page's current status.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import ch.forwardslash.android.data.NativePageDetail

/**
 * Inner label for the Publish/Unpublish toggle OutlinedButton — chooses "Unpublish Page"
 * vs "Publish Page" based on the page's current status.
 */
@Composable
fun RowScope.PublishToggleLabel(
    detail: NativePageDetail,
) {
    // Only the exact string "published" gives Unpublish. Any other value gives Publish.
    Text(
        if (detail.page.status == "published") "Unpublish Page"
        else "Publish Page"
    )
}
