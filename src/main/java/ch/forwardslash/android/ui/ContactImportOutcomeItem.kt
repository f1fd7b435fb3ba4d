/*
 * Reports a finished import's created, updated, skipped and failed counts from the outcome state.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

private class ContactImportOutcomeItem(private val outcome: MutableState<JSONObject?>) {
    @Composable
    fun LazyItemScope.Content() {
        // While outcome is null an empty JSONObject is used, so every count shows 0 rather than
        // failing.
        val result = outcome.value ?: JSONObject()
        Text(
            "Import complete: ${result.optInt("created")} created, ${result.optInt("updated")} updated, ${result.optInt("skipped")} skipped, ${result.optInt("failed")} failed."
        )
    }
}
