/*
 * Draws one lazy-list row as a single line of numbered text built from its row data.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ch.forwardslash.android.data.NativeBoardCsvRow
import kotlin.collections.IndexedValue

private class NativeBoardCsvRowContent(
    private val items: List<IndexedValue<NativeBoardCsvRow>>,
) {
    // Row text is cut to 300 characters.
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val (index, row) = items[i]
        // The number shown comes from the stored zero-based index, not from i, so index 0 shows as
        // 1. A missing priority shows as default, and a missing due value shows as none.
        Text("${index + 1}. ${row.text.take(300)} — priority ${row.priority ?: "default"}, due ${row.due ?: "none"}")
    }
}
