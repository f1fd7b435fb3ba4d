/*
 * Shows the CSV file instructions and, once the shared filename state holds a name, that name
 * beneath them.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class ContactImportFilenameItem(private val filename: MutableState<String>) {
    @Composable
    fun LazyItemScope.Content() {
        Text("Choose a CSV file up to 5 MB. It is sent only to this workspace for admin-authorized inspection.")
        // A blank name, as before any file is chosen, leaves only the instructions visible.
        if (filename.value.isNotBlank()) {
            Text(filename.value)
        }
    }
}
