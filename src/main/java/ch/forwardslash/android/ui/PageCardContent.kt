/*
 * Shows a page card with its title, a status and view-count line, and the public address or a
 * fallback. An edit button on the card opens that page.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.NativePage

@Composable
internal fun ColumnScope.PageCardContent(page: NativePage, selected: MutableState<String?>, editing: MutableState<String?>, busy: MutableState<Boolean>) {
    Text(page.title, style = MaterialTheme.typography.titleMedium)
    // Only the first letter is upper-cased, so status "draft" with 12 views shows "Draft · 12
    // views".
    Text("${page.status.replaceFirstChar { it.uppercase() }} · ${page.views} views")
    page.url?.let { Text(it) } ?: Text("Public address unavailable")
    // Selecting the page also clears any open editor, and the button is disabled while busy.
    TextButton(onClick = {
        selected.value = page.id
        editing.value = null
    }, enabled = !busy.value) { PageEditLabel() }
}
