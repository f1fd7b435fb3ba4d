/*
 * Draws one record row for a lazy list and opens that record when the row is tapped. The record is
 * read by index from items, labelled with reportRecordLabel and shown through FsRecordRow.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ch.forwardslash.android.data.NativeSavedViewDefinition
import ch.forwardslash.android.data.reportRecordLabel

internal class ReportSavedListItemContent(
    private val items: List<Any?>,
    private val idle: Boolean,
    private val current: NativeSavedViewDefinition,
    private val onOpenRecord: (NativeSavedViewDefinition, String, String) -> Unit
) {
    @Composable fun LazyItemScope.Content(index: Int) {
        // Every item must be a map; any other value throws here.
        val record = items[index] as Map<*, Any?>
                                        val title = reportRecordLabel(record)
                                        // A tap does something only when idle is true and current
                                        // has a non-blank id. The id and module entries are cast
                                        // to String, so a missing entry throws at tap time.
                                        FsRecordRow(
                                            title,
                                            onClick = { if (idle && current.id.isNotBlank()) onOpenRecord(
                                                current,
                                                record["id"] as String,
                                                record["module"] as String
                                            ) }
                                        )
    }
}
