/*
 * Shows a workspace's opportunities, either as a board or, when an id is given, as one record's
 * details, and routes every change (create, move, update, delete) through a confirmation dialog
 * before write sends it. Screen-local holders keep the open review, a hold-release review,
 * the record copy being edited, a board reload counter and a refresh-queued flag. These holders
 * are handed, together with the shared NativeOpportunityState, to load, reviewCommand, prepareMove
 * and write. Loading runs on lifecycle start, when the keyed state fields change, and on
 * Refresh. When an earlier request is still unresolved, a recovery card replaces the draft
 * controls, and a second dialog compares fresh evidence before the local hold is released.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeOpportunityDetail
import ch.forwardslash.android.data.NativeOpportunityEvidence
import ch.forwardslash.android.data.NativeOpportunityReview
import ch.forwardslash.android.data.OpportunityRecord
import ch.forwardslash.android.data.canConfirmNativeOpportunityCommand
import ch.forwardslash.android.data.captureNativeOpportunityCommand
import ch.forwardslash.android.data.formatOpportunityValue
import ch.forwardslash.android.data.isNativeOpportunityEvidence
import ch.forwardslash.android.data.sameNativeOpportunityBaseline
import org.json.JSONObject
import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.NativeOpportunityCommand
import ch.forwardslash.android.data.isCurrentNativeOpportunityResponse
import ch.forwardslash.android.data.parseNativeOpportunityCandidates
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ch.forwardslash.android.data.parseNativeOpportunityTargets
import kotlin.Pair
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ch.forwardslash.android.data.canStartNativeOpportunityCommand
import ch.forwardslash.android.data.isNativeOpportunityCreateCompany
import ch.forwardslash.android.data.parseNativeOpportunityReceipt
import ch.forwardslash.android.data.retainNativeOpportunityCommand
import androidx.compose.foundation.layout.ColumnScope
import androidx.lifecycle.LifecycleOwner
import ch.forwardslash.android.data.NativeOpportunityRef
import ch.forwardslash.android.data.NativeOpportunityTarget
import ch.forwardslash.android.data.opportunityMovePayload

/**
 * A non-null id switches the body from the board to that record's details, which are read from
 * state.details. The query is passed only to the board. The open callbacks only navigate, and
 * every write goes through the review dialog.
 */
@Composable
@Suppress("FunctionName")
fun NativeOpportunityScreen(
    api: ForwardslashApi,
    workspaceId: String,
    state: NativeOpportunityState,
    onSessionExpired: () -> Unit,
    modifier: Modifier = Modifier,
    id: String? = null,
    query: String? = null,
    onBack: (() -> Unit)? = null,
    onOpenRecord: (OpportunityRecord) -> Unit = {},
    onOpenCompany: (String) -> Unit = {},
    onOpenPerson: (String) -> Unit = {},
    onOpenCampaign: (String) -> Unit = {},
    onOpenProject: (String) -> Unit = {},
) {
    // The scope is handed to load, prepareMove and write, so the work they start is tied to
    // this composition.
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    // The review holds the command that awaits confirmation, stamped with the generation and
    // accessGeneration that were current when it was built. The confirm button checks it against
    // current values through canConfirmNativeOpportunityCommand.
    val review = remember { mutableStateOf<NativeOpportunityReview?>(null) }
    // This pairs the review token with the evidence shown in the release dialog. The release only
    // proceeds while state.evidence still equals that captured evidence.
    val releaseReview = remember { mutableStateOf<Pair<NativeOpportunityReview, NativeOpportunityEvidence>?>(null) }
    // This is the detail copy that the edit dialog opens from. Saving is enabled only while it
    // still matches the loaded record of the same id.
    val editBaseline = remember { mutableStateOf<NativeOpportunityDetail?>(null) }
    // This value is handed to OpportunityBoardScreen on every composition, and the holder itself
    // is given to load.
    val boardReload = remember { mutableStateOf(0) }
    // Only load receives this flag; nothing else on the screen reads it.
    val refreshQueued = remember { mutableStateOf(false) }

    // Shows the state while composed, loads on lifecycle start and hides it (dropping every open
    // dialog) on stop and disposal.
    observeLifecycle(state, lifecycleOwner, review, releaseReview, editBaseline, scope, refreshQueued, workspaceId, id, api,
        onSessionExpired, boardReload)

    // The effect restarts whenever a key changes. Because busy is a key, a submit that ends (busy
    // going from true to false) triggers a fresh load if the screen is visible. A change in
    // generation or requiredRead does the same.
    LaunchedEffect(api, workspaceId, id, state.generation, state.requiredRead, state.busy) {
        if (state.visible && !state.busy) {
            load(state, scope, refreshQueued, review, releaseReview, id, workspaceId, api, onSessionExpired, boardReload)
        }
    }
    // The effect also runs on first composition, when the holders are already null. Later, any
    // access change drops every open dialog, so nothing built under the previous access can be
    // confirmed.
    // A load requested while another read (such as a move re-read) held loading is replayed once
    // that read ends.
    LaunchedEffect(state.loading) {
        if (!state.loading && refreshQueued.value && state.visible && !state.busy) {
            refreshQueued.value = false
            load(state, scope, refreshQueued, review, releaseReview, id, workspaceId, api, onSessionExpired, boardReload)
        }
    }
    LaunchedEffect(state.accessGeneration) {
        review.value = null
        releaseReview.value = null
        editBaseline.value = null
    }
    // Changes need a fresh, authorized, idle view that is not blocked and holds no draft.
    val canMutate = state.visible &&
        state.fresh &&
        state.authorized &&
        !state.loading &&
        !state.busy &&
        !state.blocked &&
        state.draft == null
    // Banners, Refresh, the pending card and the draft row come first, and the board or detail
    // view takes the remaining height through weight(1f).
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        if (onBack != null) TextButton(onClick = onBack) { Text("Back") }
        if (state.loading || state.busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        // Errors pass true as the second FsBanner argument, while notices use its default.
        state.error?.let { FsBanner(it, true) }
        state.notice?.let { FsBanner(it) }
        // Refresh calls the same load as the effects. It is disabled while loading or busy, so the
        // button cannot start a second load over a running one.
        TextButton(
            onClick = {
                load(state, scope, refreshQueued, review, releaseReview, id, workspaceId, api, onSessionExpired, boardReload)
            },
            enabled = state.visible && !state.loading && !state.busy,
        ) { Text("Refresh") }
        state.pending?.let { command ->
            FsCard {
                Text("Original ${command.action} request is unresolved", style = MaterialTheme.typography.titleSmall)
                // A create has no baseline, so its label comes from the companyId inside the
                // captured JSON payload.
                Text(command.baseline?.label ?: "Create in company ${JSONObject(requireNotNull(command.payload)).getString("companyId")}")
                Text(
                    if (command.action == "create") {
                        "Recovery uses the original captured body and supported key. It does not make a new request identity."
                    } else {
                        "This route has no supported replay key. The request will not be resent; reading current state does not prove what happened to it."
                    },
                )
                // Only a pending create can be reviewed again. Because the review wraps the
                // pending command itself, the dialog below treats it as a recovery.
                if (command.action == "create") {
                    TextButton(
                        onClick = { review.value = NativeOpportunityReview(command, state.generation, state.accessGeneration) },
                        enabled = state.visible && !state.loading && !state.busy,
                    ) { Text("Review create") }
                }
                // Evidence is read once into a local, so the enabled check and the click act on
                // the same value seen in this composition.
                val evidence = state.evidence
                TextButton(
                    onClick = {
                        if (evidence != null) {
                            // Unlike Review create, this path also requires state.fresh and
                            // evidence that isNativeOpportunityEvidence accepts for this command.
                            releaseReview.value = NativeOpportunityReview(command, state.generation, state.accessGeneration) to evidence
                        }
                    },
                    enabled = state.visible &&
                        state.fresh &&
                        !state.loading &&
                        !state.busy &&
                        isNativeOpportunityEvidence(command, evidence),
                ) { Text("Check original") }
            }
        }
        // While requiredRead is set, it is also a key of the load effect above, so a change in it
        // reloads the screen.
        if (state.requiredRead != null) Text("A separately begun read of the original affected opportunity or creation scope is required before another change.")
        // The draft row is hidden while a pending request exists, so a draft cannot be reviewed
        // alongside a recovery.
        if (state.pending == null && state.draft != null) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // A fresh review is stamped with the current generations at click time, not at
                // composition time.
                TextButton(
                    onClick = {
                        state.draft?.let { draft ->
                            review.value = NativeOpportunityReview(draft, state.generation, state.accessGeneration)
                        }
                    },
                    enabled = state.visible && state.fresh && !state.loading && !state.busy && !state.blocked,
                ) { Text("Review draft") }
                TextButton(
                    onClick = {
                        if (!state.blocked && !state.busy && !state.loading) {
                            // The guard repeats the enabled conditions because state may have
                            // changed between composition and the click.
                            state.draft = null
                        }
                    },
                    enabled = !state.blocked && !state.busy && !state.loading,
                ) { Text("Discard draft") }
            }
        }
        if (id == null) {
            // The board receives canMutate and two callbacks. Moves go to prepareMove with the
            // record and target. Creates are captured as "create" commands with no baseline and
            // queued through reviewCommand, and they do nothing while actorId is null.
            OpportunityBoardScreen(
                api,
                onSessionExpired,
                onOpenRecord,
                Modifier.weight(1f),
                query,
                workspaceId,
                state,
                boardReload.value,
                canMutate,
                { record, target -> prepareMove(state, scope, workspaceId, api, onSessionExpired, review, record, target) },
                { body, target ->
                    state.actorId?.let { actorId ->
                        reviewCommand(
                            state,
                            review,
                            captureNativeOpportunityCommand("create", workspaceId, actorId, null, body, target),
                        )
                    }
                },
            )
        } else {
            // Details come only from the state cache. A missing entry shows the fallback text and
            // is not fetched here.
            val record = state.details[id]
            if (record == null) {
                Text(text = "No current opportunity details are available.")
            } else {
                Column(
                    modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(record.label, style = MaterialTheme.typography.headlineSmall)
                    // The stage falls back from label to id and then to "Unassigned". For example,
                    // a status with id "s3" and no label shows "Stage: s3".
                    Text("Stage: ${record.status?.label ?: record.status?.id ?: "Unassigned"}")
                    Text("Value: ${record.value?.let { formatOpportunityValue(it) } ?: "Unavailable"} · period: ${record.valuePeriod ?: "Unspecified"}")
                    Text("Confidence: ${record.confidence ?: "Unavailable"}")
                    Text("Expected close: ${record.expectedCloseAt ?: "Unspecified"}")
                    record.company?.let { company -> TextButton(onClick = { onOpenCompany(company.id) }) { Text("Company: ${company.name ?: company.id}") } }
                    record.owner?.let { owner -> Text("Owner: ${owner.name ?: owner.id}") }
                    record.people.forEach { person -> TextButton(onClick = { onOpenPerson(person.id) }) { Text(person.name ?: person.id) } }
                    record.campaignId?.let { campaignId -> TextButton(onClick = { onOpenCampaign(campaignId) }) { Text("Campaign") } }
                    // Edit opens the dialog with this record as the baseline that the save check
                    // later compares against.
                    TextButton(onClick = { editBaseline.value = record }, enabled = canMutate && record.canEdit) { Text("Edit") }
                    // A delete is captured with the record as baseline and a null body, and it is
                    // not sent until the review is confirmed.
                    TextButton(
                        onClick = {
                            state.actorId?.let { actorId ->
                                reviewCommand(
                                    state,
                                    review,
                                    captureNativeOpportunityCommand("delete", workspaceId, actorId, record, null),
                                )
                            }
                        },
                        enabled = canMutate && record.canDelete,
                    ) {
                        Text("Delete")
                    }
                    // Only stages of the record's own pipeline other than its current stage are
                    // offered. For example, a record at S2 in pipeline P, with targets S1, S2 and
                    // S3 in P and T1 in Q, gets buttons for S1 and S3 only.
                    state.targets.orEmpty()
                        .filter { target -> target.pipelineId == record.pipelineId && target.id != record.status?.id }
                        .forEach { target ->
                            TextButton(
                                onClick = {
                                    state.actorId?.let { actorId ->
                                        reviewCommand(
                                            state,
                                            review,
                                            captureNativeOpportunityCommand("move", workspaceId, actorId, record, opportunityMovePayload(target.id, record.status?.id), target),
                                        )
                                    }
                                },
                                enabled = canMutate && record.canMove,
                            ) {
                                Text("Move to ${target.label} (${target.type})")
                            }
                        }
                    // The project link appears only when the receipt belongs to this record and
                    // carries a projectId.
                    state.receipt?.takeIf { it.id == record.id }?.projectId?.let { projectId ->
                        TextButton(onClick = { onOpenProject(projectId) }, enabled = state.fresh && state.authorized) { Text("Open project") }
                    }
                    // The heading is skipped for an empty history, and an entry with a null
                    // summary still shows its time.
                    if (record.history.isNotEmpty()) Text("Stage history", style = MaterialTheme.typography.titleSmall)
                    record.history.forEach { entry ->
                        Text(
                            text = "${entry.at} · ${entry.summary.orEmpty()}",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
    }
    // The dialog stays composed while editBaseline is set. canSave is recomputed on every
    // recomposition, so a reload that changes the record disables saving.
    editBaseline.value?.let { baseline ->
        // Saving is allowed only while the loaded record still matches the copy being edited.
        val canSave = canMutate &&
            state.details[baseline.id]?.let { current -> sameNativeOpportunityBaseline(baseline, current) } == true
        // The arguments are the baseline, the save flag, the dismiss callback and the save
        // callback that turns the edited body into an "update" review.
        NativeOpportunityEditDialog(
            baseline,
            canSave,
            { editBaseline.value = null },
            { body ->
                state.actorId?.let { actorId ->
                    reviewCommand(
                        state,
                        review,
                        captureNativeOpportunityCommand("update", workspaceId, actorId, baseline, body),
                    )
                    // The dialog closes only when an actorId exists. Without one, nothing is
                    // queued and the dialog stays open.
                    editBaseline.value = null
                }
            },
        )
    }
    review.value?.let { current ->
        val command = current.command
        // Recovery mode depends on equality between the reviewed command and state.pending, and it
        // changes the button, the title and the closing note.
        val recovering = state.pending == command
        // Confirming passes the captured review, the current holder value and the current
        // generations to canConfirmNativeOpportunityCommand. write also receives all three
        // dialog holders.
        AlertDialog(
            onDismissRequest = { review.value = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        write(state, scope, review, releaseReview, editBaseline, workspaceId, api, onSessionExpired, command, recovering)
                    },
                    enabled = canConfirmNativeOpportunityCommand(
                        current,
                        review.value,
                        state.visible,
                        state.generation,
                        state.accessGeneration,
                    ) && !state.loading && !state.busy,
                ) { Text(if (recovering) "Recover" else "Confirm") }
            },
            dismissButton = {
                TextButton(onClick = { review.value = null }) { Text("Cancel") }
            },
            title = {
                Text(if (recovering) "Recover original creation?" else "Review opportunity ${command.action}")
            },
            text = {
                Column(
                    modifier = Modifier.heightIn(max = 450.dp).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // New creates have no baseline, so the title line falls back to "New
                    // opportunity". The raw JSON payload is shown as it was captured.
                    Text(command.baseline?.label ?: "New opportunity")
                    command.payload?.let { payload ->
                        Text(payload, style = MaterialTheme.typography.bodySmall)
                    }
                    if (command.action == "delete") Text("This soft-deletes the opportunity into Trash. The server has no revision precondition.")
                    if (command.action == "move") Text("The current record and stage will be read again before the first write. expectedFromStatusId reports concurrency; it does not prevent a simultaneous stage change.")
                    // This warning appears only for a move whose target type is "won".
                    if (command.target?.type == "won" && command.action == "move") Text("A Won move can create a delivery project and its default board.")
                    if (command.action == "update") Text("Only changed fields are sent. The server has no revision precondition; a simultaneous edit can still occur.")
                    if (recovering) Text("Recovery sends only the original body and key after confirming the original membership. A refusal cannot prove the earlier request failed.")
                }
            },
        )
    }
    // The pair is destructured into the review token and the evidence it was opened with.
    releaseReview.value?.let { (token, actual) ->
        AlertDialog(
            onDismissRequest = { releaseReview.value = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        val held = releaseReview.value
                        if (canConfirmNativeOpportunityCommand(
                                token,
                                held?.first,
                                state.visible,
                                state.generation,
                                state.accessGeneration,
                            ) &&
                            state.fresh &&
                            state.evidence == actual &&
                            !state.loading &&
                            !state.busy
                        ) {
                            // The click re-checks the conditions against the holder's value at
                            // that moment. The dialog is closed afterwards whether or not the
                            // release happened.
                            state.release(token.command, actual)
                        }
                        releaseReview.value = null
                    },
                    enabled = canConfirmNativeOpportunityCommand(
                        token,
                        releaseReview.value?.first,
                        state.visible,
                        state.generation,
                        state.accessGeneration,
                    ) &&
                        state.fresh &&
                        state.evidence == actual &&
                        state.pending == token.command &&
                        !state.loading &&
                        !state.busy,
                ) { Text("Release hold") }
            },
            dismissButton = {
                TextButton(onClick = { releaseReview.value = null }) { Text("Cancel") }
            },
            title = { Text("Release local hold?") },
            text = {
                Column(
                    modifier = Modifier.heightIn(max = 450.dp).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // A create has no baseline, so the original request is labelled "New
                    // opportunity".
                    Text("Original request: ${token.command.action} · ${token.command.baseline?.label ?: "New opportunity"}")
                    // The value is printed raw here, unlike the detail view, which formats it with
                    // formatOpportunityValue.
                    actual.detail?.let { detail ->
                        Text(
                            "Fresh current record: ${detail.label} · ${detail.id}" +
                                "\nStage: ${detail.status?.label ?: detail.status?.id ?: "Unassigned"}" +
                                "\nValue: ${detail.value ?: "Unavailable"}" +
                                "\nOwner: ${detail.owner?.name ?: detail.owner?.id ?: "Unassigned"}" +
                                "\nExpected close: ${detail.expectedCloseAt ?: "Unspecified"}",
                        )
                    }
                    // A 404 only shows this note, and the hold can still be released if the other
                    // checks pass.
                    if (actual.status == 404) Text("The original record is absent or unavailable in a fresh scoped read. This does not acknowledge deletion or the earlier request.")
                    // Candidates belong to a creation check, so company and pipeline are read back
                    // from the original create payload.
                    actual.candidates?.let { candidates ->
                        val companyId = JSONObject(requireNotNull(token.command.payload)).getString("companyId")
                        Text("Fresh creation scope: company $companyId · pipeline ${JSONObject(token.command.payload).getString("pipelineId")}")
                        candidates.forEach { candidate ->
                            Text("${candidate.name ?: "Untitled"} · ${candidate.id}", style = MaterialTheme.typography.bodySmall)
                        }
                        if (candidates.isEmpty()) Text("No records were returned in this scoped page.")
                        // The moreCandidates flag chooses between the truncation message and the
                        // note that the result proves nothing.
                        Text(
                            if (actual.moreCandidates) {
                                "Only the first 200 records are shown; more records exist."
                            } else {
                                "This is the current scoped result. It does not prove whether the original request applied."
                            },
                        )
                    }
                    // Releasing changes only local state through state.release. The request itself
                    // is neither cancelled nor resent.
                    Text("This releases only the local hold. It does not cancel or resend the request, which may still finish. Another separately begun original-source read is required before a new change.")
                }
            },
        )
    }
}

/*
 * Gathers evidence for a native opportunity command by reading the current user, then either
 * creation candidates or an existing opportunity, with each API call run on the IO dispatcher.
 * After each await, the state's visibility and generation counters are rechecked, and a reply that
 * has gone stale returns null. A 401 reply calls the caller's rebind callback before the response
 * is applied to state. The small MutableState readers and writers let other code reach Compose
 * state through plain functions.
 */
internal fun readReview(host: MutableState<NativeOpportunityReview?>) = host.value
private fun readReviewEvidencePair(host: MutableState<Pair<NativeOpportunityReview, NativeOpportunityEvidence>?>) = host.value
private fun readDetail(host: MutableState<NativeOpportunityDetail?>) = host.value
private fun readInt(host: MutableState<Int>) = host.value
private fun writeInt(host: MutableState<Int>, value: Int) {
    host.value = value
}
private fun readBoolean(host: MutableState<Boolean>) = host.value
private fun writeBoolean(host: MutableState<Boolean>, value: Boolean) {
    host.value = value
}

/**
 * Compares the generations captured when the request began with the state's current ones, and the
 * combined check also takes the visible flag.
 */
private fun current(state: NativeOpportunityState, requestGeneration: Long, requestAccessGeneration: Long) =
    isCurrentNativeOpportunityResponse(state.visible, state.generation, requestGeneration, state.accessGeneration, requestAccessGeneration)

private fun membership(
    rebind: () -> Unit, state: NativeOpportunityState, activeWorkspaceId: String, response: ApiResponse, expectedId: String? = null,
): String? {
    // A 401 calls rebind first, but the response is still passed to applyMembership, so its
    // outcome is recorded either way. source below keeps the same order.
    if (response.status == 401) rebind()
    return state.applyMembership(response, activeWorkspaceId, expectedId)
}

private fun source(rebind: () -> Unit, state: NativeOpportunityState, response: ApiResponse) {
    if (response.status == 401) rebind()
    state.applySource(response)
}

private fun setReview(host: MutableState<NativeOpportunityReview?>, value: NativeOpportunityReview?) {
    host.value = value
}
private fun setPair(host: MutableState<Pair<NativeOpportunityReview, NativeOpportunityEvidence>?>, value: Pair<NativeOpportunityReview, NativeOpportunityEvidence>?) {
    host.value = value
}
private fun setDetail(host: MutableState<NativeOpportunityDetail?>, value: NativeOpportunityDetail?) {
    host.value = value
}

// Confirms the command's workspace membership, then reads either the creation candidates or the concrete opportunity.
private suspend fun NativeOpportunityState.evidence(
    api: ForwardslashApi,
    rebind: () -> Unit,
    activeWorkspaceId: String,
    command: NativeOpportunityCommand,
    currentId: String?,
    requestGeneration: Long,
    requestAccessGeneration: Long,
): NativeOpportunityEvidence? {
    val me = withContext(Dispatchers.IO) { api.currentUser() }
    // This is checked right after the await because the state may have moved on while currentUser
    // was in flight. A stale reply stops here before it touches membership.
    if (!current(this, requestGeneration, requestAccessGeneration)) return null
    val actor = membership(rebind, this, activeWorkspaceId, me, command.actorId)
    // Any actor other than the command's actorId, including null, ends with an error, so evidence
    // is only built for the member named by the command.
    if (actor != command.actorId) {
        error = me.message ?: "The original workspace membership could not be confirmed."
        return null
    }
    // An id known to the caller takes precedence over the command's baseline. With neither, the
    // command counts as a creation and candidates are read instead.
    val existingId = currentId ?: command.baseline?.id
    val response = withContext(Dispatchers.IO) {
        if (existingId == null) api.readNativeOpportunityCandidates(command) else api.getNativeOpportunity(existingId)
    }
    if (!current(this, requestGeneration, requestAccessGeneration)) return null
    source(rebind, this, response)
    val evidence = if (existingId == null) {
        val parsed = parseNativeOpportunityCandidates(response, command) ?: run {
            error = response.message ?: "The original creation scope could not be read."
            return null
        }
        NativeOpportunityEvidence(
            command, actor, currentId, response.status, null, parsed.first, parsed.second,
        )
    } else {
        val baseline = applyDetailRead(response, existingId) ?: run {
            // A 404 is not an error here. It yields evidence with a null baseline and the 404
            // status, so a missing opportunity is recorded rather than rejected.
            if (response.status != 404) {
                error = response.message ?: "The original opportunity could not be read."
                return null
            }
            null
        }
        NativeOpportunityEvidence(command, actor, currentId, response.status, baseline)
    }
    // A final check of the assembled evidence against the command and currentId. If it fails, null
    // is returned without setting an error.
    if (!isNativeOpportunityEvidence(command, evidence, currentId)) return null
    return evidence
}

/*
 * Refreshes the native opportunity screen by confirming workspace membership or reading required
 * evidence, then reading the opportunity detail and pipeline targets into the shared
 * NativeOpportunityState. Visibility, busy and loading flags on that state decide whether a call
 * runs. A MutableState flag turns overlapping calls into one replay after the running load ends.
 */
/**
 * Reads the required evidence or confirms membership, then the opportunity detail and the
 * pipeline targets. A request made while a load is running is queued and replayed afterwards.
 */
private fun load(
    state: NativeOpportunityState,
    scope: CoroutineScope,
    refreshQueued: MutableState<Boolean>,
    review: MutableState<NativeOpportunityReview?>,
    releaseReview: MutableState<Pair<NativeOpportunityReview, NativeOpportunityEvidence>?>,
    id: String?,
    workspaceId: String,
    api: ForwardslashApi,
    onSessionExpired: () -> Unit,
    boardReload: MutableState<Int>
) {
    // A hidden or busy screen drops the request outright, while a running load only marks it for
    // later.
    if (!state.visible || state.busy) return
    if (state.loading) {
        refreshQueued.value = true
        return
    }
    // These snapshots go to current after every network call, and once current returns false the
    // coroutine stops without further writes.
    val stamp = state.generation
    val access = state.accessGeneration
    val readTarget = state.requiredRead
    val active = state.pending
    // Flags and reviews are cleared before launching, so no stale result shows while the reads
    // run.
    state.loading = true
    state.fresh = false
    state.error = null
    review.value = null
    releaseReview.value = null
    scope.launch {
        try {
            // With no required read and no pending command, only membership from /api/spaces is
            // checked.
            if (readTarget == null && active == null) {
                val result = withContext(Dispatchers.IO) { api.currentUser() }
                if (!current(state, stamp, access)) return@launch
                if (membership(onSessionExpired, state, workspaceId, result) == null) {
                    state.error = result.message ?: "Workspace membership could not be confirmed."
                    return@launch
                }
            } else {
                // The required read's command takes precedence over the pending command.
                val request = requireNotNull(readTarget?.command ?: active)
                val read = state.evidence(api, onSessionExpired, workspaceId, request, readTarget?.receiptId, stamp, access)
                    ?: return@launch
                if (!current(state, stamp, access)) return@launch
                if (readTarget != null) {
                    state.completeRead(readTarget, read)
                } else if (state.pending == active) state.evidence = read
            }
            if (id != null) {
                // If the evidence read already targeted this id, the detail fetch is skipped. For
                // example, a receiptId equal to id goes straight to pipelines.
                val targetId = readTarget?.receiptId ?: readTarget?.command?.baseline?.id ?: active?.baseline?.id
                if (targetId != id) {
                    val result = withContext(Dispatchers.IO) { api.getNativeOpportunity(id) }
                    if (!current(state, stamp, access)) return@launch
                    source(onSessionExpired, state, result)
                    if (state.applyDetailRead(result, id) == null) {
                        state.error = result.message ?: "This opportunity could not be read."
                        return@launch
                    }
                }
                val pipelines = withContext(Dispatchers.IO) { fetchPipelines(api) }
                if (!current(state, stamp, access)) return@launch
                source(onSessionExpired, state, pipelines)
                state.targets = parseNativeOpportunityTargets(pipelines, workspaceId)
                if (state.targets == null) {
                    state.error = pipelines.message ?: "Current pipeline stages could not be verified."
                    return@launch
                }
            }
            if (!current(state, stamp, access)) return@launch
            state.fresh = true
            // The counter is bumped only after every step succeeds, which signals a board reload.
            boardReload.value = boardReload.value + 1
        } finally {
            state.loading = false
            // finally also runs on early returns and exceptions, so a queued refresh always
            // replays once, and the nested call launches a fresh coroutine.
            if (refreshQueued.value && state.visible && !state.busy) {
                refreshQueued.value = false
                load(state, scope, refreshQueued, review, releaseReview, id, workspaceId, api, onSessionExpired, boardReload)
            }
        }
    }
}

/*
 * Runs one reviewed opportunity command as a guarded sequence of background reads followed by a
 * single send. The screen state acts as a busy lock and holds the error and notice messages.
 * Before each step the code compares two generation counters captured at the start, so results
 * from a screen that has moved on are dropped. A recovering create skips the re-checks and is
 * resent. An ordinary command is sent only after its membership, its baseline or company, and any
 * targets have been confirmed again.
 */
internal fun write(
    state: NativeOpportunityState,
    scope: CoroutineScope,
    reviewState: MutableState<NativeOpportunityReview?>,
    pairState: MutableState<Pair<NativeOpportunityReview, NativeOpportunityEvidence>?>,
    detailState: MutableState<NativeOpportunityDetail?>,
    workspaceId: String,
    api: ForwardslashApi,
    onSessionExpired: () -> Unit,
    command: NativeOpportunityCommand,
    recovering: Boolean = false
) {
    // Returns silently while hidden, loading or already busy. The busy flag set below is the only
    // guard against two overlapping sends.
    if (!state.visible || state.loading || state.busy) return
    // A recovering call proceeds only for a create that equals the pending command. Any other call
    // needs an unblocked state whose draft equals this command.
    if (recovering) {
        if (state.pending != command || command.action != "create") return
    } else if (state.blocked || state.draft != command) return

    // These snapshots are what every later current() call compares against.
    val firstGeneration = state.generation
    val firstProfileGeneration = state.accessGeneration
    state.busy = true
    state.fresh = false
    state.error = null
    // Clears the shown review, pair and detail before any read begins.
    reviewState.value = null
    pairState.value = null
    detailState.value = null

    // Each read runs in turn; a result is dropped once the screen has moved on.
    scope.launch {
    // Every return@launch and any thrown exception pass through finally, so busy is always
    // released.
    try {
        val profile = withContext(Dispatchers.IO) { api.currentUser() }
        if (!current(state, firstGeneration, firstProfileGeneration)) return@launch
        val actorId = membership(
            onSessionExpired,
            state,
            workspaceId,
            profile,
            command.actorId
        )
        // A membership result different from the command's captured actor aborts before anything
        // is sent.
        if (actorId != command.actorId) {
            state.error = profile.message
                ?: "The original workspace membership could not be confirmed. This attempt was not sent."
            return@launch
        }

        // A recovering create is resent as captured, without new checks.
        if (!recovering) {
            // When there is a baseline, latest is the detail that applyDetailRead derives for the
            // baseline id. A create has no baseline, so latest is null.
            val latest = if (command.baseline != null) {
                val response = withContext(Dispatchers.IO) { fetchNativeOpportunity(api, command) }
                if (!current(state, firstGeneration, firstProfileGeneration)) return@launch
                source(onSessionExpired, state, response)
                state.applyDetailRead(response, command.baseline!!.id)
                    ?: run {
                        state.error = response.message
                            ?: "The original opportunity could not be confirmed. This attempt was not sent."
                        return@launch
                    }
            } else {
                // Throws if the payload is null or lacks companyId, and the finally block still
                // clears busy.
                val companyId = JSONObject(requireNotNull(command.payload)).getString("companyId")
                val response = withContext(Dispatchers.IO) { fetchModuleRecord(api, companyId) }
                if (!current(state, firstGeneration, firstProfileGeneration)) return@launch
                source(onSessionExpired, state, response)
                if (!isNativeOpportunityCreateCompany(response, command)) {
                    state.error = response.message
                        ?: "The selected company could not be confirmed. This attempt was not sent."
                    return@launch
                }
                null
            }

            // Targets are read only when the command names a target. The parsed list is also
            // stored on the state.
            val targets = if (command.target == null) null else {
                val response = withContext(Dispatchers.IO) { fetchPipelines(api) }
                if (!current(state, firstGeneration, firstProfileGeneration)) return@launch
                source(onSessionExpired, state, response)
                parseNativeOpportunityTargets(response, workspaceId).also { state.targets = it }
            }

            // Any disagreement between the fresh reads and the captured command stops the send.
            if (!canStartNativeOpportunityCommand(command, actorId, latest, targets, true, false)) {
                state.error =
                    "The original opportunity, capability or reviewed stage changed. This attempt was not sent. Read the current record and review a new change."
                return@launch
            }

            // Capture happens only on the non-recovering path, after every check passes and before
            // the send.
            state.capture(command)
        }
        val response = withContext(Dispatchers.IO) {
            executeNativeOpportunity(api, command)
        }
        // If the screen moved on during the send, the response is ignored without setting a notice
        // or an error.
        if (!current(state, firstGeneration, firstProfileGeneration)) return@launch
        source(onSessionExpired, state, response)
        val receipt = parseNativeOpportunityReceipt(response, command)
        // A command counts as acknowledged only when a receipt parses and acknowledge accepts it.
        if (receipt != null && state.acknowledge(command, receipt)) {
            // For example, a move whose receipt reports concurrent gets the warning text instead
            // of the plain confirmation.
            state.notice = when (command.action) {
                "delete" -> "Opportunity deletion acknowledged. It moves to Trash."
                "create" -> "Opportunity creation acknowledged."
                "move" -> if (receipt.concurrent) {
                    "Stage move acknowledged. Another stage change occurred during this request; review the current opportunity."
                } else {
                    "Stage move acknowledged."
                }
                else -> "Opportunity changes acknowledged."
            }
        } else {
            // The initial draft is rejected only when the response is not retained. The error is
            // set in both cases.
            if (!retainNativeOpportunityCommand(response.status, response.errorCode, recovering)) {
                state.rejectInitial(command)
            }
            state.error = response.message
                ?: "The original request could not be confirmed. Its captured values remain held; an unkeyed change will not be replayed."
        }
    } finally {
        state.busy = false
    }
    }
}

/*
 * These helpers let an opportunity screen draft create and move commands and hand each draft to a
 * review holder, using one shared NativeOpportunityState. Every drafting path first checks the
 * same gate on that state: the visible, fresh, loading, busy, blocked and draft fields. The
 * generation and accessGeneration counters are stamped onto each review and captured before async
 * work, so current() can be checked once the work returns. A move re-reads the record on the IO
 * dispatcher and is drafted only if that read still matches the board. Lifecycle start triggers
 * load, while stop, destroy or disposal hide the screen and clear the review, confirmation and
 * detail holders.
 */
private fun reviewCommand(
    state: NativeOpportunityState,
    review: MutableState<NativeOpportunityReview?>,
    command: NativeOpportunityCommand,
) {
    // Since && binds tighter than ||, an existing draft blocks only a different command.
    // Re-sending an equal command passes and just sets the review again.
    if (!state.visible || !state.fresh || state.loading || state.busy ||
        state.blocked || state.draft != null && state.draft != command
    ) return
    state.draft = command
    // The review carries the counters as they are now, so a later hide() makes it outdated.
    setReview(review, NativeOpportunityReview(command, state.generation, state.accessGeneration))
    state.error = null
}

private fun prepareMove(
    state: NativeOpportunityState, scope: CoroutineScope, workspaceId: String,
    api: ForwardslashApi, onSessionExpired: () -> Unit,
    review: MutableState<NativeOpportunityReview?>, record: OpportunityRecord,
    target: NativeOpportunityTarget,
) {
    // Unlike reviewCommand, any existing draft blocks a move, even an identical one.
    if (!state.visible || !state.fresh || state.loading || state.busy ||
        state.blocked || state.draft != null
    ) return
    // Captured before launching so the check after the IO call compares against values that hide()
    // may have bumped in the meantime.
    val requestGeneration = state.generation
    val requestAccess = state.accessGeneration
    // With no actorId nothing starts, and loading stays false.
    val actorId = state.actorId ?: return
    // Raising loading before the launch makes repeated taps fail the gate. The finally block
    // lowers it on every exit, including early returns and exceptions.
    state.loading = true
    state.error = null
    scope.launch {
        try {
            val response = withContext(Dispatchers.IO) {
                prepareMoveOpportunity(api, record)
            }
            // An outdated result is dropped without touching error.
            if (!current(state, requestGeneration, requestAccess)) return@launch
            source(onSessionExpired, state, response)
            // A blank board stageId becomes null, so it matches only a fresh detail whose status
            // id is also null.
            state.applyDetailRead(response, record.id)?.let { detail ->
                // Only draft the move while the fresh read still shows the stage and pipeline the board had.
                if (detail.status?.id == record.stageId.takeIf { it.isNotBlank() } &&
                    detail.pipelineId == target.pipelineId
                ) {
                    val command = captureNativeOpportunityCommand(
                        action = "move", workspaceId = workspaceId, actorId = actorId,
                        baseline = detail, body = opportunityMovePayload(target.id, detail.status?.id),
                        target = target,
                    )
                    state.draft = command
                    setReview(review, NativeOpportunityReview(
                        command, requestGeneration, requestAccess,
                    ))
                    return@launch
                }
            }
            // Reached when the read yields no detail or it no longer matches. The response message
            // wins over the default text.
            state.error = response.message
                ?: "This opportunity changed since the board was read. Refresh its current stage before moving it."
        } finally { state.loading = false }
    }
}

@Composable
private fun observeLifecycle(
    state: NativeOpportunityState,
    owner: LifecycleOwner,
    review: MutableState<NativeOpportunityReview?>,
    confirmation: MutableState<Pair<NativeOpportunityReview, NativeOpportunityEvidence>?>,
    detail: MutableState<NativeOpportunityDetail?>,
    scope: CoroutineScope, refreshQueued: MutableState<Boolean>,
    workspaceId: String, id: String?, api: ForwardslashApi,
    onSessionExpired: () -> Unit, boardReload: MutableState<Int>,
) = DisposableEffect(owner, state, id) {
    // Bumping generation outdates any review or in-flight request stamped earlier.
    fun hide() {
        state.generation += 1
        state.visible = false
        state.fresh = false
        setReview(review, null)
        setPair(confirmation, null)
        setDetail(detail, null)
    }
    // Entering the effect also resets fresh, so only a load after start can make the screen fresh
    // again.
    state.generation += 1
    state.visible = true
    state.fresh = false
    val observer = LifecycleEventObserver { _, event ->
        when (event) {
            // addObserver replays events up to the owner's current state, so an already started
            // owner triggers this load immediately.
            Lifecycle.Event.ON_START -> {
                state.visible = true
                load(
                    state, scope, refreshQueued, review, confirmation, id,
                    workspaceId, api, onSessionExpired, boardReload,
                )
            }
            Lifecycle.Event.ON_STOP, Lifecycle.Event.ON_DESTROY -> hide()
            else -> Unit
        }
    }
    owner.lifecycle.addObserver(observer)
    // hide() runs before the observer is removed, so disposal outdates pending work just as a stop
    // does.
    onDispose {
        hide(); owner.lifecycle.removeObserver(observer)
    }
}

private fun createCommand(
    state: NativeOpportunityState, scope: ColumnScope, workspaceId: String,
    review: MutableState<NativeOpportunityReview?>, body: JSONObject,
    target: NativeOpportunityTarget,
) {
    val actorId = state.actorId ?: return
    // If the command cannot be captured, its exception message becomes the screen error instead of
    // a draft.
    runCatching {
        captureNativeOpportunityCommand("create", workspaceId, actorId, null, body, target)
    }.onSuccess { reviewCommand(state, review, it) }
        .onFailure { state.error = it.message }
}

private fun moveCommand(
    state: NativeOpportunityState, workspaceId: String,
    detail: NativeOpportunityDetail, target: NativeOpportunityTarget,
    review: MutableState<NativeOpportunityReview?>,
) {
    // This drafts from a detail already in hand, with no re-read, but still passes through the
    // reviewCommand gate.
    val actorId = state.actorId ?: return
    reviewCommand(state, review, captureNativeOpportunityCommand(
        action = "move", workspaceId = workspaceId, actorId = actorId,
        baseline = detail, body = opportunityMovePayload(target.id, detail.status?.id),
        target = target,
    ))
}

private fun storeDetail(
    stored: MutableState<NativeOpportunityDetail?>, value: NativeOpportunityDetail,
) { setDetail(stored, value) }

/**
 * Only the ref's id is passed on.
 */
private fun onRefSelected(onOpenRecord: (String) -> Unit, ref: NativeOpportunityRef) {
    onOpenRecord(ref.id)
}

private fun onRefClicked(
    openCard: (String) -> Unit,
    ref: NativeOpportunityRef,
) { openCard(ref.id) }
