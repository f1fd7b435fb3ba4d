/*
 * The report explorer: a record type, its fields' conditions (read from the current schema), Run,
 * the result page by page, and from a result a reviewed "save as list" or CSV export. Reads go
 * through readReportsExplorer and writes through writeReport, both on the shared
 * SavedViewDefinitionState; a write is confirmed only against the evidence of a fresh read
 * (canConfirmReportWrite). The workspace's saved reports are listed below.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import ch.forwardslash.android.data.CrmModuleItem
import ch.forwardslash.android.data.CrmReportCondition
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeReportQuery
import ch.forwardslash.android.data.REPORT_ENTITIES
import ch.forwardslash.android.data.REPORT_LIST_ENTITIES
import ch.forwardslash.android.data.REPORT_UNARY_OPERATORS
import ch.forwardslash.android.data.ReportWriteCommand
import ch.forwardslash.android.data.ReportWriteReview
import ch.forwardslash.android.data.canConfirmReportWrite
import ch.forwardslash.android.data.captureNativeReportQuery
import ch.forwardslash.android.data.reportOperatorLabel
import ch.forwardslash.android.data.reportRecordLabel
import kotlinx.coroutines.launch

/**
 * Local holders are remembered per composition, while query, result, pending write and the
 * saved-report loading flags live on state.reports, so they outlast this screen; every control
 * below is gated on idle, and the record-type menu and condition edits also on no pending write.
 */
@Composable
internal fun ReportsExplorerScreen(
    api: ForwardslashApi,
    workspaceId: String,
    state: SavedViewDefinitionState,
    onSessionExpired: () -> Unit,
    onOpenList: (String) -> Unit,
) {
    val reports = state.reports
    val scope = rememberCoroutineScope()
    // visible and generation are passed along with each captured stamp into the read, write and
    // saved-report loads, so a call that finishes after the screen left can be told apart from one
    // for the current screen.
    val visible = remember { mutableStateOf(false) }
    val generation = remember { mutableStateOf(0L) }
    val busy = remember { mutableStateOf(false) }
    val heldReview = remember { mutableStateOf<ReportWriteReview?>(null) }
    val releaseOpen = remember { mutableStateOf(false) }
    val confirmation = remember { mutableStateOf<ReportWriteReview?>(null) }
    val savedReports = remember { mutableStateOf<List<CrmModuleItem>>(emptyList()) }
    DisposableEffect(Unit) {
        visible.value = true
        // Leaving composition both hides the screen and bumps generation, so a stamp taken before
        // this point no longer matches generation.value.
        onDispose { visible.value = false; generation.value++ }
    }
    // busy covers a running read and reports.loading a running write; confirmWrite sets loading,
    // so idle turns false for the whole write.
    val idle = !busy.value && !reports.loading.value

    // A call while not idle is dropped, so a second tap during a read or write starts nothing.
    // busy and schemaLoading are raised before launching, and stamp and access are taken now, so
    // the coroutine carries the values of the tap, not of when it runs. held != null tells
    // readReportsExplorer that this read reviews a held request.
    fun read(submitted: NativeReportQuery?, cursor: String? = null, format: String? = null, name: String? = null, held: ReportWriteCommand? = null) {
        if (!idle) return
        busy.value = true
        reports.schemaLoading.value = true
        val stamp = generation.value
        val access = reports.accessGeneration
        scope.launch {
            readReportsExplorer(stamp, reports, access, onSessionExpired, state, workspaceId, reports.entity.value, submitted, cursor,
                held != null, held, state.requiredRead, null, format, api, visible, generation, reports.notice, reports.entity,
                reports.fields, reports.conditions, reports.nestedMode, reports.filterTree, heldReview, releaseOpen,
                reports.activeQuery, reports.result, confirmation, name, reports.schemaLoading, busy)
        }
    }
    // Clearing evidence and fresh together means a result shown before an edit can no longer back
    // canConfirmReportWrite; notice and pending are left as they are.
    fun invalidate() {
        reports.result.value = null
        reports.activeQuery.value = null
        reports.evidence.value = null
        reports.fresh.value = false
        reports.error.value = null
    }
    // A null condition removes the one at index, index == size appends and any other index
    // replaces. With conditions [a, b]: index 2 gives [a, b, c], index 0 with null gives [b].
    // Ignored while busy or while a write is held.
    fun editCondition(index: Int, condition: CrmReportCondition?) {
        if (!idle || reports.pending != null) return
        val current = reports.conditions.value
        reports.conditions.value = if (condition == null) current.filterIndexed { i, _ -> i != index }
            else if (index == current.size) current + condition else current.mapIndexed { i, c -> if (i == index) condition else c }
        invalidate()
    }
    // confirmation is cleared before the check, so the dialog closes whether or not the write goes
    // ahead. If the check fails the draft is dropped and an error asks for a new read; otherwise
    // the command becomes pending and loading goes true before writeReport is launched.
    fun confirmWrite() {
        val review = confirmation.value ?: return
        confirmation.value = null
        if (!canConfirmReportWrite(review, review, reports.evidence.value, reports.fresh.value, state.hasListHold, visible.value, generation.value)) {
            reports.draft.value = null
            reports.error.value = "Read and review the captured query again before this request."
            return
        }
        reports.pending = review.command
        reports.loading.value = true
        reports.error.value = null
        val stamp = generation.value
        val access = reports.accessGeneration
        scope.launch {
            writeReport(stamp, reports, access, onSessionExpired, state, workspaceId, review.command, null, api, visible, generation,
                reports.error, reports.exportResult, reports.savedListId, reports.listName, reports.loading, reports.schemaReload)
        }
    }

    // A new record type or an acknowledged write reads the schema and lists again (and the shown query).
    LaunchedEffect(reports.entity.value, reports.schemaReload.value) {
        // The shown query is read again only if it belongs to the current record type; after a
        // switch it passes null, so a query for another type is never re-run. This also runs on
        // first composition.
        read(reports.activeQuery.value?.takeIf { it.entity == reports.entity.value })
    }
    // Runs once each time the screen enters composition; loading is raised and the old error
    // cleared before the load starts.
    LaunchedEffect(Unit) {
        reports.savedReportsLoading.value = true
        reports.savedReportsError.value = null
        reportsExplorerScreenLoadSavedReports(generation.value, reports, reports.accessGeneration, state, onSessionExpired, api,
            visible, generation, savedReports, reports.savedReportsError, reports.savedReportsLoading)
    }

    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
        FsCard {
            // The button shows the label paired with the current entity in REPORT_ENTITIES, or the
            // raw entity id if it has none.
            ExplorerMenu(REPORT_ENTITIES.firstOrNull { it.first == reports.entity.value }?.second ?: reports.entity.value,
                REPORT_ENTITIES, idle && reports.pending == null) { entity ->
                if (entity != reports.entity.value) {
                    // Fields, conditions and schemaEntity are emptied with the result, and the
                    // LaunchedEffect keyed on entity then loads the new type's schema.
                    reports.entity.value = entity
                    reports.fields.value = emptyList()
                    reports.conditions.value = emptyList()
                    reports.schemaEntity.value = null
                    invalidate()
                }
            }
            val fields = reports.fields.value
            reports.conditions.value.forEachIndexed { index, condition ->
                val field = fields.firstOrNull { it.name == condition.field }
                Text(if (index == 0) "Filter" else "And", style = MaterialTheme.typography.labelMedium)
                ExplorerMenu(field?.label ?: "Select field", fields.map { it.name to it.label }, idle) { name ->
                    val selected = fields.first { it.name == name }
                    // Choosing a field starts the condition on that field's first operator and its
                    // kind, so the old operator, which may not apply, is dropped.
                    editCondition(index, CrmReportCondition(name, selected.ops.first(), kind = selected.kind))
                }
                ExplorerMenu(reportOperatorLabel(condition.op), field?.ops.orEmpty().map { it to reportOperatorLabel(it) }, idle) { op ->
                    editCondition(index, condition.copy(op = op, value = ""))
                }
                // Operators in REPORT_UNARY_OPERATORS take no value, so no value field is shown
                // for them.
                if (condition.op !in REPORT_UNARY_OPERATORS) {
                    // Typed values are cut to 2000 characters.
                    OutlinedTextField(condition.value, { editCondition(index, condition.copy(value = it.take(2000))) },
                        Modifier.fillMaxWidth(), enabled = idle, label = { Text("Value") }, singleLine = true)
                }
                // Remove is offered only with two or more conditions, so this button never removes
                // the last one.
                if (reports.conditions.value.size > 1) {
                    TextButton({ editCondition(index, null) }, enabled = idle) { Text("Remove condition") }
                }
            }
            Row {
                // A new condition starts on the first field and its first operator; the button is
                // disabled at 20 conditions.
                TextButton({ fields.firstOrNull()?.let { editCondition(reports.conditions.value.size, CrmReportCondition(it.name, it.ops.first(), kind = it.kind)) } },
                    enabled = idle && fields.isNotEmpty() && reports.conditions.value.size < 20) { Text("Add condition") }
                FsButton("Run report", {
                    // captureNativeReportQuery may throw; its message becomes the error. On
                    // success error and notice are cleared and the captured query is read from its
                    // first page.
                    runCatching { captureNativeReportQuery(reports.entity.value, fields, reports.conditions.value, reports.groupBy.value) }
                        .onSuccess { reports.error.value = null; reports.notice.value = null; read(it) }
                        .onFailure { reports.error.value = it.message }
                }, loading = busy.value, enabled = idle && fields.isNotEmpty())
            }
        }
        reports.error.value?.let { FsBanner(it, isError = true) }
        reports.notice.value?.let { FsBanner(it) }
        reports.pending?.let { held ->
            FsBanner("A ${if (held.action == "export") "CSV export" else "list"} request is held until its result is known.")
            // Reviewing re-reads the held command's own query with held set, so the result can be
            // checked before anything else is sent.
            TextButton({ read(held.query, held = held) }, enabled = idle) { Text("Review held request") }
        }
        reports.result.value?.let { result ->
            FsCard {
                Text("${result.total} records", style = MaterialTheme.typography.titleMedium)
                result.groups.forEach { Text("${it.key}: ${it.count}") }
                result.rows.forEach { Text(reportRecordLabel(it)) }
                // A nextCursor means more rows; Load more reads the active query again from that
                // cursor.
                result.nextCursor?.let { cursor ->
                    TextButton({ read(reports.activeQuery.value, cursor) }, enabled = idle) { Text("Load more") }
                }
            }
            val query = reports.activeQuery.value
            // Saving as a list is offered only for entities in REPORT_LIST_ENTITIES and needs a
            // non-blank name. It starts a read with format "save_list", not a write; the write
            // comes only through the confirmation dialog.
            if (query != null && query.entity in REPORT_LIST_ENTITIES) {
                OutlinedTextField(reports.listName.value, { reports.listName.value = it }, Modifier.fillMaxWidth(),
                    enabled = idle, label = { Text("List name") }, singleLine = true)
                FsButton("Save as list", { read(query, format = "save_list", name = reports.listName.value) },
                    enabled = idle && !state.hasListHold && reports.listName.value.isNotBlank())
            }
            // CSV export is offered only for an ungrouped query.
            if (query != null && query.groupBy == null) {
                TextButton({ read(query, format = "export") }, enabled = idle && !state.hasListHold) { Text("Review records CSV export") }
            }
        }
        reports.savedListId.value?.let { id ->
            TextButton({ onOpenList(id) }) { Text("Open list ${reports.savedListName.value.orEmpty()}") }
        }
        reports.exportResult.value?.let { receipt ->
            ReportExportPanel(receipt, "records.csv", api, onSessionExpired, enabled = idle,
                onRegenerate = { reports.exportQuery.value?.let { read(it, format = "export") } })
        }
        Text("Saved reports", style = MaterialTheme.typography.titleMedium)
        reports.savedReportsError.value?.let { FsBanner(it, isError = true) }
        // "No saved reports" shows only after loading ends with an empty list and no error, so a
        // load in progress or a failed one never reads as empty.
        if (!reports.savedReportsLoading.value && savedReports.value.isEmpty() && reports.savedReportsError.value == null) Text("No saved reports")
        savedReports.value.forEach { FsRecordRow(it.title, it.detail) }
    }
    confirmation.value?.let { review ->
        val total = reports.result.value?.total ?: 0
        AlertDialog(
            onDismissRequest = {},
            title = { Text(if (review.command.action == "export") "Export records" else "Save as list") },
            text = {
                Text(if (review.command.action == "export") "Export $total records as CSV?"
                    else "Save the $total records of this query as the list \"${review.command.name}\"?")
            },
            confirmButton = { TextButton(::confirmWrite) { Text("Confirm") } },
            dismissButton = { TextButton({ confirmation.value = null; reports.draft.value = null }) { Text("Cancel") } },
        )
    }
    if (releaseOpen.value) {
        // Both buttons are built anew on each composition and invoked straight away; releasing and
        // cancelling both clear releaseOpen and close this dialog.
        AlertDialog(
            onDismissRequest = {},
            title = { Text("Release the held request?") },
            text = { Text("The original result stays unconfirmed.") },
            confirmButton = { ReportReleaseHoldButton(reports, heldReview, idle, visible, generation, state, releaseOpen, confirmation, reports.schemaReload)() },
            dismissButton = { ReportReleaseCancelButton(releaseOpen, idle)() },
        )
    }
}

/** A dropdown of (value, label) options behind a button showing title. */
@Composable
private fun ExplorerMenu(title: String, options: List<Pair<String, String>>, enabled: Boolean, onSelect: (String) -> Unit) {
    // The open flag is local to each menu.
    val expanded = remember { mutableStateOf(false) }
    Box {
        // The button is disabled when there are no options, so an empty field list cannot open an
        // empty menu.
        TextButton({ expanded.value = true }, Modifier.fillMaxWidth(), enabled = enabled && options.isNotEmpty()) { Text(title) }
        // The menu shows only while both expanded and enabled, so disabling it mid-open hides it
        // at once.
        DropdownMenu(expanded.value && enabled, { expanded.value = false }) {
            options.forEach { (value, label) ->
                DropdownMenuItem(text = { Text(label) }, onClick = { expanded.value = false; onSelect(value) })
            }
        }
    }
}
