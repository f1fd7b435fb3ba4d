/*
 * Shows a held report write command that has not been confirmed, inside a column: its action and
 * entity, its original list name, the record total captured with it, and its raw payload. Two
 * buttons act on it through NativeReportsState and pass along the caller's MutableState holders,
 * so every result lands in caller-owned state. Review hands the whole held command to write, while
 * Read current values re-runs only its query through read.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import ch.forwardslash.android.data.CrmReportCondition
import ch.forwardslash.android.data.CrmReportField
import ch.forwardslash.android.data.CrmReportResult
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeListFilterNode
import ch.forwardslash.android.data.NativeReportQuery
import ch.forwardslash.android.data.ReportWriteCommand
import ch.forwardslash.android.data.ReportWriteReview

import kotlinx.coroutines.CoroutineScope

/**
 * Every MutableState here is owned by the caller and forwarded unchanged; only visible is read in
 * this class. idle is a plain Boolean fixed when the instance is built, so it changes only when a
 * new instance is built.
 */
private class UnconfirmedHoldContent(
    private val held: ReportWriteCommand,
    private val state: NativeReportsState,
    private val visible: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val schemaLoading: MutableState<Boolean>,
    private val workspaceId: String,
    private val parent: SavedViewDefinitionState,
    private val confirmation: MutableState<ReportWriteReview?>,
    private val generation: MutableState<Long>,
    private val error: MutableState<String?>,
    private val reviewedHold: MutableState<ReportWriteReview?>,
    private val releaseOpen: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val api: ForwardslashApi,
    private val onSessionExpired: () -> Unit,
    private val exportResult: MutableState<CrmReportResult?>,
    private val savedListId: MutableState<String?>,
    private val listName: MutableState<String>,
    private val schemaReload: MutableState<Int>,
    private val idle: Boolean,
    private val activeQuery: MutableState<NativeReportQuery?>,
    private val entity: MutableState<String>,
    private val fields: MutableState<List<CrmReportField>>,
    private val conditions: MutableState<List<CrmReportCondition>>,
    private val nestedMode: MutableState<Boolean>,
    private val filterTree: MutableState<NativeListFilterNode>,
    private val result: MutableState<CrmReportResult?>,
) {
    @Composable
    fun ColumnScope.Content() {
                            Text("Unconfirmed ${held.action} · ${held.query.entity}", style = MaterialTheme.typography.titleMedium)
                            // The name line is left out when held.name is null.
                            held.name?.let { Text("Original list name: $it") }
                            // baseline.total is the count captured with the held command, not a
                            // fresh count.
                            Text("Captured result: ${held.baseline.total} records")
                            Text(held.payload, style = MaterialTheme.typography.bodySmall)
                            Text("The exact query, name, body and key remain held across navigation. Reading current values does not acknowledge this request.")
                            // Enabled only while both idle and visible.value are true. The held
                            // command itself is the last argument, so write works on it rather
                            // than on the current screen values.
                            TextButton(onClick = {
                                state.write(workspaceId, parent, scope, visible, loading, schemaLoading, confirmation, generation, error, reviewedHold, releaseOpen, onSessionExpired, api,
                                    exportResult, savedListId, listName, schemaReload, held) }, enabled = idle && visible.value, content = {
                                Text("Review held request")
                            })
                            // Only held.query is passed, not held, so this read leaves the held
                            // command in place; refresh is set to true and the same enabled rule
                            // as Review applies.
                            TextButton(onClick = {
                                state.read(parent, scope, visible, activeQuery, entity, generation, loading, schemaLoading, confirmation, reviewedHold, releaseOpen, error, onSessionExpired, workspaceId, api,
                                    fields, conditions, nestedMode, filterTree, result, held.query, refresh =
                                    true) }, enabled = idle && visible.value, content = {
                                Text("Read current values")
                            })
    }
}
