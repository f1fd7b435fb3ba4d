/*
 * The submissions card's body (written from PageSubmissionsPanel's call): the list with each
 * submission's answers and delivery state, Retry and Delete requests, paging, the held-write notice
 * with its release request, and the CSV view of the loaded rows.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ch.forwardslash.android.data.CrmReportResult
import ch.forwardslash.android.data.NativePageSubmissions
import ch.forwardslash.android.data.PageSubmissionCommand
import ch.forwardslash.android.data.pageSubmissionCanRetry
import ch.forwardslash.android.data.pageSubmissionsCsv

/**
 * Holds no state: data comes from parameters and every request leaves through a callback. Read
 * actions are gated by loading and busy, and write actions by canWrite and the absence of a
 * pending confirmation.
 */
@Composable
internal fun ColumnScope.SubmissionsContent(
    pageSlug: String,
    submissions: NativePageSubmissions?,
    fresh: Boolean,
    loading: Boolean,
    busy: Boolean,
    error: String?,
    notice: String?,
    durableCommand: PageSubmissionCommand?,
    pendingCommandJson: String?,
    parentEnabled: Boolean,
    canWrite: Boolean,
    confirmation: PageSubmissionCommand?,
    releaseHoldTarget: String?,
    exportReport: CrmReportResult?,
    exportExpanded: Boolean,
    onToggleExport: () -> Unit,
    onClearExport: () -> Unit,
    onRefresh: () -> Unit,
    onLoadMore: () -> Unit,
    onRequestCommand: (PageSubmissionCommand) -> Unit,
    onAbandonWrite: (String) -> Unit,
    onOpenContact: (String) -> Unit,
    onOpenCampaign: (String) -> Unit,
) {
    Text("Submissions · /$pageSlug", style = MaterialTheme.typography.titleMedium)
    if (loading || busy) LinearProgressIndicator(Modifier.fillMaxWidth())
    error?.let { FsBanner(it, true) }
    notice?.let { FsBanner(it) }
    // A hold with no readable durableCommand means the saved JSON could not be parsed, so the
    // banner's third argument marks it as an error.
    if (pendingCommandJson != null) {
        FsBanner(
            if (durableCommand == null) "The saved submission action could not be read. Start no further submission changes in this view."
            else "A submission ${durableCommand.action} is unconfirmed. Refresh its current state; the request is not repeated.",
            durableCommand == null,
        )
        // Passes the raw held JSON. Disabled while a release target is already set or while busy.
        TextButton(onClick = { onAbandonWrite(pendingCommandJson) }, enabled = parentEnabled && releaseHoldTarget == null && !busy) {
            Text("Stop tracking")
        }
    }
    Row {
        TextButton(onClick = onRefresh, enabled = !loading && !busy) { Text("Refresh submissions") }
        // The previous report is cleared on every toggle, before the CSV is shown or hidden.
        // Enabled only once submissions are loaded.
        TextButton(onClick = { onClearExport(); onToggleExport() }, enabled = submissions != null) {
            Text(if (exportExpanded) "Hide CSV" else "Show CSV")
        }
    }
    // With nothing loaded, only the heading, progress, banners and the two buttons above appear.
    if (submissions == null) return
    // Rows that are not fresh are still listed, labelled as an earlier snapshot.
    if (!fresh) Text("Earlier snapshot")
    Text("${submissions.total} submissions")
    if (submissions.rows.isEmpty()) Text("No submissions yet.")
    // Prefers the report's CSV, and otherwise builds one from the rows loaded so far.
    if (exportExpanded) Text(exportReport?.csv ?: pageSubmissionsCsv(submissions.rows), style = MaterialTheme.typography.bodySmall)
    submissions.rows.forEach { row ->
        FsCard {
            Text("${pageLabel(row.kind)} · ${row.submittedAt}", style = MaterialTheme.typography.titleSmall)
            row.values.forEach { (key, value) -> Text("${pageLabel(key)}: $value") }
            val delivery = row.delivery
            // For example, 2 attempts out of a maximum of 5 reads "(2/5)".
            Text("Delivery: ${pageLabel(delivery.state)} (${delivery.attempts}/${delivery.maxAttempts})")
            delivery.lastError?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            Row {
                row.contactId?.let { id -> TextButton(onClick = { onOpenContact(id) }) { Text("Open contact") } }
                // Shown only when both the recipient and its campaignId are non-null.
                row.recipient?.campaignId?.let { id -> TextButton(onClick = { onOpenCampaign(id) }) { OpenCampaignLabel() } }
            }
            Row {
                // Retry appears only for states pageSubmissionCanRetry accepts, while Delete is
                // always shown.
                if (pageSubmissionCanRetry(delivery.state)) {
                    // The command carries the delivery state seen at render time with the page id,
                    // row id and action. It is disabled while a confirmation is open, so only one
                    // command is requested at a time.
                    TextButton(
                        onClick = { onRequestCommand(PageSubmissionCommand(row.pageId, row.id, "retry", delivery.state)) },
                        enabled = canWrite && confirmation == null,
                    ) { Text("Retry") }
                }
                TextButton(
                    onClick = { onRequestCommand(PageSubmissionCommand(row.pageId, row.id, "delete", delivery.state)) },
                    enabled = canWrite && confirmation == null,
                ) { Text("Delete") }
            }
        }
    }
    // Shown only while a next cursor exists, so it disappears after the last page.
    if (submissions.nextCursor != null) {
        TextButton(onClick = onLoadMore, enabled = !loading && !busy) { Text("Load more") }
    }
}
