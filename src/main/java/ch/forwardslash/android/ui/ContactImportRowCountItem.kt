/*
 * Tells the user how many contact rows the CSV inspection found before they map its columns.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

private class ContactImportRowCountItem(private val inspection: MutableState<JSONObject?>) {
    @Composable
    fun LazyItemScope.Content() {
        // A null inspection, or one without rowCount, shows 0 rows.
        val rowCount = inspection.value?.optInt("rowCount") ?: 0
        Text("$rowCount contact rows found. Choose where each column goes.")
    }
}
