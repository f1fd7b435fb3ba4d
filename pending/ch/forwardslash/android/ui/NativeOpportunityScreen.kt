/*
 * Shows a workspace's opportunities, either as a board or, when an id is given, as one record's
 * details, and routes every change (create, move, update, delete) through a confirmation dialog
 * before submitReview sends it. Screen-local holders keep the open review, a hold-release review,
 * the record copy being edited, a board reload counter and a refresh-queued flag. These holders
 * are handed, together with the shared NativeOpportunityState, to load, reviewCommand, prepareMove
 * and submitReview. Loading runs on lifecycle start, when the keyed state fields change, and on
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
    // The scope is handed to load, prepareMove and submitReview, so the work they start is tied to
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

    // Keying on lifecycleOwner, state, id and query re-registers the observer when any of them
    // changes. The onDispose removal keeps an old observer from still calling load with stale
    // arguments.
    DisposableEffect(lifecycleOwner, state, id, query) {
        // Reload when the screen returns to the foreground and drop open reviews when it leaves.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // A Lifecycle delivers catch-up events to a newly added observer, so if the owner
                // has already started, this can also load right after registration. That load runs
                // alongside the LaunchedEffect below.
                Lifecycle.Event.ON_START -> load(
                    state,
                    scope,
                    refreshQueued,
                    review,
                    releaseReview,
                    id,
                    workspaceId,
                    api,
                    onSessionExpired,
                    boardReload,
                )
                // Clearing all three dialogs means a review captured before the screen left can
                // never be confirmed after it returns. The user must start again from reloaded
                // data.
                Lifecycle.Event.ON_STOP -> {
                    review.value = null
                    releaseReview.value = null
                    editBaseline.value = null
                }
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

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
                                            captureNativeOpportunityCommand("move", workspaceId, actorId, record, null, target),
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
        // generations to canConfirmNativeOpportunityCommand. submitReview also receives all three
        // dialog holders.
        AlertDialog(
            onDismissRequest = { review.value = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        submitReview(
                            state,
                            scope,
                            api,
                            onSessionExpired,
                            workspaceId,
                            current,
                            command,
                            recovering,
                            review,
                            releaseReview,
                            editBaseline,
                        )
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
