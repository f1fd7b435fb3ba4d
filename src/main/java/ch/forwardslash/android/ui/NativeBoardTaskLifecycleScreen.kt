/*
 * Creates and deletes one Board's tasks, joined from the NativeBoardTaskLifecycle* parts. A read
 * confirms the actor's workspace membership and reads the Board (and, while a request is held, its
 * original task). "Create task" opens the create editor on a draft kept in state.creates; a task's
 * "Review deletion" stages a delete. Either staged command opens a review whose confirm button
 * writes it once; the receipt turns into a required read that the next read must satisfy. Work
 * captured under an older generation or access value is dropped, as in the other Board screens.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeBoardTaskCreateDraft
import ch.forwardslash.android.data.NativeBoardTaskLifecycleCommand
import ch.forwardslash.android.data.NativeBoardTaskLifecycleReview
import ch.forwardslash.android.data.NativeBoardTaskSnapshot
import ch.forwardslash.android.data.captureNativeBoardTaskCreate
import ch.forwardslash.android.data.currentNativeBoardTaskLifecycleReview
import ch.forwardslash.android.data.currentNativeMeetingNotesResponse
import ch.forwardslash.android.data.dispatchNativeBoardWrite
import ch.forwardslash.android.data.parseNativeBoardTaskLifecycleReceipt
import ch.forwardslash.android.data.parseNativeBoardTaskSnapshot
import ch.forwardslash.android.data.sameNativeBoardTaskLifecycleSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Draws one Board's tasks, the create editor and the two dialogs from the hoisted state. The
 * remembered holders live only for this composition and are passed to load, stage and write, which
 * clear them as the state moves on.
 */
@Composable
internal fun NativeBoardTaskLifecycleScreen(
    api: ForwardslashApi, workspaceId: String, boardId: String, state: NativeBoardTaskLifecycleState,
    onSessionExpired: () -> Unit, onBack: () -> Unit, modifier: Modifier = Modifier,
) {
    val scope = rememberCoroutineScope()
    val owner = LocalLifecycleOwner.current
    val review = remember { mutableStateOf<NativeBoardTaskLifecycleReview?>(null) }
    val release = remember { mutableStateOf<Pair<NativeBoardTaskLifecycleReview, NativeBoardTaskSnapshot>?>(null) }
    // Raised on every opening of the editor. A dialog callback compares the revision captured when
    // it was composed, so callbacks left over from an earlier opening do nothing.
    val editorRevision = remember { mutableStateOf(0L) }
    val editorOpen = remember { mutableStateOf(false) }
    // Set when load meets a running read; the LaunchedEffect below consumes it.
    val queued = remember { mutableStateOf(false) }
    fun reload() = load(state, scope, queued, review, release, editorRevision, editorOpen, boardId, api, onSessionExpired, workspaceId)
    // Runs again when api, boardId, the lifecycle owner or the state object changes. Raising
    // generation first makes work started under an earlier run fail its currency checks.
    DisposableEffect(api, boardId, owner, state) {
        state.generation += 1
        // load returns while visible is false, so a screen composed while stopped waits for
        // ON_START.
        state.visible = owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        state.fresh = false
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // The generation is raised before reload() so the new load captures the new stamp.
                Lifecycle.Event.ON_START -> { state.generation += 1; state.visible = true; state.fresh = false; reload() }
                Lifecycle.Event.ON_STOP -> {
                    state.generation += 1; state.visible = false; state.fresh = false
                    // Stopping closes the reviews and the editor. The draft itself stays in
                    // state.creates for the next opening.
                    setReview(review, null); setRelease(release, null); closeEditor(editorRevision, editorOpen)
                }
                else -> Unit
            }
        }
        owner.lifecycle.addObserver(observer)
        // Starts the first read for this run of the effect.
        reload()
        NativeBoardTaskLifecycleDisposable(owner, observer, state, review, release, editorRevision, editorOpen)
    }
    // A read asked for while another ran starts once nothing runs any more.
    LaunchedEffect(state.visible, state.busy, state.loading, state.requiredRead) {
        // For example, a refresh pressed during a read sets queued. When loading turns false, this
        // block starts one deferred reload.
        if (queued.value && state.visible && !state.busy && !state.loading) { queued.value = false; reload() }
    }
    val board = state.boards[boardId]
    LazyColumn(modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Row {
                TextButton(onClick = onBack) { Text("Back") }
                // Disabled while a read or write runs; load itself also returns during a write and
                // queues itself during a read.
                TextButton(onClick = { reload() }, enabled = !state.busy && !state.loading) { Text("Reread original") }
            }
        }
        if (state.other) item { Text("Another Board operation is in progress.") }
        if (state.authorized && !state.writeAllowed) item { Text("This account can read but not change this Board's tasks.") }
        state.error?.let { item { FsBanner(it, true) } }
        state.notice?.let { item { FsBanner(it) } }
        state.requiredRead?.let { item { NativeBoardTaskLifecycleBannerItem(it) } }
        // A held request's card is drawn whenever one is pending, whatever else is shown.
        state.pending?.let { item { NativeBoardTaskLifecycleCardItem(it, state, review, release) } }
        // The staged draft's action row appears only while no request is held.
        state.draft?.takeIf { state.pending == null }?.let { draft -> item { NativeBoardTaskLifecycleActionRow(state, draft, review).invoke(this) } }
        if (board == null) {
            item { NativeBoardTaskLifecycleNoBoardText(this) }
        } else {
            item { NativeBoardTaskLifecycleBoardItem(board, state, boardId, workspaceId, editorRevision, editorOpen).invoke(this) }
            if (boardId in state.creates) item { NativeBoardTaskLifecycleItemButton(state, boardId)(this) }
            // Keys are task seqs, so each seq must be unique within a Board for the LazyColumn.
            items(board.items.size, key = { board.items[it].seq }) { index ->
                NativeBoardTaskItemsContent(board.items, board, state, boardId, workspaceId, review, editorRevision, editorOpen)(this, index)
            }
            if (board.items.isEmpty()) item { NativeBoardTaskLifecycleNoTasksText(this) }
        }
    }
    val create = state.creates[boardId]
    // The editor needs the open flag, a kept draft and a loaded Board. Losing any one of them
    // hides it without closing it.
    if (editorOpen.value && create != null && board != null) {
        // Captured at composition. active() compares them with the live values when a callback
        // runs.
        val generation = state.generation
        val access = state.accessGeneration
        val revision = editorRevision.value
        // Every callback checks this first. A change of generation, access or revision, a closed
        // editor or a non-idle state makes edits and confirmation do nothing.
        fun active() = current(state, generation, access) && editorRevision.value == revision && editorOpen.value && idle(state)
        // Keyed by revision, so each opening starts from the kept draft and the edits made during
        // that opening stay local.
        val draft = remember(revision) { mutableStateOf(create) }
        // Writes to both the local draft and state.creates, so reopening after a stop restores the
        // latest edits.
        fun change(next: NativeBoardTaskCreateDraft) {
            if (!active()) return
            draft.value = next
            state.creates = state.creates + (boardId to next)
        }
        // Dismissing only closes the editor; the draft in state.creates is kept.
        AlertDialog(
            onDismissRequest = { if (active()) closeEditor(editorRevision, editorOpen) },
            title = { Text("Create task") },
            confirmButton = {
                TextButton(onClick = {
                    if (active()) runCatching { captureNativeBoardTaskCreate(draft.value) }
                        .onSuccess { stage(state, boardId, workspaceId, review, editorRevision, editorOpen, it) }
                        .onFailure { state.error = it.message ?: "Enter a task text and valid task fields." }
                }, enabled = active()) { Text("Review creation") }
            },
            dismissButton = {
                Row {
                    // Despite its label, this button only closes the editor; it does not remove
                    // the draft from state.creates.
                    TextButton(onClick = { if (active()) closeEditor(editorRevision, editorOpen) }) { NativeBoardTaskLifecycleDiscardEditorLabel(this) }
                }
            },
            text = {
                Column {
                    OutlinedTextField(draft.value.text, { change(draft.value.copy(text = it)) }, label = { Text("Task") })
                    // Clearing the field stores null rather than an empty description.
                    OutlinedTextField(draft.value.description.orEmpty(), { change(draft.value.copy(description = it.ifEmpty { null })) }, label = { Text("Description") })
                    Row {
                        // Choosing "none" stores a null status; the other buttons store a status
                        // id from the Board.
                        TextButton(onClick = { change(draft.value.copy(status = null)) }) { with(NativeBoardTaskStatusNoneLabel(draft)) { invoke() } }
                        board.statuses.forEach { status ->
                            TextButton(onClick = { change(draft.value.copy(status = status.id)) }) { with(NativeBoardTaskStatusLabel(status, draft)) { invoke() } }
                        }
                    }
                    Row {
                        // Priority is one of these three fixed strings.
                        listOf("high", "normal", "low").forEach { priority ->
                            TextButton(onClick = { change(draft.value.copy(priority = priority)) }) { with(NativeBoardTaskPriorityLabel(priority, draft)) { invoke() } }
                        }
                    }
                    Row {
                        // Both "append" and "head" clear afterSeq, so a later position choice is
                        // not carried along.
                        listOf("append" to "At the end", "head" to "At the top").forEach { (placement, title) ->
                            TextButton(onClick = { change(draft.value.copy(placement = placement, afterSeq = null)) }) { with(NativeBoardTaskPlacementLabel(placement, title, draft)) { invoke() } }
                        }
                    }
                    // Choosing a task sets placement "after" with that task's seq. For example,
                    // picking task #3 gives afterSeq 3.
                    board.items.forEach { item ->
                        TextButton(onClick = { change(draft.value.copy(placement = "after", afterSeq = item.seq)) }) { with(AfterSeqLabel(item, draft)) { invoke() } }
                    }
                }
            },
        )
    }
    // A delete shows the task number. A create falls back to this text when its payload is null.
    review.value?.let { token ->
        AlertDialog(
            onDismissRequest = { if (review.value == token) setReview(review, null) },
            title = { Text(if (token.command.action == "delete") "Delete task #${token.command.source.seq}" else "Create task") },
            confirmButton = { NativeBoardTaskLifecycleConfirmButton(token, state, token.command, scope, api, onSessionExpired, workspaceId, review, release, editorRevision, editorOpen)() },
            dismissButton = { TextButton(onClick = { if (review.value == token) setReview(review, null) }) { NativeBoardTaskLifecycleKeepOriginalLabel(this) } },
            text = { Text(token.command.payload ?: "Delete task #${token.command.source.seq} of Board ${token.command.source.boardId}.") },
        )
    }
    // The release is compared as a whole pair, so a stale dialog with the same token but other
    // evidence cannot clear a newer release.
    release.value?.let { (token, snapshot) ->
        AlertDialog(
            onDismissRequest = { if (release.value == token to snapshot) setRelease(release, null) },
            title = { Row { NativeBoardTaskLifecycleReleaseTrackingTitle(this) } },
            confirmButton = { NativeBoardTaskLifecycleActionButton(token, state, snapshot, scope, api, onSessionExpired, workspaceId, boardId, release, queued, review, editorRevision, editorOpen)() },
            dismissButton = { TextButton(onClick = { if (release.value == token to snapshot) setRelease(release, null) }) { NativeBoardTaskLifecycleKeepHoldLabel(this) } },
            text = { Text("The original ${token.command.action} may still finish. Releasing only stops local tracking; a new read is required before another task change.") },
        )
    }
}

// The helpers below are the screen's own, shared with its parts in the NativeBoardTaskLifecycle* files.

internal fun idle(state: NativeBoardTaskLifecycleState) = state.visible && state.authorized && state.writeAllowed && state.fresh &&
    !state.loading && !state.busy && !state.holdsIntent

/**
 * Used by the parts, so the review holder is cleared or set the same way everywhere.
 */
internal fun setReview(review: MutableState<NativeBoardTaskLifecycleReview?>, value: NativeBoardTaskLifecycleReview?) { review.value = value }

internal fun setRelease(
    release: MutableState<Pair<NativeBoardTaskLifecycleReview, NativeBoardTaskSnapshot>?>,
    value: Pair<NativeBoardTaskLifecycleReview, NativeBoardTaskSnapshot>?,
) { release.value = value }

/**
 * Passes the live visible flag, generation and access, with the captured generation and access, to
 * currentNativeMeetingNotesResponse.
 */
private fun current(state: NativeBoardTaskLifecycleState, generation: Long, access: Long) =
    currentNativeMeetingNotesResponse(state.visible, state.generation, generation, state.accessGeneration, access)

// Opens the create editor on this Board's kept draft, or on a new one from the current Board.
internal fun openCreate(
    state: NativeBoardTaskLifecycleState, boardId: String, workspaceId: String,
    editorRevision: MutableState<Long>, editorOpen: MutableState<Boolean>,
) {
    // Opening needs the idle state, a Board that allows writing and a known actor.
    if (!idle(state)) return
    val board = state.boards[boardId]?.takeIf { it.canWrite } ?: return
    val actorId = state.actorId ?: return
    if (boardId !in state.creates) {
        // A new draft is based on the current Board read with seq 1. An existing draft for this
        // Board is reused as it is.
        state.creates = state.creates + (boardId to NativeBoardTaskCreateDraft(NativeBoardTaskSnapshot(workspaceId, actorId, boardId, 1, board)))
    }
    // The new revision gives the editor a fresh local draft and voids callbacks left over from an
    // earlier opening.
    editorRevision.value += 1
    editorOpen.value = true
}

// Stages a captured create or delete as the draft and opens its review.
internal fun stage(
    state: NativeBoardTaskLifecycleState, boardId: String, workspaceId: String,
    review: MutableState<NativeBoardTaskLifecycleReview?>, editorRevision: MutableState<Long>,
    editorOpen: MutableState<Boolean>, command: NativeBoardTaskLifecycleCommand,
) {
    // The command must come from this Board and workspace; otherwise nothing is staged.
    if (!idle(state) || command.source.boardId != boardId || command.source.workspaceId != workspaceId) return
    // state.stage throws when it refuses the command. The error then uses the fallback text about
    // a held request.
    runCatching { state.stage(command) }
        .onSuccess {
            // The review is stamped with the generation and access current at staging, and the
            // editor closes only after staging succeeds.
            review.value = NativeBoardTaskLifecycleReview(command, state.generation, state.accessGeneration)
            closeEditor(editorRevision, editorOpen)
        }
        .onFailure { state.error = it.message ?: "Another task request is held. Resolve it first." }
}

/**
 * A recovery token needs the pending command to equal the command. A first attempt needs a fresh
 * read, no block and the draft to equal the command.
 */
internal fun valid(
    token: NativeBoardTaskLifecycleReview, state: NativeBoardTaskLifecycleState,
    command: NativeBoardTaskLifecycleCommand, review: MutableState<NativeBoardTaskLifecycleReview?>,
) = currentNativeBoardTaskLifecycleReview(token, review.value, state.visible, state.generation, state.accessGeneration) &&
    state.writeAllowed && !state.loading && !state.busy && !state.other &&
    (if (token.recovering) state.pending == command else state.fresh && !state.blocked && state.draft == command)

/**
 * Valid only while the pending command is unchanged and the evidence recorded by load equals the
 * snapshot shown in the dialog.
 */
internal fun isReleaseValid(
    token: NativeBoardTaskLifecycleReview, state: NativeBoardTaskLifecycleState, snapshot: NativeBoardTaskSnapshot,
    release: MutableState<Pair<NativeBoardTaskLifecycleReview, NativeBoardTaskSnapshot>?>,
) = currentNativeBoardTaskLifecycleReview(token, release.value?.first, state.visible, state.generation, state.accessGeneration) &&
    state.pending == token.command && state.evidence == snapshot && state.fresh && !state.loading && !state.busy

// Reads one Board snapshot; a stale or unreadable read gives null.
private suspend fun snapshot(
    state: NativeBoardTaskLifecycleState, api: ForwardslashApi, onSessionExpired: () -> Unit, workspaceId: String,
    actorId: String, boardId: String, seq: Int, generation: Long, access: Long,
): NativeBoardTaskSnapshot? {
    // This request has no currency wrapper, so it is always sent, and the result is checked for
    // currency after it returns.
    val response = withContext(Dispatchers.IO) { api.getNativeTaskBoard(boardId) }
    if (!current(state, generation, access)) return null
    if (response.status == 401) onSessionExpired()
    state.source(response, boardId, actualRead = true)
    // Checked a second time after state.source records the response and before the parse.
    if (!current(state, generation, access)) return null
    val result = parseNativeBoardTaskSnapshot(response, workspaceId, actorId, boardId, seq) ?: run {
        state.error = response.message ?: "The complete original Board could not be read."
        return null
    }
    // The parsed snapshot is applied to state before it is returned to the caller.
    state.applySnapshot(result)
    return result
}

// Confirms membership, reads a held request's original task, then the shown Board.
internal fun load(
    state: NativeBoardTaskLifecycleState, scope: CoroutineScope, queued: MutableState<Boolean>,
    review: MutableState<NativeBoardTaskLifecycleReview?>,
    release: MutableState<Pair<NativeBoardTaskLifecycleReview, NativeBoardTaskSnapshot>?>,
    editorRevision: MutableState<Long>, editorOpen: MutableState<Boolean>, boardId: String, api: ForwardslashApi,
    onSessionExpired: () -> Unit, workspaceId: String,
) {
    // A read asked for during a write is dropped, not queued.
    if (!state.visible || state.busy) return
    if (state.loading) { queued.value = true; return }
    val generation = state.generation
    val access = state.accessGeneration
    // The required read and the held request are captured before the launch, so later changes to
    // state do not alter what this load checks.
    val need = state.requiredRead
    val held = state.pending
    state.loading = true
    state.fresh = false
    state.error = null
    setReview(review, null)
    setRelease(release, null)
    // The editor closes because the read replaces the Board its draft was based on.
    closeEditor(editorRevision, editorOpen)
    scope.launch {
        try {
            val profile = withContext(Dispatchers.IO) { api.currentUser() }
            if (!current(state, generation, access)) return@launch
            if (profile.status == 401) onSessionExpired()
            // A required read takes precedence over a held request when choosing whose actor and
            // task to read first.
            val command = need?.command ?: held
            val actor = state.membership(profile, workspaceId, command?.source?.actorId) ?: run {
                state.error = profile.message ?: "The original active workspace membership could not be confirmed."
                return@launch
            }
            if (command != null) {
                val original = snapshot(state, api, onSessionExpired, workspaceId, actor, command.source.boardId, command.source.seq, generation, access)
                    ?: return@launch
                // A required read is completed against the original task. Without one, the read
                // becomes evidence only if the same request is still held.
                if (need != null) {
                    if (!state.completeRead(need, original)) state.error = "The read does not show the acknowledged task change yet. Its affected-read barrier remains."
                } else if (state.pending == held) state.evidence = original
            }
            // Always reads the shown Board with seq 1 afterwards, even when the original task's
            // Board was just read.
            snapshot(state, api, onSessionExpired, workspaceId, actor, boardId, 1, generation, access) ?: return@launch
            // fresh is set only when all reads finished under the captured generation and access.
            if (current(state, generation, access)) state.fresh = true
        } finally {
            // Runs on every exit, so loading cannot stay set after an early return or
            // cancellation.
            state.loading = false
        }
    }
}

// Sends the reviewed command once, after membership and (for a first attempt) the unchanged source
// are confirmed; a recovery resends the pending command.
internal fun write(
    state: NativeBoardTaskLifecycleState, scope: CoroutineScope, review: MutableState<NativeBoardTaskLifecycleReview?>,
    release: MutableState<Pair<NativeBoardTaskLifecycleReview, NativeBoardTaskSnapshot>?>,
    editorRevision: MutableState<Long>, editorOpen: MutableState<Boolean>, api: ForwardslashApi,
    onSessionExpired: () -> Unit, workspaceId: String, command: NativeBoardTaskLifecycleCommand, recovering: Boolean,
) {
    // A recovery must resend the exact pending command. A first attempt must match the draft and
    // have a fresh, unblocked read.
    if (!state.visible || !state.writeAllowed || state.loading || state.busy || state.other ||
        if (recovering) state.pending != command else !state.fresh || state.blocked || state.draft != command
    ) return
    val generation = state.generation
    val access = state.accessGeneration
    // busy blocks reads and other writes until the finally block below clears it.
    state.busy = true
    state.fresh = false
    state.error = null
    state.notice = null
    setReview(review, null)
    setRelease(release, null)
    closeEditor(editorRevision, editorOpen)
    scope.launch {
        try {
            // This profile request has no currency wrapper; its result is checked for currency
            // after it returns.
            val profile = withContext(Dispatchers.IO) { api.currentUser() }
            if (!current(state, generation, access)) return@launch
            if (profile.status == 401) onSessionExpired()
            // The membership must resolve to the actor the command was captured for, and write
            // access must still hold.
            if (state.membership(profile, workspaceId, command.source.actorId) != command.source.actorId || !state.writeAllowed) {
                state.error = profile.message ?: "The original active membership could not be confirmed. This attempt was not sent."
                return@launch
            }
            // Only a first attempt compares the original Board again; a recovery skips that read.
            if (!recovering) {
                val actual = snapshot(state, api, onSessionExpired, workspaceId, command.source.actorId, command.source.boardId, command.source.seq, generation, access)
                    ?: return@launch
                if (!current(state, generation, access)) return@launch
                // A changed source stops the send, and the request must be reviewed again.
                if (!sameNativeBoardTaskLifecycleSource(command, actual)) {
                    state.error = "The original Board changed. This request was not sent; review it again."
                    return@launch
                }
            }
            // Recorded before the request goes out, so an unknown outcome leaves the command held
            // for recovery.
            state.capture(command, recovering)
            // A null result ends the write without an error message.
            val response = withContext(Dispatchers.IO) { writeResponse(profile, workspaceId, command, generation, access, state, api) }
                ?: return@launch
            if (!current(state, generation, access)) return@launch
            if (response.status == 401) onSessionExpired()
            state.source(response, command.source.boardId)
            val receipt = parseNativeBoardTaskLifecycleReceipt(response, command)
            if (receipt != null && state.acknowledge(command, receipt)) {
                state.notice = "The task ${command.action} was acknowledged. Read the original Board before another change."
            } else if (response.status in 400..499) {
                state.rejectInitial(command)
                state.error = response.message ?: "The task request was refused."
            } else {
                state.error = response.message ?: "The task request outcome is unknown. Recover only the exact original request."
            }
        } finally {
            // Cleared on every exit, so reads and later actions become possible again.
            state.busy = false
        }
    }
}

/**
 * True only while isCurrent accepts the stamp and access values, the pending command still
 * equals this command, and other is false.
 */
private fun isWriteCurrent(
    stamp: Long,
    access: Long,
    state: NativeBoardTaskLifecycleState,
    command: NativeBoardTaskLifecycleCommand,
): Boolean = current(state, stamp, access) &&
    state.pending == command &&
    !state.other

/**
 * Both lambdas are passed unevaluated, so the currency check reads state each time the
 * dispatcher calls it.
 */
private suspend fun writeResponse(
    profile: ApiResponse,
    workspaceId: String,
    command: NativeBoardTaskLifecycleCommand,
    stamp: Long,
    access: Long,
    state: NativeBoardTaskLifecycleState,
    api: ForwardslashApi,
): ApiResponse? = dispatchNativeBoardWrite(
    profile,
    workspaceId,
    command.source.actorId,
    { isWriteCurrent(stamp, access, state, command) },
    { api.executeNativeBoardTaskLifecycle(command) },
)
