/*
 * One native meeting: its notes card (edit the saved notes, generate an unsaved summary proposal
 * and save it), its saved action items (turn the checked ones into tasks) and NativeMeetingControls
 * (update the meeting, record its outcome, cancel it). Meeting and notes are read together as one
 * snapshot into the shared NativeMeetingNotesState; every notes change is captured as a command,
 * confirmed in a review dialog and sent once after the membership and the unchanged snapshot are
 * read again, then followed by a required read.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeMeetingCommand
import ch.forwardslash.android.data.NativeMeetingEditDraft
import ch.forwardslash.android.data.NativeMeetingEvidence
import ch.forwardslash.android.data.NativeMeetingNotesCommand
import ch.forwardslash.android.data.NativeMeetingNotesEvidence
import ch.forwardslash.android.data.NativeMeetingNotesReceipt
import ch.forwardslash.android.data.NativeMeetingNotesReview
import ch.forwardslash.android.data.NativeMeetingNotesSnapshot
import ch.forwardslash.android.data.NativeMeetingOutcomeDraft
import ch.forwardslash.android.data.NativeMeetingReceipt
import ch.forwardslash.android.data.NativeMeetingReview
import ch.forwardslash.android.data.NativeMeetingTaskEvidence
import ch.forwardslash.android.data.NativeNotesMeeting
import ch.forwardslash.android.data.captureNativeMeeting
import ch.forwardslash.android.data.captureNativeMeetingNotes
import ch.forwardslash.android.data.currentNativeMeetingNotesResponse
import ch.forwardslash.android.data.currentNativeMeetingNotesReview
import ch.forwardslash.android.data.isNativeMeetingNotesEvidence
import ch.forwardslash.android.data.nativeMeetingNotesEditBody
import ch.forwardslash.android.data.nativeMeetingNotesSnapshot
import ch.forwardslash.android.data.nativeMeetingProposalBody
import ch.forwardslash.android.data.parseNativeMeetingFollowUp
import ch.forwardslash.android.data.parseNativeMeetingFollowUpCandidates
import ch.forwardslash.android.data.parseNativeMeetingKnownTask
import ch.forwardslash.android.data.parseNativeMeetingTaskCandidates
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Screen-wide data lives in the shared state. The dialogs, the editor and the queue flag are
 * remembered here without keys, so they live as long as this composable and not as long as the id.
 * Each dialog stores the generation and access generation it was opened under, so it stops
 * counting once either one moves.
 */
@Composable
fun NativeMeetingNotesScreen(
    api: ForwardslashApi,
    workspaceId: String,
    id: String,
    state: NativeMeetingNotesState,
    onSessionExpired: () -> Unit,
    modifier: Modifier = Modifier,
    onBack: (() -> Unit)? = null,
    onOpenCompany: (String) -> Unit = {},
    onOpenContact: (String) -> Unit = {},
) {
    val scope = rememberCoroutineScope()
    val owner = LocalLifecycleOwner.current
    val context = LocalContext.current
    // Set when a reload is asked for during a load. The second LaunchedEffect runs that reload
    // once loading ends.
    val queued = remember { mutableStateOf(false) }
    val review = remember { mutableStateOf<NativeMeetingNotesReview?>(null) }
    // Pairs the review token with the evidence seen when Check status was pressed. The release
    // dialog acts only while the state still holds that same evidence.
    val releaseReview = remember { mutableStateOf<Pair<NativeMeetingNotesReview, NativeMeetingNotesEvidence>?>(null) }
    // Bumped to discard the edit dialog's remembered state. It also makes the active check of an
    // editor opened under the old value fail.
    val editorRevision = remember { mutableStateOf(0L) }
    val editorOpen = remember { mutableStateOf(false) }
    // Indices of the checked action items. They are handed to the action-items content for turning
    // into tasks.
    val selected = remember { mutableStateOf(emptySet<Int>()) }
    fun reload() = loadMeetingNotes(state, scope, queued, review, releaseReview, api, onSessionExpired, workspaceId, id)
    DisposableEffect(owner, state, id) {
        // Bumping the generation makes the current check fail for every response begun before this
        // screen entered. fresh stays false until a load completes.
        state.generation++
        state.visible = true
        state.fresh = false
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // Adding an observer to a lifecycle that has already started delivers ON_START at
                // once. So the observer itself triggers the first reload as well as every reload
                // after a return from the background.
                Lifecycle.Event.ON_START -> { state.visible = true; reload() }
                // On stop, the generation is bumped and every dialog and the editor close, so any
                // result that arrives in the background is dropped.
                Lifecycle.Event.ON_STOP -> hideNativeMeetingNotesScreen(state, review, releaseReview, editorRevision, editorOpen)
                else -> Unit
            }
        }
        owner.lifecycle.addObserver(observer)
        // Its result is this effect's dispose handle.
        NativeMeetingNotesDisposable(owner, observer, state, review, releaseReview, editorRevision, editorOpen)
    }
    // This effect restarts whenever one of its keys changes and then reloads if the screen is
    // visible and idle. For example, busy going from true to false after a write forces a fresh
    // read, and so does a newly set required read.
    LaunchedEffect(api, id, state.generation, state.requiredRead, state.meetingRequiredRead, state.busy, queued.value) {
        if (state.visible && !state.busy && !state.loading) {
            queued.value = false
            reload()
        }
    }
    // The first effect is not keyed on loading, so a reload queued during a load would be lost
    // without this one. It fires when loading drops back to false while the queue flag is set.
    LaunchedEffect(state.loading, queued.value) {
        if (queued.value && state.visible && !state.busy && !state.loading) {
            queued.value = false
            reload()
        }
    }
    // Every notes action here needs this: a visible screen, a confirmed member, a completed fresh
    // read, no load or send under way, no block and nothing unsent.
    val idle = state.visible && state.authorized && state.fresh && !state.loading && !state.busy && !state.blocked && !state.hasUnsent
    Column(modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        onBack?.let { TextButton(onClick = it) { Text("Back") } }
        Text("Meeting notes", style = MaterialTheme.typography.titleLarge)
        if (state.loading || state.busy) LinearProgressIndicator()
        state.error?.let { FsBanner(it, true) }
        state.notice?.let { FsBanner(it) }
        if (state.requiredRead != null) FsBanner("A separately begun read of the original meeting notes is required before another change.")
        // Only one unresolved request is shown. Reviewing it opens the review dialog with the
        // pending command itself, which makes that dialog a recovery.
        state.pending?.let { pending ->
            FsCard {
                Text("Original notes ${pending.action} request is unresolved", style = MaterialTheme.typography.titleSmall)
                TextButton(
                    onClick = { review.value = NativeMeetingNotesReview(pending, state.generation, state.accessGeneration) },
                    enabled = state.visible && !state.loading && !state.busy,
                ) { ReviewOriginalLabel(pending) }
                // Check status is offered only when the stored evidence belongs to this pending
                // command.
                state.evidence?.takeIf { isNativeMeetingNotesEvidence(pending, it) }?.let { evidence ->
                    TextButton(
                        onClick = { releaseReview.value = NativeMeetingNotesReview(pending, state.generation, state.accessGeneration) to evidence },
                        enabled = state.visible && state.fresh && !state.loading && !state.busy,
                    ) { Text("Check status") }
                }
            }
        }
        // A captured draft is offered only while no request is pending. Discard only drops the
        // local draft.
        state.draft?.takeIf { state.pending == null }?.let { draft ->
            TextButton(
                onClick = { review.value = NativeMeetingNotesReview(draft, state.generation, state.accessGeneration) },
                enabled = state.visible && state.fresh && !state.blocked && !state.loading && !state.busy,
            ) { Text("Review original notes ${draft.action}") }
            TextButton(onClick = { state.draft = null }, enabled = !state.blocked && !state.loading && !state.busy) { Text("Discard") }
        }
        // Snapshots, proposals, known tasks and edit drafts are all kept per meeting id in the
        // shared state.
        val snapshot = state.snapshots[id]
        val meeting = snapshot?.meeting
        val notes = snapshot?.notes
        if (meeting != null && notes != null) {
            FsCard {
                MeetingNotesCard(meeting, notes, state, id, idle, onOpenCompany, onOpenContact, editorRevision, editorOpen, review)
            }
            state.proposals[id]?.let { (_, proposal) ->
                FsCard {
                    Text("Unsaved summary proposal", style = MaterialTheme.typography.titleSmall)
                    Text(proposal.summary)
                    proposal.decisions.forEach { Text("Decision: $it") }
                    proposal.actions.forEach { Text("Action: ${it.title}") }
                    // Building the body may throw. The message then lands in the screen error and
                    // nothing is captured.
                    TextButton(
                        onClick = {
                            runCatching { nativeMeetingProposalBody(proposal) }
                                .onSuccess { capture(state, id, review, editorRevision, editorOpen, "save", it) }
                                .onFailure { state.error = it.message }
                        },
                        enabled = idle,
                    ) { Text("Review saving this proposal") }
                }
            }
            if (notes.actions.isNotEmpty()) FsCard {
                // The content builder returns a function, which is invoked here with the card's
                // scope as its receiver.
                NativeMeetingNotesScreenContent(notes, idle, state, id, snapshot, selected, review, editorRevision, editorOpen)(this)
            }
            // Falls back to the task id when the task has no text.
            state.knownTasks[id]?.forEach { task -> Text("Task ${task.text ?: task.id} · from this meeting") }
        }
        // Each closure binds this screen's state and session handling, so the meeting controls use
        // the same staleness, membership, source and snapshot checks as the notes flow.
        NativeMeetingControls(
            api, workspaceId, id, state,
            current = { stamp, access -> currentNativeMeetingNotesResponse(state.visible, state.generation, stamp, state.accessGeneration, access) },
            member = { response, actor -> member(onSessionExpired, state, workspaceId, response, actor) },
            source = { response, meetingId -> source(onSessionExpired, state, response, meetingId) },
            readSnapshot = { meetingId, actor, stamp, access -> snapshot(state, workspaceId, api, onSessionExpired, meetingId, actor, stamp, access) },
            reload = ::reload,
        )
    }
    // The editor shows only while it is open and an edit draft exists for this meeting.
    if (editorOpen.value) {
        val draft = state.editDrafts[id]
        if (draft != null) {
            // Every remembered value below is keyed on this revision number. Bumping
            // editorRevision therefore resets the dialog's working copy, its own revision and its
            // error.
            val instance = editorRevision.value
            // The working copy is seeded from the stored draft only once per instance. Later edits
            // reach the shared state through the callback passed to the editor content.
            val draftState = remember(instance) { mutableStateOf(draft) }
            val revision = remember(instance) { mutableStateOf(0L) }
            val error = remember(instance) { mutableStateOf<String?>(null) }
            // Recomputed on each composition. If the draft cannot be turned into a body, Save
            // stays disabled.
            val body = runCatching { nativeMeetingNotesEditBody(draftState.value) }
            // Checked when clicked as well as when composed, so a hide, a reopen or a load started
            // afterwards stops this instance from acting.
            val active = { editorOpen.value && editorRevision.value == instance && idle }
            // Dismissing leaves the stored edit draft in place, so reopening the editor resumes
            // the unsaved edits.
            AlertDialog(
                onDismissRequest = { editorOpen.value = false },
                confirmButton = {
                    TextButton(onClick = { capture(state, id, review, editorRevision, editorOpen, "save", body.getOrNull()) },
                        enabled = body.isSuccess && active()) { Text("Review notes save") }
                },
                dismissButton = { TextButton(onClick = { editorOpen.value = false }) { Text("Close") } },
                title = { Text("Edit meeting notes") },
                text = {
                    NativeMeetingNotesEditorContent(context, active, body.getOrNull(), draftState, revision,
                        { state.editDrafts = state.editDrafts + (id to it) }, error)()
                },
            )
        }
    }
    review.value?.let { captured ->
        val command = captured.command
        // Compared by equality. When the reviewed command is the pending one, the button resends
        // it as a recovery instead of sending a new draft.
        val recovering = state.pending == command
        // The dialog counts only while it is still the open review and both generations match the
        // ones stored when it was opened.
        val valid = currentNativeMeetingNotesReview(captured, review.value, state.visible, state.generation, state.accessGeneration) &&
            !state.loading && !state.busy
        AlertDialog(
            onDismissRequest = { review.value = null },
            confirmButton = {
                TextButton(onClick = { writeNotes(state, scope, review, releaseReview, api, onSessionExpired, workspaceId, command, recovering) },
                    enabled = valid) { Text(if (recovering) "Recover" else "Send") }
            },
            dismissButton = { TextButton(onClick = { review.value = null }) { Text("Keep reviewing") } },
            title = { Text("Review meeting notes ${command.action}") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // An unloaded meeting falls back to its id.
                    Text(command.source.meeting?.title ?: "Meeting ${command.source.meetingId}")
                    // A null payload means the command has no body; the text tells the user the
                    // saved agenda and notes are summarised.
                    Text(command.payload ?: "No body: the saved agenda and notes are summarised.", style = MaterialTheme.typography.bodySmall)
                    Text("The membership and the saved notes are read again before sending.")
                }
            },
        )
    }
    // The release happens only if the state still holds the evidence shown in the dialog. The
    // dialog closes either way.
    releaseReview.value?.let { (token, evidence) ->
        AlertDialog(
            onDismissRequest = { releaseReview.value = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (state.evidence == evidence) state.release(token.command, evidence)
                        releaseReview.value = null
                    },
                    enabled = state.fresh && state.evidence == evidence && state.pending == token.command && !state.loading && !state.busy,
                ) { Text("Release hold") }
            },
            dismissButton = { TextButton(onClick = { releaseReview.value = null }) { Text("Cancel") } },
            title = { Text("Release local hold?") },
            text = { Text("This only releases the local hold. It does not cancel or resend the request, which may still finish.") },
        )
    }
}

/** The meeting's saved fields, and the buttons that open its update and outcome editors or review its cancellation. */
@Composable
internal fun MeetingSnapshotCard(
    big: NativeNotesMeeting,
    state: NativeMeetingNotesState,
    id: String,
    snapshot: NativeMeetingNotesSnapshot,
    workspaceId: String,
    editorRevision: MutableState<Long>,
    editor: MutableState<String?>,
    review: MutableState<NativeMeetingReview?>,
) {
    // The same idle rule as on the screen, read straight from the shared state.
    val idle = state.visible && state.authorized && state.fresh && !state.loading && !state.busy && !state.blocked && !state.hasUnsent
    Text("Meeting: ${big.title ?: "Untitled"}", style = MaterialTheme.typography.titleSmall)
    Text("Status ${big.status ?: "None"} · outcome ${big.outcome ?: "None"}")
    big.legacyNotes?.let { Text("Result notes: $it") }
    // Opening an editor creates its draft from the snapshot only when none exists, so reopening
    // keeps earlier edits. The revision bump resets the editor's remembered state.
    fun open(kind: String) {
        if (kind == "update" && state.meetingEdits[id] == null) state.meetingEdits = state.meetingEdits + (id to NativeMeetingEditDraft(snapshot))
        if (kind == "outcome" && state.meetingOutcomes[id] == null) state.meetingOutcomes = state.meetingOutcomes + (id to NativeMeetingOutcomeDraft(snapshot))
        editorRevision.value++
        editor.value = kind
    }
    TextButton(onClick = { open("update") }, enabled = idle) { Text("Update meeting") }
    TextButton(onClick = { open("outcome") }, enabled = idle) { Text("Record outcome") }
    // Cancelling is only offered when the snapshot belongs to the workspace on screen.
    TextButton(
        onClick = {
            runCatching { captureNativeMeeting("cancel", snapshot) }
                .onSuccess {
                    // The cancel command becomes the meeting draft, and its review records the
                    // generations current at capture time.
                    state.meetingDraft = it
                    review.value = NativeMeetingReview(it, state.generation, state.accessGeneration)
                }
                .onFailure { state.error = it.message }
        },
        enabled = idle && workspaceId == snapshot.workspaceId,
    ) { Text("Cancel meeting") }
}

/** Turns a notes change into the one draft under review; nothing is sent here. */
internal fun capture(
    state: NativeMeetingNotesState,
    sessionId: String,
    review: MutableState<NativeMeetingNotesReview?>,
    editorRevision: MutableState<Long>,
    editorOpen: MutableState<Boolean>,
    capability: String,
    body: JSONObject? = null,
    selectedTasks: List<Int> = emptyList(),
) {
    // The same conditions as idle, plus a loaded snapshot for this meeting. Without them a capture
    // is silently ignored.
    val source = state.snapshots[sessionId]
    if (!state.visible || !state.authorized || !state.fresh || state.loading || state.busy || state.blocked || state.hasUnsent || source == null) return
    runCatching { captureNativeMeetingNotes(capability, source, body, selectedTasks) }
        .onSuccess {
            // A new capture replaces any earlier draft. The revision bump and the closing of the
            // editor end the open edit instance.
            state.draft = it
            review.value = NativeMeetingNotesReview(it, state.generation, state.accessGeneration)
            editorRevision.value++
            editorOpen.value = false
        }
        .onFailure { state.error = it.message ?: "Review the meeting notes." }
}

/** Hides the screen: later results are dropped and the open dialogs and editor close. */
internal fun hideNativeMeetingNotesScreen(
    state: NativeMeetingNotesState,
    review: MutableState<NativeMeetingNotesReview?>,
    releaseReview: MutableState<Pair<NativeMeetingNotesReview, NativeMeetingNotesEvidence>?>,
    editorRevision: MutableState<Long>,
    editorOpen: MutableState<Boolean>,
) {
    // Responses begun before this point fail the current check, because their stamp no longer
    // matches the generation.
    state.generation++
    state.visible = false
    state.fresh = false
    review.value = null
    releaseReview.value = null
    editorRevision.value++
    editorOpen.value = false
}

/**
 * Passes the screen's visibility and both current generations along with the stamps taken when a
 * request began.
 */
internal fun current(state: NativeMeetingNotesState, stamp: Long, access: Long) =
    currentNativeMeetingNotesResponse(state.visible, state.generation, stamp, state.accessGeneration, access)

/**
 * A 401 triggers session expiry, yet the response is still handed to the membership check. The
 * return value is the confirmed actor, or null.
 */
internal fun member(onSessionExpired: () -> Unit, state: NativeMeetingNotesState, workspaceId: String, response: ApiResponse, actor: String? = null): String? {
    if (response.status == 401) onSessionExpired()
    return state.membership(response, workspaceId, actor)
}

/**
 * A 401 triggers session expiry, and the response is still handed to the state as the meeting's
 * source.
 */
internal fun source(onSessionExpired: () -> Unit, state: NativeMeetingNotesState, response: ApiResponse, meetingId: String) {
    if (response.status == 401) onSessionExpired()
    state.source(response, meetingId)
}

/** Reads the meeting and its notes as one snapshot and keeps it; null when stale or unreadable. */
internal suspend fun snapshot(
    state: NativeMeetingNotesState,
    workspaceId: String,
    api: ForwardslashApi,
    onSessionExpired: () -> Unit,
    meetingId: String,
    actorId: String,
    stamp: Long,
    access: Long,
): NativeMeetingNotesSnapshot? {
    // The two reads run one after the other. Both finish before the staleness check, so a stale
    // pair changes nothing in the state.
    val meeting = withContext(Dispatchers.IO) { api.getNativeNotesMeeting(meetingId) }
    val notes = withContext(Dispatchers.IO) { api.getNativeMeetingNotes(meetingId) }
    if (!current(state, stamp, access)) return null
    // Each response is recorded separately, so a 401 on either one expires the session.
    source(onSessionExpired, state, meeting, meetingId)
    source(onSessionExpired, state, notes, meetingId)
    // The error prefers the meeting response's message over the notes response's message.
    val read = nativeMeetingNotesSnapshot(meeting, notes, workspaceId, actorId, meetingId) ?: run {
        state.error = meeting.message ?: notes.message ?: "This meeting and its notes could not be read."
        return null
    }
    state.applySnapshot(read)
    return read
}

/** What a notes request's outcome is checked against: the snapshot and, for tasks, the tasks. */
private suspend fun notesEvidence(
    state: NativeMeetingNotesState, api: ForwardslashApi, command: NativeMeetingNotesCommand, receipt: NativeMeetingNotesReceipt?,
    read: NativeMeetingNotesSnapshot, stamp: Long, access: Long,
): NativeMeetingNotesEvidence? {
    // Only a "tasks" command gets task evidence. With a receipt, every task id is fetched. Because
    // map is inline, a stale response or an unparseable task returns null from the whole function,
    // so no partial evidence is ever built.
    val tasks = if (command.action != "tasks") null else if (receipt != null) {
        NativeMeetingTaskEvidence(true, receipt.taskIds.map { taskId ->
            val response = withContext(Dispatchers.IO) { fetchNativeMeetingTask(api, taskId) }
            if (!current(state, stamp, access)) return null
            parseNativeMeetingKnownTask(response, taskId, command) ?: return null
        })
    } else {
        // Without a receipt, the candidate tasks are read instead of known task ids.
        val response = withContext(Dispatchers.IO) { fetchNativeMeetingTaskCandidates(api, command) }
        if (!current(state, stamp, access)) return null
        parseNativeMeetingTaskCandidates(response, command) ?: return null
    }
    return NativeMeetingNotesEvidence(command, read, tasks)
}

/** What a meeting request's outcome is checked against: the snapshot and any follow-up task. */
private suspend fun meetingEvidence(
    state: NativeMeetingNotesState, api: ForwardslashApi, command: NativeMeetingCommand, receipt: NativeMeetingReceipt?,
    read: NativeMeetingNotesSnapshot, stamp: Long, access: Long,
): NativeMeetingEvidence? {
    // Only a receipt that names a task leads to reading that follow-up task.
    val task = receipt?.taskId?.let { taskId ->
        val response = withContext(Dispatchers.IO) { fetchNativeMeetingTask(api, taskId) }
        if (!current(state, stamp, access)) return null
        parseNativeMeetingFollowUp(response, taskId, command) ?: return null
    }
    // Candidates are read only when there is no receipt and the payload JSON contains
    // follow_up_task. A payload that is not valid JSON makes the JSONObject constructor throw
    // here.
    val candidates = if (receipt != null || command.payload?.let { JSONObject(it).has("follow_up_task") } != true) null else {
        val response = withContext(Dispatchers.IO) { api.getNativeMeetingFollowUpCandidates(command) }
        if (!current(state, stamp, access)) return null
        parseNativeMeetingFollowUpCandidates(response, command) ?: return null
    }
    // The candidates pair supplies the candidate and a flag. The flag defaults to false when no
    // candidates were read.
    return NativeMeetingEvidence(command, read, task, candidates?.first, candidates?.second ?: false)
}

/**
 * Confirms the membership, reads the snapshot, then the evidence a required read or an
 * unresolved request needs. A call made while loading is queued for afterwards.
 */
internal fun loadMeetingNotes(
    state: NativeMeetingNotesState,
    scope: CoroutineScope,
    queued: MutableState<Boolean>,
    review: MutableState<NativeMeetingNotesReview?>,
    releaseReview: MutableState<Pair<NativeMeetingNotesReview, NativeMeetingNotesEvidence>?>,
    api: ForwardslashApi,
    onSessionExpired: () -> Unit,
    workspaceId: String,
    id: String,
) {
    // A call made while a load runs only sets the queue flag. A call made while the screen is
    // hidden or busy does nothing.
    if (!state.visible || state.busy) return
    if (state.loading) {
        queued.value = true
        return
    }
    // Stamps and needs are captured before launching. Results can then be matched against what was
    // outstanding when the load began.
    val stamp = state.generation
    val access = state.accessGeneration
    val need = state.requiredRead
    val meetingNeed = state.meetingRequiredRead
    val pending = state.pending
    val meetingPending = state.meetingPending
    // Marking the screen stale and closing both dialogs keeps anything from being confirmed
    // against data that is being replaced.
    state.loading = true
    state.fresh = false
    state.error = null
    review.value = null
    releaseReview.value = null
    scope.launch {
        try {
            val profile = withContext(Dispatchers.IO) { nativeMeetingProfile(api) }
            if (!current(state, stamp, access)) return@launch
            // The notes side takes precedence: first a required read's command or the pending
            // notes command, then the meeting side's. Null when nothing is outstanding.
            val expected = (need?.command ?: pending)?.source?.actorId ?: (meetingNeed?.command ?: meetingPending)?.source?.actorId
            val actor = member(onSessionExpired, state, workspaceId, profile, expected) ?: run {
                state.error = profile.message ?: "Workspace membership could not be confirmed."
                return@launch
            }
            val read = snapshot(state, workspaceId, api, onSessionExpired, id, actor, stamp, access) ?: return@launch
            (need?.command ?: pending)?.let { command ->
                val evidence = notesEvidence(state, api, command, need?.receipt, read, stamp, access) ?: run {
                    state.error = "The original notes request's source could not be read."
                    return@launch
                }
                // A required read is completed with its evidence. Otherwise the evidence is stored
                // only if the pending command has not changed since the load began.
                if (need != null) state.completeRead(need, evidence) else if (state.pending == pending) state.evidence = evidence
            }
            (meetingNeed?.command ?: meetingPending)?.let { command ->
                val evidence = meetingEvidence(state, api, command, meetingNeed?.receipt, read, stamp, access) ?: run {
                    state.error = "The original meeting request's source could not be read."
                    return@launch
                }
                if (meetingNeed != null) state.completeMeetingRead(meetingNeed, evidence)
                else if (state.meetingPending == meetingPending) state.meetingEvidence = evidence
            }
            // fresh becomes true only if nothing moved the generation or access during the load.
            if (current(state, stamp, access)) state.fresh = true
        } finally {
            // Runs on every early return as well. The drop in loading is what lets the second
            // LaunchedEffect run a queued reload.
            state.loading = false
        }
    }
}

/** Sends one reviewed notes command; a recovery resends the pending one as captured. */
private fun writeNotes(
    state: NativeMeetingNotesState,
    scope: CoroutineScope,
    review: MutableState<NativeMeetingNotesReview?>,
    releaseReview: MutableState<Pair<NativeMeetingNotesReview, NativeMeetingNotesEvidence>?>,
    api: ForwardslashApi,
    onSessionExpired: () -> Unit,
    workspaceId: String,
    command: NativeMeetingNotesCommand,
    recovering: Boolean,
) {
    if (!state.visible || state.busy || state.loading) return
    // A recovery needs the command to still be the pending one. A new send needs a fresh read, no
    // block, and the command to equal the current draft.
    if (recovering) {
        if (state.pending != command) return
    } else if (!state.fresh || state.blocked || state.draft != command) return
    val stamp = state.generation
    val access = state.accessGeneration
    // busy and a stale fresh flag block every other action until the write and its follow-up read
    // finish.
    state.busy = true
    state.fresh = false
    state.error = null
    review.value = null
    releaseReview.value = null
    scope.launch { nativeMeetingNotesScreenWrite(stamp, access, command, state, recovering, api, onSessionExpired, workspaceId) }
}
