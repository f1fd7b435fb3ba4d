/*
 * Asks the user to confirm an import, with a count taken from the analysis state's preview object.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

private class ContactImportCountItem(private val analysis: MutableState<JSONObject?>) {
    @Composable
    fun LazyItemScope.Content() {
        // A null analysis or a missing preview gives an empty JSONObject, so both counts read 0;
        // created 3 and updated 2 show "Import 5 contacts".
        val preview = analysis.value?.optJSONObject("preview") ?: JSONObject()
        Text(
            "Import ${preview.optInt("created") + preview.optInt("updated") } contacts into this workspace? The CRM will recheck the preview before committing."
        )
    }
}
