/*
 * Shows one page's form submissions in a card and runs confirmed retry or delete commands against
 * them. loadPageSubmissions fetches a page of submissions, or appends the next one through the cursor,
 * and marks the data fresh. A write is allowed only on fresh data with no other load, write or tracked
 * command in progress. writePageSubmissions (the confirm button, CommandButtonAction) saves the
 * command as JSON before sending it so that a hold
 * survives recreation. After a confirmed receipt the command is cleared and the list reloads. A
 * hold the server never confirmed stays until the user releases it through the second dialog.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.rememberSaveable
import ch.forwardslash.android.data.CrmReportResult
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativePagePresentation
import ch.forwardslash.android.data.NativePageSubmissions
import ch.forwardslash.android.data.PageSubmissionCommand
import ch.forwardslash.android.data.canReleasePageSubmissionHold
import ch.forwardslash.android.data.canStartPageSubmissionCommand
import ch.forwardslash.android.data.mergePageSubmissions
import ch.forwardslash.android.data.pageSubmissionReceiptConfirmed
import ch.forwardslash.android.data.parseNativePageSubmissions
import ch.forwardslash.android.data.parsePageSubmissionCommand
import ch.forwardslash.android.data.retainTargetCommand
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun PageSubmissionsPanel(api: ForwardslashApi, pageId: String, pageSlug: String, onSessionExpired: () -> Unit, parentEnabled: Boolean, onBusyChanged: (Boolean) -> Unit, onOpenContact: (String) -> Unit, onOpenCampaign: (String) -> Unit, presentation: NativePagePresentation) {
    val scope = rememberCoroutineScope()
    // These states are keyed on api and pageId, so switching either starts from empty, not-fresh
    // and idle values.
    val submissionsState = remember(api, pageId) { mutableStateOf<NativePageSubmissions?>(null) }; var submissions by submissionsState
    val freshState = remember(api, pageId) { mutableStateOf(false) }; var fresh by freshState
    val loadingState = remember(api, pageId) { mutableStateOf(false) }; var loading by loadingState
    val busyState = remember(api, pageId) { mutableStateOf(false) }; var busy by busyState
    val errorState = remember(api, pageId) { mutableStateOf<String?>(null) }; var error by errorState
    // Only notice and the pending command are saveable and keyed on pageId alone, so the outcome
    // message and an unconfirmed write outlive recreation.
    val noticeState = rememberSaveable(pageId) { mutableStateOf<String?>(null) }; var notice by noticeState
    val pendingCommandJsonState = rememberSaveable(pageId) { mutableStateOf<String?>(null) }; var pendingCommandJson by pendingCommandJsonState
    // The cleanup receives the tracked command and a callback that clears it.
    PageWriteLeaseCleanup(api, "submission", pendingCommandJson) { pendingCommandJson = null }
    // confirmation holds the command waiting for the user in the first dialog, and
    // releaseHoldPrompt holds the target string that onAbandonWrite passes to the release dialog.
    val confirmationState = remember(api, pageId) { mutableStateOf<PageSubmissionCommand?>(null) }; var confirmation by confirmationState
    var releaseHoldPrompt by remember(api, pageId) { mutableStateOf<String?>(null) }
    val exportReportState = remember(api, pageId) { mutableStateOf<CrmReportResult?>(null) }; var exportReport by exportReportState
    var exportExpanded by remember(api, pageId) { mutableStateOf(false) }
    // With appendFirst set, the next cursor is requested and the result is merged into the current
    // list. Otherwise the whole surface is replaced.
    fun loadSurface(appendFirst: Boolean = false) =
        loadPageSubmissions(scope, api, pageId, onSessionExpired, submissionsState, freshState, loadingState, busyState, errorState, appendFirst)
    // The command is decoded from the saved JSON on every recomposition, so it reflects the held
    // write even after restore.
    val durableCommand = parsePageSubmissionCommand(pendingCommandJson)
    // The first load runs when the panel enters composition and again whenever api or pageId
    // changes.
    LaunchedEffect(api, pageId) { loadSurface() }
    // canWrite enables the confirm button. For example, a list that is loaded but stale after a
    // failed refresh has fresh set to false, so the button stays disabled.
    val canWrite = parentEnabled && fresh && !loading && !busy && pendingCommandJson == null
    FsCard {
        SubmissionsContent(pageSlug = pageSlug, submissions = submissions, fresh = fresh, loading = loading, busy = busy, error = error, notice = notice, durableCommand = durableCommand, pendingCommandJson = pendingCommandJson, parentEnabled = parentEnabled, canWrite = canWrite, confirmation = confirmation, releaseHoldTarget = releaseHoldPrompt, exportReport = exportReport, exportExpanded = exportExpanded, onToggleExport = { exportExpanded = !exportExpanded }, onClearExport = { exportReport = null }, onRefresh = { loadSurface() }, onLoadMore = { exportReport = null; loadSurface(true) }, onRequestCommand = { command -> confirmation = command }, onAbandonWrite = { releaseHoldPrompt = it }, onOpenContact = onOpenContact, onOpenCampaign = onOpenCampaign)
    }
    // While a write is in progress, the dialog can be neither dismissed nor cancelled.
    confirmation?.let { payload ->
        AlertDialog(onDismissRequest = { if (!busy) confirmation = null }, title = { Text(if (payload.action == "retry") "Retry delivery?" else "Delete submission?") }, text = { Text(if (payload.action == "retry") "Requeue this submission's delivery job now? The worker ignores already delivered submissions; this action does not confirm delivery." else "Permanently delete the submitted answers and their delivery job? The audit record keeps the fact of removal. This does not delete a previously created CRM contact.") }, confirmButton = { CommandButtonAction(parentEnabled, loadingState, busyState, submissionsState, freshState, pendingCommandJsonState, confirmationState, errorState, noticeState, onBusyChanged, api, presentation, scope, onSessionExpired, exportReportState, pageId, payload, canWrite)() }, dismissButton = { TextButton(onClick = { confirmation = null }, enabled = !busy) { Text("Cancel") } })
    }
    // Releasing drops only the local hold and marks the data stale before reloading. The enable
    // check and the click handler both use the same guard.
    releaseHoldPrompt?.let { target -> AlertDialog(onDismissRequest = { releaseHoldPrompt = null }, title = { Text("Release this submission write?") }, text = { Text("Stop local tracking only. The original request may still finish. The app will not cancel the server action or repeat it; refresh afterward to check server-confirmed state. To change IDs, keep this hold and use the safe refresh recovery instead.") }, confirmButton = { TextButton(onClick = { if (canReleasePageSubmissionHold(pendingCommandJson, target, submissions, fresh, parentEnabled, loading, busy)) { pendingCommandJson = null; fresh = false; releaseHoldPrompt = null; error = null; notice = "Local tracking stopped. The original request may still finish; no cancellation or repeat request was sent."; loadSurface() } }, enabled = canReleasePageSubmissionHold(pendingCommandJson, target, submissions, fresh, parentEnabled, loading, busy)) { Text("Stop tracking and refresh") } }, dismissButton = { TextButton(onClick = { releaseHoldPrompt = null }) { Text("Keep waiting") } })
    }
}

/**
 * With appendFirst set, the next cursor is requested and the result is merged into the current
 * list; otherwise the whole list is replaced. The panel's loads and the reload after a confirmed
 * command run here.
 */
internal fun loadPageSubmissions(
    scope: CoroutineScope, api: ForwardslashApi, pageId: String, onSessionExpired: () -> Unit,
    page: MutableState<NativePageSubmissions?>, freshState: MutableState<Boolean>, loadingState: MutableState<Boolean>,
    busyState: MutableState<Boolean>, errorState: MutableState<String?>, appendFirst: Boolean = false,
) {
    var submissions by page; var fresh by freshState; var loading by loadingState; var busy by busyState; var error by errorState
    // A running load or write blocks a new load. An append with no nextCursor returns at once
    // and changes nothing.
    if (loading || busy) return; val cursor = if (appendFirst) submissions?.nextCursor ?: return else null
    loading = true; fresh = false; error = null
    scope.launch {
        try {
            val response = withContext(Dispatchers.IO) { api.getPageSubmissions(pageId, cursor) }
            // A 401 reports the expired session but still goes on to parse the response.
            if (response.status == 401) onSessionExpired()
            val parsed = parseNativePageSubmissions(response, pageId)
            // If merging throws, or if no list exists to merge into, the exception message
            // becomes the error and the earlier submissions are kept unchanged.
            if (parsed != null) runCatching { if (cursor != null) mergePageSubmissions(submissions ?: throw IllegalArgumentException("Required value was null."), parsed, cursor) else parsed }.onSuccess { submissions = it; fresh = true }.onFailure { error = it.message }
            else { if (response.status == 403 || response.status == 404) submissions = null; error = response.message ?: "Submissions could not be refreshed. Previous answers remain read-only." }
        } finally { loading = false }
    }
}

/**
 * Sends one reviewed retry or delete (the confirm button, CommandButtonAction). The command is
 * saved as JSON before sending; only a confirmed receipt clears it and reloads the list.
 */
internal fun CoroutineScope.writePageSubmissions(
    parentEnabled: Boolean, onBusyChanged: (Boolean) -> Unit, api: ForwardslashApi, presentation: NativePagePresentation,
    loadingState: MutableState<Boolean>, busyState: MutableState<Boolean>, page: MutableState<NativePageSubmissions?>,
    freshState: MutableState<Boolean>, pendingJson: MutableState<String?>, confirmationState: MutableState<PageSubmissionCommand?>,
    errorState: MutableState<String?>, noticeState: MutableState<String?>, onSessionExpired: () -> Unit,
    export: MutableState<CrmReportResult?>, pageId: String, command: PageSubmissionCommand,
) {
    val scope = this
    var submissions by page; var fresh by freshState; var loading by loadingState; var busy by busyState; var error by errorState
    var pendingCommandJson by pendingJson; var confirmation by confirmationState; var notice by noticeState; var exportReport by export
    // This rechecks the gate even though the button is already disabled, because state can
    // change between recomposition and the click.
    if (!parentEnabled || loading || busy || !canStartPageSubmissionCommand(command, submissions, fresh, pendingCommandJson != null)) { confirmation = null; error = "Refresh and review this submission before starting another change."; return }
    // The command is persisted and fresh is cleared before the request, so a crash or a
    // repeated tap cannot start a second write on the same data.
    val persisted = command.toJson(); pendingCommandJson = persisted; busy = true; fresh = false; confirmation = null; error = null; notice = null; onBusyChanged(true)
    // The guard is captured before launch. The same check goes to the request and is consulted
    // after it returns.
    val valid = api.captureNativePageWriteGuard(presentation)
    scope.launch {
        var confirmed = false
        try {
            val response = withContext(Dispatchers.IO) { api.executePageSubmissionCommand(command, presentation, valid) }
            // Once the write guard is no longer valid, this panel's state is left untouched.
            if (!valid()) return@launch
            if (response.status == 401) onSessionExpired()
            if (pageSubmissionReceiptConfirmed(response, command)) {
                confirmed = true
                pendingCommandJson = null
                exportReport = null
                notice = if (command.action == "retry") "Delivery retry accepted. This requeues the job; it does not confirm delivery." else "Submission and delivery job deleted. The audit record retains the fact of removal."
            } else {
                // retainTargetCommand decides from the status and error code whether the
                // unconfirmed command stays held. When it does, writes stay blocked until a
                // release or a cleanup.
                if (!retainTargetCommand(response.status, response.errorCode, false)) pendingCommandJson = null
                error = response.message ?: "This submission action is unconfirmed. Refresh its current state; do not repeat the request."
            }
        } finally { if (valid()) { busy = false; onBusyChanged(false) } }
        // Reloading runs after finally has cleared busy, because loadPageSubmissions returns early
        // while busy is true. The early return above skips this step.
        if (confirmed) loadPageSubmissions(scope, api, pageId, onSessionExpired, page, freshState, loadingState, busyState, errorState)
    }
}
