/*
 * Renders a Compose screen that either lists saved call records or shows one call, driven by a
 * shared NativeCallState and a ForwardslashApi. Loads start from lifecycle ON_START, from changes
 * to the search, direction, filter, generation and busy keys, from a queued-load effect, and from
 * the Refresh and Load more buttons. All of these go through the same load call with the same
 * local state holders. Local state holds the review dialog, the release dialog, the create editor
 * and the edit editor, and all four are cleared on ON_STOP and whenever the access generation
 * changes. Editor output goes through capture into a review, then through a confirm dialog into
 * nativeCallsScreenWrite; an unresolved pending request can instead be recovered, or have its local hold
 * released after checking fresh evidence.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeCallDetail
import ch.forwardslash.android.data.NativeCallEvidence
import ch.forwardslash.android.data.NativeCallReview
import ch.forwardslash.android.data.currentNativeCallReview
import ch.forwardslash.android.data.isNativeCallEvidence
import kotlinx.coroutines.launch
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner
import ch.forwardslash.android.data.NativeCallCommand
import ch.forwardslash.android.data.captureNativeCallCommand
import ch.forwardslash.android.data.isNativeCallReference
import ch.forwardslash.android.data.nativeCallRequest
import ch.forwardslash.android.data.parseNativeCallReceipt
import ch.forwardslash.android.data.retainNativeCallCommand
import ch.forwardslash.android.data.sameNativeCallBaseline
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * id selects the mode: null shows the searchable list, and any other value shows that call from
 * state.details. The Back button is drawn only when onBack is supplied, and the three open
 * callbacks default to doing nothing.
 */
@Composable
fun NativeCallsScreen(
    api: ForwardslashApi,
    workspaceId: String,
    state: NativeCallState,
    onSessionExpired: () -> Unit,
    modifier: Modifier = Modifier,
    id: String? = null,
    onBack: (() -> Unit)? = null,
    onOpenCall: (String) -> Unit = { _ -> },
    onOpenContact: (String) -> Unit = {},
    onOpenCompany: (String) -> Unit = {},
) {
    // The scope is passed into load and to nativeCallsScreenWrite from the confirm dialog, so that
    // work is bound to this composable's time in composition.
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    // Each holder is kept both as a MutableState object and as a delegated var. The objects are
    // passed into load and capture so those calls can change them, while the vars are read and
    // written here.
    val reviewState = remember { mutableStateOf<NativeCallReview?>(null) }
    var review by reviewState
    // Pairs the captured review with the evidence seen when Check status was pressed, so the
    // release dialog can later require that state.evidence still equals that same evidence.
    val releaseReviewState = remember {
        mutableStateOf<Pair<NativeCallReview, NativeCallEvidence>?>(null)
    }
    var releaseReview by releaseReviewState
    val createOpenState = remember { mutableStateOf(false) }
    var createOpen by createOpenState
    val editState = remember { mutableStateOf<NativeCallDetail?>(null) }
    var edit by editState
    // The holder is passed to load as queuedState, and the effect further down runs a load once it
    // is true and the screen is idle.
    val queuedState = remember { mutableStateOf(false) }
    var queued by queuedState
    // Keyed on lifecycleOwner, state and id so the observer is registered again with fresh
    // captures when any of them changes. onDispose removes the old observer, so events are not
    // handled twice.
    DisposableEffect(lifecycleOwner, state, id) {
        nativeCallsScreenLambda26Lambda25(state, lifecycleOwner, reviewState, releaseReviewState, createOpenState, editState,
            scope, queuedState, workspaceId, id, api, onSessionExpired, this)
    }
    // A change to any of these keys reruns the load. For example, typing into Search changes
    // state.query, and a busy flag turning false also starts a load. The block does nothing while
    // the screen is hidden or busy.
    LaunchedEffect(
        api,
        id,
        state.generation,
        state.requiredRead,
        state.busy,
        state.query,
        state.direction,
        state.filterState,
    ) {
        if (state.visible && !state.busy) {
            load(state, scope, queuedState, reviewState, releaseReviewState, id, workspaceId, api, onSessionExpired)
        }
    }
    // Runs a load that was queued while the screen was loading or busy.
    LaunchedEffect(queued, state.loading, state.busy) {
        // queued is cleared before load is called, so this effect, which reruns on the state
        // changes the load causes, does not start a second load for the same request.
        if (queued && state.visible && !state.loading && !state.busy) {
            queued = false
            load(state, scope, queuedState, reviewState, releaseReviewState, id, workspaceId, api, onSessionExpired)
        }
    }
    // A new access generation closes every open review and editor.
    LaunchedEffect(state.accessGeneration) {
        review = null
        releaseReview = null
        createOpen = false
        edit = null
    }
    // Gates New call, Edit and both editors. Every listed condition must hold; for example, a
    // retained draft alone keeps this false until the draft is reviewed or discarded.
    val replaySafe =
        state.visible &&
            state.fresh &&
            state.authorized &&
            !state.loading &&
            !state.busy &&
            !state.blocked &&
            state.draft == null
    Column(
        modifier =
            modifier.verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        onBack?.let { TextButton(onClick = it) { Text("Back") } }
        Text(if (id == null) "Calls" else "Call details", style = MaterialTheme.typography.titleLarge)
        Text("Manual records and saved notes. This screen does not place calls or load recordings/transcripts.")
        if (state.loading || state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        state.error?.let { FsBanner(it, true) }
        state.notice?.let { FsBanner(it) }
        // Unlike Load more, Refresh stays enabled while blocked or not fresh, as long as the
        // screen is visible and idle.
        TextButton(
            onClick = { load(state, scope, queuedState, reviewState, releaseReviewState, id, workspaceId, api, onSessionExpired) },
            enabled = state.visible && !state.loading && !state.busy,
        ) { Text("Refresh") }
        // Shown whenever a request is pending. Recover builds a review stamped with the current
        // generation and access generation, which currentNativeCallReview compares again before
        // anything is sent.
        state.pending?.let { command ->
            FsCard {
                Text("Original ${command.action} request is unresolved", style = MaterialTheme.typography.titleSmall)
                Text(command.original?.id ?: "Manual call log")
                Text("Recovery sends the captured body and original supported key. A new draft cannot replace this request.")
                TextButton(
                    onClick = { review = NativeCallReview(command, state.generation, state.accessGeneration) },
                    enabled = state.visible && !state.loading && !state.busy,
                ) { Text("Recover") }
                // Check status needs evidence, a fresh state and isNativeCallEvidence accepting
                // that evidence for this command. The click stores the command together with that
                // exact evidence for the release dialog.
                val evidence = state.evidence
                TextButton(
                    onClick = {
                        evidence?.let {
                            releaseReview =
                                NativeCallReview(command, state.generation, state.accessGeneration) to it
                        }
                    },
                    enabled = state.visible && state.fresh && !state.loading && !state.busy && isNativeCallEvidence(command, evidence),
                ) { Text("Check status") }
            }
        }
        // requiredRead is also a key of the load effect, so setting or clearing it triggers a
        // load.
        if (state.requiredRead != null) {
            Text("A separately begun read of the original affected call or logging scope is required before another change.")
        }
        // A retained draft is offered only while nothing is pending, so a pending request always
        // takes precedence. Discard clears state.draft directly, which can turn replaySafe back
        // on.
        state.draft?.takeIf { state.pending == null }?.let { command ->
            FsCard {
                Text("Original ${command.action} draft retained")
                TextButton(
                    onClick = { review = NativeCallReview(command, state.generation, state.accessGeneration) },
                    enabled = state.visible && state.fresh && !state.loading && !state.busy && !state.blocked,
                ) { Text("Review") }
                TextButton(
                    onClick = { state.draft = null },
                    enabled = state.visible && !state.loading && !state.busy && !state.blocked,
                ) { Text("Discard") }
            }
        }
        if (id == null) {
            // Input is cut to 500 characters before it reaches state.query. Since query is a load
            // key, each edit triggers a load while the screen is idle.
            OutlinedTextField(
                value = state.query,
                onValueChange = { state.query = it.take(500) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.busy,
                label = { Text("Search") },
            )
            Row(Modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // The empty string means no direction filter. The chosen value is written to
                // state.direction, and its label gets a check mark.
                listOf("" to "All directions", "in" to "Inbound", "out" to "Outbound").forEach { (value, label) ->
                    TextButton(onClick = { state.direction = value }, enabled = !state.busy) {
                        Text(if (state.direction == value) "✓ $label" else label)
                    }
                }
            }
            // Same pattern as direction: the value goes into state.filterState, which is also a
            // load key, so choosing one reloads the list.
            Row(Modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                listOf(
                    "" to "All saved calls",
                    "completed" to "Completed today",
                    "current" to "Current",
                ).forEach { (value, label) ->
                    TextButton(onClick = { state.filterState = value }, enabled = !state.busy) {
                        Text(if (state.filterState == value) "✓ $label" else label)
                    }
                }
            }
            Text("Completed today uses the server's Australia/Sydney day. Current and completed scopes exclude simulated calls.", style = MaterialTheme.typography.bodySmall)
            TextButton(
                onClick = { createOpen = true },
                enabled = replaySafe,
            ) { Text("New call") }
            // The empty message is hidden while loading or when an error is shown, so an empty
            // list after a failed load does not read as a real empty result.
            if (state.rows.isEmpty() && !state.loading && state.error == null) {
                Text("No calls were returned for these filters.")
            }
            state.rows.forEach { row ->
                FsCard {
                    // Uses the first non-null of contact name, company name, to number and from
                    // number, and falls back to the row id.
                    Text(row.contact?.name ?: row.company?.name ?: row.toNumber ?: row.fromNumber ?: row.id)
                    // Nulls are dropped before joining. For example, direction "in", status null,
                    // outcome "answered" and no start time give "in · answered".
                    Text(listOfNotNull(row.direction, row.status, row.outcome, row.startedAt).joinToString(" · "))
                    TextButton(
                        onClick = { onOpenCall(row.id) },
                        enabled = state.visible && state.authorized,
                    ) { Text("Open") }
                }
            }
            // Shown only when the last page returned a cursor. This is the only load call here
            // that passes the extra true argument.
            state.nextCursor?.let {
                TextButton(
                    onClick = { load(state, scope, queuedState, reviewState, releaseReviewState, id, workspaceId, api, onSessionExpired, true) },
                    enabled = state.visible && !state.loading && !state.busy && !state.blocked,
                ) { Text("Load more") }
            }
        } else {
            // When state.details has no entry for id yet, detail mode shows nothing below the
            // header.
            state.details[id]?.let { detail ->
                FsCard {
                    Text("Call ${detail.id} · version ${detail.version}", style = MaterialTheme.typography.titleSmall)
                    // The fields, the linked records and Edit, which opens the edit editor until it
                    // is closed, captured or cleared by a stop or an access change.
                    NativeCallDetailContent(detail, replaySafe, state, onOpenContact, onOpenCompany, editState)
                }
            }
        }
    }
    // The generations are read at the latest composition. A draft update that arrives after either
    // value has changed is dropped, so it is never written into state that belongs to a newer load
    // or access scope.
    if (createOpen) {
        val generation = state.generation
        val accessGeneration = state.accessGeneration
        NativeCallCreateEditor(
            state.createDraft,
            replaySafe,
            { draft ->
                if (state.generation == generation && state.accessGeneration == accessGeneration) {
                    state.createDraft = draft
                }
            },
            { createOpen = false },
            { nativeCallsScreenCapture(state, "create", reviewState, createOpenState, editState, workspaceId, null, it) },
        )
    }
    edit?.let { detail ->
        NativeCallEditEditor(
            detail,
            replaySafe,
            { edit = null },
            { nativeCallsScreenCapture(state, "edit", reviewState, createOpenState, editState, workspaceId, detail, it) },
        )
    }
    // recovery is true only when the captured command is the current pending one. In that case the
    // button reads Recover and the dialog text says the original request is replayed unchanged.
    review?.let { captured ->
        val command = captured.command
        val recovery = state.pending == command
        AlertDialog(
            onDismissRequest = { review = null },
            confirmButton = {
                val authority =
                    currentNativeCallReview(
                        captured,
                        review,
                        state.visible,
                        state.generation,
                        state.accessGeneration,
                    ) && !state.loading && !state.busy
                TextButton(
                    onClick = {
                        if (authority) {
                            // Clearing review removes this dialog before send is launched, so the
                            // same review cannot be sent twice from it.
                            review = null
                            releaseReview = null
                            // A recovery leaves any open create or edit editor in place, while a
                            // new change closes both.
                            if (!recovery) {
                                createOpen = false
                                edit = null
                            }
                            nativeCallsScreenWrite(state, scope, reviewState, releaseReviewState, createOpenState, editState, api, onSessionExpired, workspaceId, command, recovery)
                        }
                    },
                    enabled = authority,
                ) { Text(if (recovery) "Recover" else "Confirm") }
            },
            dismissButton = {
                TextButton(onClick = { review = null }) { Text("Cancel") }
            },
            title = { Text(if (recovery) "Recover original call request?" else "Confirm call change?") },
            text = {
                Column(
                    Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Commands without an original record are labelled "Manual call log";
                    // otherwise the original call id and version are shown.
                    Text(command.original?.let { "Call ${it.id} · version ${it.version}" } ?: "Manual call log")
                    Text(command.payload, style = MaterialTheme.typography.bodySmall)
                    Text(
                        if (recovery) {
                            "Only the original membership is rechecked. The captured body, key and original version are replayed unchanged; a refusal does not prove the earlier request failed."
                        } else {
                            "The original membership and linked record or call version are checked before the first write. A manual log does not place or record a call."
                        },
                    )
                }
            },
        )
    }
    // Copied into a local val so the null check and the destructuring below act on one stable
    // value.
    val releaseEvidence = releaseReview
    if (releaseEvidence != null) {
        val (captured, evidence) = releaseEvidence
        AlertDialog(
            onDismissRequest = { releaseReview = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        val current = releaseReview
                        if (currentNativeCallReview(captured, current?.first, state.visible, state.generation, state.accessGeneration) &&
                            state.fresh && state.evidence == evidence && !state.loading && !state.busy
                        ) {
                            state.release(captured.command, evidence)
                        }
                        releaseReview = null
                    },
                    enabled = currentNativeCallReview(
                        captured,
                        releaseReview?.first,
                        state.visible,
                        state.generation,
                        state.accessGeneration,
                    ) &&
                        state.fresh && state.evidence == evidence && state.pending == captured.command &&
                        !state.loading && !state.busy,
                ) { Text("Release hold") }
            },
            dismissButton = { TextButton(onClick = { releaseReview = null }) { Text("Cancel") } },
            title = { Text("Release local hold?") },
            text = {
                Column(
                    Modifier.heightIn(max = 450.dp).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text("Original ${captured.command.action}: ${captured.command.original?.id ?: "Manual call log"}")
                    Text(captured.command.payload, style = MaterialTheme.typography.bodySmall)
                    // A fresh detail read is shown field by field, with "Unspecified" in place of
                    // a null outcome, note or status.
                    evidence.detail?.let {
                        Text("Fresh call ${it.id} · version ${it.version}\nOutcome: ${it.outcome ?: "Unspecified"}\nNote: ${it.note ?: "Unspecified"}\nStatus: ${it.status ?: "Unspecified"}")
                    }
                    // A 404 status in the evidence gets its own message, which says the absence
                    // does not acknowledge the change.
                    if (evidence.status == 404) {
                        Text("The original call is absent or unavailable in this fresh scoped read. Absence does not acknowledge a change.")
                    }
                    // When the evidence carries a page, each row shows its id, start time, number
                    // and outcome, with a default text for each missing value.
                    evidence.page?.let { page ->
                        Text("Fresh logging scope: original user ${captured.command.actorId}, with the original company filter when supplied. The contact and other draft fields are not server filters.")
                        page.rows.forEach { row ->
                            Text(
                                "${row.id} · ${row.startedAt ?: "Unspecified time"} · " +
                                    "${row.toNumber ?: row.fromNumber ?: "Unspecified number"} · " +
                                    (row.outcome ?: "Unspecified outcome")
                            )
                        }
                        if (page.rows.isEmpty()) {
                            Text("No records were returned in this scoped page.")
                        }
                        // A non-null nextCursor means the scoped read had more rows than are
                        // listed here.
                        Text(
                            if (page.nextCursor != null) "Only the first 200 records are shown; more exist."
                            else "This is the current scoped result, not proof that the original log applied or failed."
                        )
                    }
                    Text("This only releases the local hold. It does not cancel, replay or acknowledge the request, which may still finish. A separately begun original-source read is required before another change.")
                }
            },
        )
    }
}

/*
 * Runs a screen that writes manual native call logs and call edits. A lifecycle-bound effect
 * tracks when the screen is visible and reloads it on start. A capture step turns a payload into a
 * draft command for review, and a write step confirms the membership and baselines on the IO
 * dispatcher before it submits. All of these share one NativeCallState. Its generation and
 * accessGeneration counters are saved before each background call and checked again afterwards
 * through nativeCallsScreenCurrent. Calls are expected in order: capture first, then write with
 * recovering false, and later write with recovering true only to resend the pending command.
 */
// Confirms the membership and, for a first attempt, the original call or linked records before
// capturing and submitting the command. A recovering attempt resubmits the held command as is.
private fun nativeCallsScreenWrite(
    state: NativeCallState,
    scope: CoroutineScope,
    review: MutableState<NativeCallReview?>,
    evidence: MutableState<Pair<NativeCallReview, NativeCallEvidence>?>,
    confirm: MutableState<Boolean>,
    detail: MutableState<NativeCallDetail?>,
    api: ForwardslashApi,
    onSessionExpired: () -> Unit,
    workspaceId: String,
    command: NativeCallCommand,
    recovering: Boolean
) {
    // Because busy is set before the launch, a second tap during a write or load does nothing.
    if (!state.visible || state.busy || state.loading) return
    if (recovering) {
        // A recovery may only resend the exact command already held as pending.
        if (state.pending != command) return
    } else if (!state.fresh || state.blocked || state.draft != command) {
        // A first attempt needs a fresh, unblocked screen, and the command must be the draft that
        // was reviewed.
        return
    }
    // These snapshots are what nativeCallsScreenCurrent compares against. A hide, a re-show or an
    // access change after this point makes every later result be dropped.
    val generation = state.generation
    val access = state.accessGeneration
    state.busy = true
    // Clearing fresh means a first attempt can run only once; after that, the command can only be
    // recovered.
    state.fresh = false
    state.error = null
    // The review, evidence, confirm and detail holders are emptied so no stale review stays on
    // screen during the write.
    review.value = null
    evidence.value = null
    confirm.value = false
    detail.value = null
    scope.launch {
        try {
            val member = withContext(Dispatchers.IO) {
                fetchCurrentUser(api)
            }
            // After each IO call, a stale coroutine returns without changing state, and the
            // finally block still clears busy.
            if (!current(state, generation, access)) return@launch
            val actorId = member(onSessionExpired, state, workspaceId, member, command.actorId)
            // The confirmed actor must equal the one captured in the command, or nothing is sent.
            if (actorId != command.actorId) {
                state.error = member.message ?: "The original membership could not be confirmed. This attempt was not sent."
                return@launch
            }
            // Baseline checks and capture run only on a first attempt; a recovering attempt skips
            // straight to resubmission.
            if (!recovering) {
                command.original?.let { fixed ->
                    val response = withContext(Dispatchers.IO) {
                        fetchNativeCall(api, command)
                    }
                    if (!current(state, generation, access)) return@launch
                    source(onSessionExpired, state, response)
                    val read = state.detailRead(response, fixed.id)
                    // When editing, the original call is re-read by its id. The attempt aborts if
                    // that read fails or no longer matches the fixed baseline.
                    if (read == null || !sameNativeCallBaseline(fixed, read)) {
                        state.error = response.message ?: "The original call changed or could not be confirmed. This attempt was not sent."
                        return@launch
                    }
                } ?: run {
                    val payload = nativeCallRequest(command).payload!!
                    // For a new call, each companyId or contactId in the payload is checked
                    // against its collection, companies first. The first failure stops the
                    // attempt.
                    listOf("company" to "Companies", "contact" to "Contacts").forEach { (type, collection) ->
                        if (payload.has("${type}Id")) {
                            val reference = withContext(Dispatchers.IO) {
                                moduleRecordResponse(api, collection, payload, type)
                            }
                            if (!current(state, generation, access)) return@launch
                            source(onSessionExpired, state, reference)
                            if (!isNativeCallReference(reference, command, type)) {
                                state.error = reference.message ?: "The original linked $type could not be confirmed. This attempt was not sent."
                                return@launch
                            }
                        }
                    }
                }
                // The command is captured only after every confirmation has passed, so a command
                // that fails a check is never held.
                state.capture(command)
            }
            val response = withContext(Dispatchers.IO) {
                nativeCallResponse(api, command)
            }
            if (!current(state, generation, access)) return@launch
            source(onSessionExpired, state, response)
            val receipt = parseNativeCallReceipt(response, command)
            // Success needs both a parsed receipt and acceptance by state.acknowledge; the notice
            // text then depends on the action.
            if (receipt != null && state.acknowledge(command, receipt)) {
                state.notice =
                    if (command.action == "create") "Manual call log acknowledged. This does not place or record a call."
                    else "Call note and outcome changes acknowledged."
            } else {
                // retainNativeCallCommand uses the status, error code and recovering flag to
                // decide whether the command stays held. If it does not, rejectInitial drops the
                // initial attempt.
                if (!retainNativeCallCommand(response.status, response.errorCode, recovering)) state.rejectInitial(command)
                state.error = response.message ?: "The original request could not be confirmed. Its captured body and key remain held."
            }
        } finally {
            // This runs on every early return@launch and on exceptions as well, so busy never
            // stays stuck.
            state.busy = false
        }
    }
}

internal fun nativeCallsScreenCapture(
    state: NativeCallState,
    kind: String,
    review: MutableState<NativeCallReview?>,
    confirm: MutableState<Boolean>,
    detailState: MutableState<NativeCallDetail?>,
    workspaceId: String,
    detail: NativeCallDetail?,
    payload: JSONObject
) {
    // Only one draft can exist at a time, and only on a visible, idle, fresh screen.
    if (!state.visible || !state.fresh || state.loading || state.busy || state.blocked || state.draft != null) return
    // Nothing is captured while the actor is unknown.
    val actorId = state.actorId ?: return
    val command = captureNativeCallCommand(kind, workspaceId, actorId, detail, payload)
    state.draft = command
    // The review stores the counters from capture time, which ties it to this showing of the
    // screen.
    review.value = NativeCallReview(command, state.generation, state.accessGeneration)
    confirm.value = false
    detailState.value = null
}

private fun nativeCallsScreenLambda26Lambda25(
    state: NativeCallState,
    lifecycleOwner: LifecycleOwner,
    review: MutableState<NativeCallReview?>,
    evidence: MutableState<Pair<NativeCallReview, NativeCallEvidence>?>,
    confirm: MutableState<Boolean>,
    detail: MutableState<NativeCallDetail?>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    workspaceId: String,
    kind: String?,
    api: ForwardslashApi,
    onSessionExpired: () -> Unit,
    disposableEffectScope: DisposableEffectScope
): DisposableEffectResult {
    // Bumping generation on entry makes work started by an earlier showing stale. Fresh stays
    // false here, so capture and first writes stay blocked until something marks the screen fresh
    // again.
    state.generation++
    state.visible = true
    state.fresh = false
    val lifecycle = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_START -> {
                state.visible = true
                // Every ON_START reloads the data, including a return from the background.
                load(state, scope, loading, review, evidence, kind, workspaceId, api, onSessionExpired)
            }
            // Stop and destroy are both handled as hiding the screen.
            Lifecycle.Event.ON_STOP, Lifecycle.Event.ON_DESTROY -> nativeCallsScreenLambda26Lambda25Hide(state, review, evidence, confirm, detail)
            else -> Unit
        }
    }
    lifecycleOwner.lifecycle.addObserver(lifecycle)
    // Disposal also hides the screen, so leaving composition invalidates in-flight work just as a
    // stop does.
    return disposableEffectScope.onDispose {
        lifecycleOwner.lifecycle.removeObserver(lifecycle)
        nativeCallsScreenLambda26Lambda25Hide(state, review, evidence, confirm, detail)
    }
}

private fun nativeCallsScreenLambda26Lambda25Hide(
    state: NativeCallState,
    review: MutableState<NativeCallReview?>,
    evidence: MutableState<Pair<NativeCallReview, NativeCallEvidence>?>,
    confirm: MutableState<Boolean>,
    detail: MutableState<NativeCallDetail?>
) {
    // Incrementing generation here makes the snapshot in every running write coroutine stale.
    state.generation++
    state.visible = false
    state.fresh = false
    review.value = null
    evidence.value = null
    confirm.value = false
    detail.value = null
}
