/*
 * Draws one list row for the Pair at a given index, with headline and supporting content each
 * built from that Pair.
 */
package ch.forwardslash.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable

class ModuleRecordDetailItemContent(
    private val items: List<Pair<String, String>>,
) {
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    val pair = items[index]
    // Both slots receive the same whole Pair rather than one of its halves.
    ListItem(
        headlineContent = { ModuleRecordDetailFieldLabel(pair) },
        supportingContent = { ModuleRecordDetailFieldValue(pair) },
      )
  }
}
