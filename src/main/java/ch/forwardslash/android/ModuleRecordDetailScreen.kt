/*
 * The detail of one module record: the list row filled in from getModuleRecord (parseCrmModuleDetail),
 * its moduleDisplayFields as label/value rows (the ModuleRecordDetailScreen_* item fragments), and
 * the module's own actions: campaign dialogs, form actions and submissions, project archive, deal
 * delete. A deal, a page or a meeting (its notes and controls) also opens its own screen in place
 * (Back returns here); the deal's company, person, campaign and project go to onOpenDealLink.
 * reload re-reads the record; a failed read keeps the row's fields and shows the server's message.
 */
package ch.forwardslash.android

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import ch.forwardslash.android.data.CrmModuleItem
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.moduleDisplayFields
import ch.forwardslash.android.data.parseCrmModuleDetail
import ch.forwardslash.android.ui.CampaignApprovalDialog
import ch.forwardslash.android.ui.CampaignBuilderEditorDialog
import ch.forwardslash.android.ui.CampaignMetadataDialog
import ch.forwardslash.android.ui.CampaignRecipientsDialog
import ch.forwardslash.android.ui.FormEditorDialog
import ch.forwardslash.android.ui.FsBanner
import ch.forwardslash.android.ui.NativeMeetingNotesScreen
import ch.forwardslash.android.ui.NativeMeetingNotesState
import ch.forwardslash.android.ui.NativeOpportunityScreen
import ch.forwardslash.android.ui.NativeOpportunityState
import ch.forwardslash.android.ui.PagesScreen
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Modules getModuleRecord does not read: their row is the detail. */
private val ROW_ONLY_MODULES = setOf("Pipeline", "Deals", "Meetings", "Integrations")

/**
 * The first half of a pair from moduleDisplayFields. The same first half is also the row's key in
 * the list below.
 */
@Composable
internal fun ModuleRecordDetailFieldLabel(pair: Pair<String, String>) = Text(pair.first)

/**
 * The second half of the same pair. ModuleRecordDetailItemContent passes the whole pair to both
 * this and the label.
 */
@Composable
internal fun ModuleRecordDetailFieldValue(pair: Pair<String, String>) = Text(pair.second)

/**
 * All state below is keyed on record, so a different record starts with fresh flags, idempotency
 * keys and detail. The screen runs in one of two modes: a linked screen for the record, or the
 * detail list with its dialogs.
 */
@Composable
internal fun ModuleRecordDetailScreen(
    api: ForwardslashApi,
    workspaceId: String,
    module: String,
    record: CrmModuleItem,
    onSessionExpired: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    onOpenContact: (String) -> Unit = {},
    onOpenDealLink: (String, String) -> Unit = { _, _ -> },
) {
    // Set only by the "Open …" button at the end of the list. The linked screen's Back resets it.
    val linkedOpen = remember(record) { mutableStateOf(false) }
    // These two states are remembered above the early return, so a deal's or meeting's screen
    // keeps its state across Back and reopen for the same record. The states remembered after the
    // return leave the composition while a linked screen shows, so they start over on Back.
    val opportunityState = remember(record) { NativeOpportunityState() }
    val meetingState = remember(record) { NativeMeetingNotesState() }
    // While a linked screen is open, it replaces the whole detail, including any dialog flags.
    if (linkedOpen.value) {
        val back = { linkedOpen.value = false }
        // Only these three modules get a link button, so linkedOpen is never true for any other
        // module. Each deal link names the list it belongs to, for example a company goes to
        // ("Company detail", id).
        when (module) {
            "Pipeline", "Deals" -> NativeOpportunityScreen(api, workspaceId, opportunityState, onSessionExpired, modifier, id = record.id, onBack = back,
                onOpenCompany = { onOpenDealLink("Company detail", it) }, onOpenPerson = { onOpenDealLink("Contact detail", it) },
                onOpenCampaign = { onOpenDealLink("Campaigns", it) }, onOpenProject = { onOpenDealLink("Projects", it) })
            "Pages" -> PagesScreen(api, onSessionExpired, enabled = true, modifier = modifier, pageId = record.id, onBack = back, workspaceId = workspaceId)
            "Meetings" -> NativeMeetingNotesScreen(api, workspaceId, record.id, meetingState, onSessionExpired, modifier, onBack = back, onOpenContact = onOpenContact)
        }
        // Returning here skips the detail list, the read and the dialogs below.
        return
    }
    // The launches for form delete and project archive run in this scope. They outlive the click,
    // but end when the screen leaves the composition.
    val scope = rememberCoroutineScope()
    // Starts as the list row and is replaced by the parsed detail once a read succeeds.
    val detail = remember(record) { mutableStateOf(record) }
    // A counter that only makes the LaunchedEffect run again: a bump from 0 to 1 changes its key,
    // which cancels any read in progress and starts a new one.
    val reload = remember(record) { mutableStateOf(0) }
    val loading = remember(record) { mutableStateOf(false) }
    val error = remember(record) { mutableStateOf<String?>(null) }
    val editingCampaign = remember(record) { mutableStateOf(false) }
    val approvingCampaign = remember(record) { mutableStateOf(false) }
    val buildingCampaign = remember(record) { mutableStateOf(false) }
    val showingRecipients = remember(record) { mutableStateOf(false) }
    // Confirm-dialog state for the archive. The idempotency key stays null until "Archive…" is
    // pressed, and each press sets a new one.
    val confirmingProjectArchive = remember(record) { mutableStateOf(false) }
    val projectArchiveLoading = remember(record) { mutableStateOf(false) }
    val projectArchiveError = remember(record) { mutableStateOf<String?>(null) }
    val projectArchiveIdempotencyKey = remember(record) { mutableStateOf<String?>(null) }
    // The deal delete and form delete keys are made once per record, so a retried delete after a
    // failure sends the same key.
    val opportunityDeleteLoading = remember(record) { mutableStateOf(false) }
    val opportunityDeleteError = remember(record) { mutableStateOf<String?>(null) }
    val opportunityDeleteIdempotencyKey = remember(record) { mutableStateOf(UUID.randomUUID().toString()) }
    val editingForm = remember(record) { mutableStateOf(false) }
    val confirmingFormDelete = remember(record) { mutableStateOf(false) }
    val formDeleteLoading = remember(record) { mutableStateOf(false) }
    val formDeleteError = remember(record) { mutableStateOf<String?>(null) }
    val formDeleteIdempotencyKey = remember(record) { mutableStateOf(UUID.randomUUID().toString()) }

    // Keyed on module, record id and the reload counter. A change to any of them restarts the
    // read.
    LaunchedEffect(module, record.id, reload.value) {
        // For these modules the list row is the whole detail, so no request is made and loading
        // stays false.
        if (module in ROW_ONLY_MODULES) return@LaunchedEffect
        loading.value = true
        // The request is a blocking call, so it runs off the main thread.
        val response = withContext(Dispatchers.IO) { api.getModuleRecord(module, record.id) }
        // A 401 reports the expired session, and the reply is still handled by the branches below.
        if (response.status == 401) onSessionExpired()
        if (response.isSuccess) {
            // The row is passed in as the fallback for parseCrmModuleDetail. A success also clears
            // an earlier error.
            detail.value = parseCrmModuleDetail(response.body, record)
            error.value = null
        } else error.value = response.message ?: "This record could not be loaded."
        // If a newer reload cancels this run, this line is not reached, but the next run sets
        // loading again first.
        loading.value = false
    }

    // The rows are rebuilt on every recomposition from the current detail, so a successful reload
    // updates them.
    val rows = moduleDisplayFields(module, detail.value.fields)
    Column(modifier) {
        TextButton(onClick = onBack) { Text("Back") }
        Text(detail.value.title, style = MaterialTheme.typography.titleLarge)
        if (detail.value.detail.isNotBlank()) Text(detail.value.detail)
        error.value?.let { FsBanner(it, isError = true) }
        LazyColumn(Modifier.fillMaxWidth()) {
            // Rows are keyed by their first half, so the labels must be unique: LazyColumn rejects
            // a key that is used twice. Every row has a null content type.
            items(
                count = rows.size,
                key = ModuleRecordDetailItemKey({ it.first }, rows),
                contentType = ModuleRecordDetailItemContentType(
                    ModuleRecordDetailNullContentType, rows,
                ),
            ) { index -> ModuleRecordDetailItemContent(rows)(this, index) }
            // Each module's actions are one extra item placed after the field rows.
            when (module) {
                "Campaigns" -> item {
                    // Each button only raises a flag, and the matching dialog is drawn after the
                    // Column.
                    TextButton(onClick = { editingCampaign.value = true }) { Text("Edit details") }
                    TextButton(onClick = { buildingCampaign.value = true }) { Text("Edit audience and canvas") }
                    TextButton(onClick = { approvingCampaign.value = true }) { Text("Review and queue") }
                    TextButton(onClick = { showingRecipients.value = true }) { Text("Recipients") }
                }
                "Projects" -> item {
                    projectArchiveError.value?.let { FsBanner(it, isError = true) }
                    // Clears the last error and makes a new idempotency key before the confirm
                    // dialog opens. The button is disabled while the record is being read.
                    TextButton(onClick = {
                        projectArchiveError.value = null
                        projectArchiveIdempotencyKey.value = UUID.randomUUID().toString()
                        confirmingProjectArchive.value = true
                    }, enabled = !loading.value) { Text("Archive…") }
                }
                "Forms" -> item {
                    // The builder receives the form's shared states and is then invoked with this
                    // item scope.
                    FormActionsItem(editingForm, formDeleteError, formDeleteIdempotencyKey, confirmingFormDelete, record, api,
                        onSessionExpired, reload, onOpenContact, loading, detail)(this)
                }
                "Pipeline", "Deals" -> item {
                    opportunityDeleteError.value?.let { FsBanner(it, isError = true) }
                    // Shows its own error banner above. Its key is per record rather than per
                    // press.
                    OpportunityDeleteButton(opportunityDeleteLoading, opportunityDeleteError, scope, api, record,
                        opportunityDeleteIdempotencyKey, onSessionExpired, onBack)()
                }
            }
            // The label decides whether a link item is added at all.
            val link = when (module) {
                "Pipeline", "Deals" -> "Open deal"
                "Pages" -> "Open page"
                "Meetings" -> "Open meeting"
                else -> null
            }
            if (link != null) item {
                TextButton(onClick = { linkedOpen.value = true }) { Text(link) }
            }
        }
    }

    // Saving closes the dialog and bumps reload, so the detail is read again.
    if (editingCampaign.value) CampaignMetadataDialog(api, detail.value, onSessionExpired,
        onDismiss = { editingCampaign.value = false },
        onSaved = {
            editingCampaign.value = false
            reload.value = reload.value + 1
        })
    // Works from the record id and workspace rather than the loaded detail.
    if (buildingCampaign.value) CampaignBuilderEditorDialog(api, record.id, workspaceId, onSessionExpired,
        onDismiss = { buildingCampaign.value = false },
        onSaved = {
            buildingCampaign.value = false
            reload.value = reload.value + 1
        })
    // Queuing bumps reload but leaves the dialog open. Only onDismiss closes it.
    if (approvingCampaign.value) CampaignApprovalDialog(api, record.id, detail.value.title, onSessionExpired,
        onDismiss = { approvingCampaign.value = false },
        onQueued = { reload.value = reload.value + 1 })
    // Only lists the recipients and triggers no reload.
    if (showingRecipients.value) CampaignRecipientsDialog(api, record.id, detail.value.title, onSessionExpired,
        onDismiss = { showingRecipients.value = false })
    if (editingForm.value) FormEditorDialog(api, record.id, onSessionExpired,
        onDismiss = { editingForm.value = false },
        onSaved = {
            editingForm.value = false
            reload.value = reload.value + 1
        })
    // Outside taps and Back cannot close the dialog while the delete is running. Cancel is
    // disabled for the same time.
    if (confirmingFormDelete.value) AlertDialog(
        onDismissRequest = { if (!formDeleteLoading.value) confirmingFormDelete.value = false },
        title = { Text("Delete this form?") },
        text = {
            Column {
                Text("${detail.value.title} and its submissions are removed.")
                // The delete button writes its failure here, inside the still-open dialog.
                formDeleteError.value?.let { FsBanner(it, isError = true) }
            }
        },
        confirmButton = {
            ModuleRecordDetailDeleteFormButton(formDeleteLoading, formDeleteError, scope, api, record,
                formDeleteIdempotencyKey, onSessionExpired, onBack)
        },
        dismissButton = {
            TextButton(onClick = { confirmingFormDelete.value = false }, enabled = !formDeleteLoading.value) { Text("Cancel") }
        },
    )
    // The same locking as the form dialog. ProjectArchiveAction also receives the open flag and
    // reload, so it can close the dialog and trigger a re-read.
    if (confirmingProjectArchive.value) AlertDialog(
        onDismissRequest = { if (!projectArchiveLoading.value) confirmingProjectArchive.value = false },
        title = { Text("Archive this project?") },
        text = { Text("${detail.value.title} is archived.") },
        confirmButton = {
            ProjectArchiveAction(detail, projectArchiveError, confirmingProjectArchive, projectArchiveLoading, scope, api,
                record, projectArchiveIdempotencyKey, onSessionExpired, onBack, reload)()
        },
        dismissButton = {
            TextButton(onClick = { confirmingProjectArchive.value = false }, enabled = !projectArchiveLoading.value) { Text("Cancel") }
        },
    )
}
