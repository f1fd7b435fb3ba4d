/*
 * Renders a one-line count summary from a preview JSON object. optInt yields 0 for any missing or
 * non-numeric field, so {"created":3} shows "3 new · 0 updates · …".
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

@Composable
internal fun LazyItemScope.PreviewSummary(preview: JSONObject) {
    Text(
        "${preview.optInt("created")} new · ${preview.optInt("updated")} updates · " +
            "${preview.optInt("skipped")} skipped · ${preview.optInt("failed")} need attention · " +
            "${preview.optInt("warnings")} warnings"
    )
}
