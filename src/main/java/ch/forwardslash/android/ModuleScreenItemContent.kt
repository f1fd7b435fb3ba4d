/*
 * Draws one module record row for a given index, showing its title and detail, and opens that
 * record when the row is activated.
 */
package ch.forwardslash.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ch.forwardslash.android.data.CrmModuleItem
import ch.forwardslash.android.ui.FsRecordRow

class ModuleScreenItemContent(
    private val items: List<CrmModuleItem>,
    private val onOpenRecord: (CrmModuleItem) -> Unit,
) {
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    val record = items[index]
    // Remembering the click lambda keyed on onOpenRecord and record keeps the same instance across
    // recompositions until either changes, so FsRecordRow gets a stable callback.
    val openRecord = remember(onOpenRecord, record) { { -> onOpenRecord(record) } }
    FsRecordRow(
        title = record.title,
        subtitle = record.detail,
        onClick = openRecord,
      )
  }
}
