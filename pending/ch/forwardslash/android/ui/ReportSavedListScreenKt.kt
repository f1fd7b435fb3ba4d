/*
 * Shows one saved list's report rows and prepares the evidence needed to submit or release an
 * outgoing command for that list. ReportSavedListScreen keeps its state in remembered Compose
 * values, and its local load function reads data in a fixed order on the IO dispatcher: the
 * signed-in profile, then the saved view definitions, then agents and an enrollment preview when
 * the command enrolls, then the list rows. A captured load generation and the screenVisible flag
 * let each step drop results that are stale. requestSubmit opens the submit dialog only after a
 * review exists and canSubmitSavedListOutgoing agrees.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import ch.forwardslash.android.data.CrmReportResult
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.ListEnrollmentPreview
import ch.forwardslash.android.data.SavedListAgent
import ch.forwardslash.android.data.SavedListHeldCommand
import ch.forwardslash.android.data.SavedListOutgoingCommand
import ch.forwardslash.android.data.SavedListOutgoingEvidence
import ch.forwardslash.android.data.SavedListOutgoingReview
import ch.forwardslash.android.data.canReleaseSavedListOutgoing
import ch.forwardslash.android.data.parseCrmReportResult
import ch.forwardslash.android.data.parseListEnrollmentPreview
import ch.forwardslash.android.data.parseSavedListAgents
import ch.forwardslash.android.data.parseSavedViewDefinitions
import ch.forwardslash.android.data.savedViewMemberId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun ReportSavedListScreen(
    api: ForwardslashApi,
    workspaceName: String,
    workspaceId: String,
    list: SavedListDefinition,
    lists: List<SavedListDefinition>,
    canManageLists: Boolean,
    canManageAgents: Boolean,
    send: suspend (SavedListOutgoingCommand) -> SavedListOutgoingReceipt,
    verify: suspend (SavedListOutgoingCommand) -> SavedListOutgoingReceipt?,
    onSelect: (SavedListDefinition) -> Unit,
    onManageLists: () -> Unit,
    onBack: () -> Unit,
    onChanged: suspend () -> Unit,
    onSessionExpired: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Shared outgoing-command state; its pending command, draft, held read and busy and retaining
    // flags decide which command a load gathers evidence for and whether a load may start.
    val outgoing = rememberSavedListOutgoingState()
    var page by remember { mutableStateOf<CrmReportResult?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Starts as false, and load refuses to run while busy is true.
    var busy by remember { mutableStateOf(false) }
    // A load copies this value when it starts. Any later change makes every result from that load
    // stale, and the LaunchedEffect below is keyed on it.
    var loadGeneration by remember { mutableStateOf(0L) }
    var screenVisible by remember { mutableStateOf(false) }
    // Set to true only after a read that completed in full. Release and submit checks need it.
    var freshDefinitions by remember { mutableStateOf(false) }
    // Member id for workspaceId, taken from the profile read. A null value stops the load with an
    // error.
    var currentMemberId by remember { mutableStateOf<String?>(null) }
    // reviewed gates requestSubmit. reviewedHold is the review of a held pending command that the
    // release dialog confirms.
    var reviewed by remember { mutableStateOf<SavedListOutgoingReview?>(null) }
    var reviewedHold by remember { mutableStateOf<SavedListOutgoingReview?>(null) }
    var settingsOpen by remember { mutableStateOf(false) }
    var columnMenu by remember { mutableStateOf<String?>(null) }
    var value by remember { mutableStateOf<Map<String, String>?>(null) }
    var editing by remember { mutableStateOf(false) }
    var retaining by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    var listManagerOpen by remember { mutableStateOf(false) }
    var agents by remember { mutableStateOf(emptyList<SavedListAgent>()) }
    var enrollmentEvidence by remember { mutableStateOf<SavedListOutgoingEvidence?>(null) }
    var attachmentAction by remember { mutableStateOf<SavedListOutgoingAction?>(null) }
    var attachmentName by remember { mutableStateOf<String?>(null) }
    var submitOpen by remember { mutableStateOf(false) }
    var releaseOpen by remember { mutableStateOf(false) }
    // Loads the list page after cursor, or the first page when cursor is null. When reviewHold is
    // true, it stops after the evidence reads and checks whether the pending hold can be released.
    fun load(cursor: String? = null, reviewHold: Boolean = false) {
        // Only one load runs at a time, and none runs while an outgoing send is in progress or the
        // screen is not shown.
        if (!screenVisible || busy || outgoing.busy) return
        val generation = loadGeneration
        // Commands that belong to a different list are ignored.
        val pending = outgoing.pending?.takeIf { it.list.id == list.id }
        val requiredRead = outgoing.definitions.requiredRead
        // The command is the first match for this list, taken in order from the pending command,
        // then the outgoing command held by the required read, then the draft. If none match, the
        // enrollment reads are skipped.
        val command = pending
            ?: (requiredRead?.command as? SavedListHeldCommand.Outgoing)?.command
                ?.takeIf { it.list.id == list.id }
            ?: outgoing.draft?.takeIf { it.list.id == list.id }
        // Clears earlier results and reviews before the launch, so a failed load cannot leave an
        // old review or open release dialog in place.
        busy = true
        freshDefinitions = false
        currentMemberId = null
        error = null
        reviewed = null
        reviewedHold = null
        releaseOpen = false
        scope.launch {
            try {
                // Each step drops its result when the screen is gone or a newer load has started.
                val profile = withContext(Dispatchers.IO) { api.loadAuthMe() }
                // A 401 status reports that the session expired, but the checks that follow still
                // run as usual.
                if (profile.status == 401) onSessionExpired()
                // Drops the result if the screen is gone or a newer load has started since this
                // one copied the generation.
                if (!screenVisible || loadGeneration != generation) return@launch
                currentMemberId = savedViewMemberId(profile, workspaceId)
                if (currentMemberId == null) {
                    error = profile.message
                        ?: "Current workspace membership could not be confirmed. Previous records remain read-only."
                    return@launch
                }
                val listResponse = withContext(Dispatchers.IO) { api.loadSavedViews() }
                if (listResponse.status == 401) onSessionExpired()
                if (!screenVisible || loadGeneration != generation) return@launch
                // A null result means the definitions for workspaceId could not be fully parsed,
                // and the load stops there.
                val definitions = parseSavedViewDefinitions(listResponse, workspaceId)
                if (definitions == null) {
                    error = listResponse.message
                        ?: "The complete current list definitions could not be read."
                    return@launch
                }
                var availableAgents: List<SavedListAgent>? = null
                var preview: ListEnrollmentPreview? = null
                var previewStatus: Int? = null
                // Agents and the enrollment preview are read only for an enroll command. For any
                // other action, those evidence fields stay null.
                if (command?.action == "enroll") {
                    val agentResponse = withContext(Dispatchers.IO) { api.currentSavedListAgents() }
                    if (agentResponse.status == 401) onSessionExpired()
                    if (!screenVisible || loadGeneration != generation) return@launch
                    availableAgents = parseSavedListAgents(agentResponse, workspaceId)
                    if (availableAgents == null) {
                        error = agentResponse.message
                            ?: "Current agent definitions could not be read."
                        return@launch
                    }
                    val previewResponse = withContext(Dispatchers.IO) {
                        api.previewListEnrollment(
                            command.list.id,
                            ListEnrollmentPreviewRequest(
                                command.supportCaseId,
                                command.targetSegmentMemberId
                            )
                        )
                    }
                    if (previewResponse.status == 401) onSessionExpired()
                    if (!screenVisible || loadGeneration != generation) return@launch
                    previewStatus = previewResponse.status
                    // A preview counts only when the response succeeded and its body has ok set to
                    // true. Otherwise preview stays null, but previewStatus still records the HTTP
                    // status.
                    preview = if (
                        previewResponse.isSuccess &&
                        previewResponse.body?.opt("ok") == true
                    ) parseListEnrollmentPreview(previewResponse.body) else null
                    // The agents state is updated only on this enroll path. Other loads leave the
                    // previous list in place.
                    agents = availableAgents
                }
                // This evidence is built from this load's own reads and is passed to the release
                // check and to completeOutgoingRead.
                enrollmentEvidence = SavedListOutgoingEvidence(
                    definitions = definitions,
                    agents = availableAgents,
                    enrollmentPreview = preview,
                    enrollmentPreviewStatus = previewStatus
                )
                // For a hold review, the list rows are never fetched. The load returns after the
                // release check.
                if (reviewHold) {
                    freshDefinitions = true
                    // The fresh review is tied to this load's generation, so a newer load makes it
                    // stale.
                    val fresh = pending?.let {
                        SavedListOutgoingReview(it, generation)
                    }
                    // Release also requires that outgoing.pending still equals the command copied
                    // at the start, so a pending command replaced during the reads is rejected.
                    if (canReleaseSavedListOutgoing(
                            command = pending,
                            review = fresh,
                            evidence = enrollmentEvidence,
                            freshDefinitions = true,
                            currentMemberId = currentMemberId,
                            sending = false,
                            visible = screenVisible,
                            generation = loadGeneration
                        ) && outgoing.pending == pending
                    ) {
                        reviewedHold = fresh
                        releaseOpen = true
                    } else {
                        // Undoes the freshness set above, so a failed hold review leaves no
                        // fresh-definitions state behind.
                        freshDefinitions = false
                        error = "A separate current list/agent read and the original " +
                            "workspace member are required to review the local hold."
                    }
                    return@launch
                }
                // The list must appear in the complete definitions read before its rows are
                // requested.
                val targetList = definitions.firstOrNull { it.id == list.id }
                if (targetList == null) {
                    val lookup = withContext(Dispatchers.IO) { api.loadSavedList(list.id) }
                    if (lookup.status == 401) onSessionExpired()
                    if (screenVisible && loadGeneration == generation) {
                        // Only a 404 from the direct lookup completes the required outgoing read.
                        // Any other status leaves that read open. In every case the page is
                        // cleared and an error is shown.
                        if (lookup.status == 404) {
                            outgoing.definitions.completeOutgoingRead(
                                requiredRead,
                                currentMemberId,
                                list.id,
                                enrollmentEvidence
                            )
                        }
                        page = null
                        error = "This list is absent from the complete current list read. " +
                            "This does not acknowledge an earlier request."
                    }
                    return@launch
                }
                val response = withContext(Dispatchers.IO) { api.loadSavedList(list.id, cursor) }
                if (response.status == 401) onSessionExpired()
                if (!screenVisible || loadGeneration != generation) return@launch
                if (response.isSuccess) {
                    // A parse exception is treated like a null parse, so the rows are not shown as
                    // verified.
                    val parsed = runCatching { parseCrmReportResult(response.body) }.getOrNull()
                    if (parsed == null) {
                        error = "The saved list results could not be verified."
                        return@launch
                    }
                    // A further page is appended to the rows already shown, without duplicate rows.
                    page =
                        if (cursor == null) parsed
                        else parsed.copy(
                            rows = ((page?.rows ?: emptyList()) + parsed.rows).distinctBy {
                                // For example, if the rows shown have ids 1 and 2 and the new page
                                // has ids 2 and 3, the result is 1, 2, 3. A row without an id is
                                // matched by its whole string form.
                                it["id"] ?: it.toString()
                            },
                            nextCursor = parsed.nextCursor?.takeIf { it != cursor }
                        )
                    // The definitions are marked fresh only after a row page has been parsed. Then
                    // the required outgoing read is completed with this load's evidence.
                    freshDefinitions = true
                    outgoing.definitions.completeOutgoingRead(
                        requiredRead,
                        currentMemberId,
                        list.id,
                        enrollmentEvidence
                    )
                    // If the server returns the same cursor again, nextCursor was already set to
                    // null above, which stops paging, and this message asks for a refresh.
                    if (cursor != null && parsed.nextCursor == cursor) {
                        error = "List pagination did not advance. Refresh the list."
                    }
                } else {
                    error = response.message ?: "The saved list results could not be refreshed."
                    return@launch
                }
            } finally {
                // Runs on every early return and on any exception, so a later load is never
                // blocked by busy.
                busy = false
            }
        }
    }
    // Opens the submit dialog only for an existing review. sending counts both the screen's load
    // and the shared outgoing work, and draft is passed as null, so only the pending command is
    // compared with the review.
    fun requestSubmit() {
        val current = reviewed ?: return
        if (!canSubmitSavedListOutgoing(
                current = current,
                pending = outgoing.pending,
                draft = null,
                sending = busy || outgoing.busy,
                retaining = outgoing.retaining,
                visible = screenVisible,
                generation = loadGeneration
            )
        ) return
        error = null
        submitOpen = true
    }

    // Runs again when the list id or loadGeneration changes. It clears the old page, marks the
    // screen visible and calls load, which proceeds only if its guards allow.
    LaunchedEffect(list.id, loadGeneration) {
        page = null
        screenVisible = true
        load()
    }
}

/**
 * Shows message as a long Toast in the given context.
 */
@Composable
private fun showTextError(context: android.content.Context, message: String) {
    android.widget.Toast.makeText(context, message, android.widget.Toast.LENGTH_LONG).show()
}
