/*
 * The discussion of one Board task, joined from the NativeBoardConversation* parts and the comment
 * rows, mention list and buttons beside them. A read confirms the actor's membership, reads the
 * Board, the chosen task's comments, the Board's activity and the workspace roster, and binds the
 * composer to that exact task. "Send" stages the comment; its review submits it once; the receipt
 * requires a new read that shows the comment before another Board/task write. Work captured under
 * an older generation or access value, or for an older rendered presentation, is dropped.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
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
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeBoardCommentCommand
import ch.forwardslash.android.data.NativeBoardCommentEvidence
import ch.forwardslash.android.data.NativeBoardCommentReview
import ch.forwardslash.android.data.NativeBoardConversationPresentation
import ch.forwardslash.android.data.NativeBoardConversationRenderGate
import ch.forwardslash.android.data.NativeBoardConversationSnapshot
import ch.forwardslash.android.data.NativeBoardMember
import ch.forwardslash.android.data.NativeBoardMemberRoster
import ch.forwardslash.android.data.NativeBoardTaskSnapshot
import ch.forwardslash.android.data.captureNativeBoardComment
import ch.forwardslash.android.data.currentNativeBoardCommentReview
import ch.forwardslash.android.data.currentNativeMeetingNotesResponse
import ch.forwardslash.android.data.dispatchNativeBoardComment
import ch.forwardslash.android.data.dispatchNativeBoardCreateRead
import ch.forwardslash.android.data.parseNativeBoardActivity
import ch.forwardslash.android.data.parseNativeBoardCommentReceipt
import ch.forwardslash.android.data.parseNativeBoardComments
import ch.forwardslash.android.data.parseNativeBoardTaskSnapshot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Draws the selected task's discussion from the hoisted state and shows at most two dialogs: the
 * comment review and the release review. The remembered holders (mounted, queued, review, release)
 * live only for this composition. They are passed by reference to load, stage and write, so
 * coroutines started there can read them or clear them after they suspend.
 */
@Composable
internal fun NativeBoardConversationScreen(
    api: ForwardslashApi, workspaceId: String, boardId: String, state: NativeBoardConversationState,
    onSessionExpired: () -> Unit, onBack: () -> Unit, modifier: Modifier = Modifier,
) {
    // Coroutines started by load and write run in this scope, which Compose cancels when the
    // screen leaves composition; their finally blocks still reset loading and busy.
    val scope = rememberCoroutineScope()
    val owner = LocalLifecycleOwner.current
    // Every currency check requires this to be true, through NativeBoardConversationScreenCurrent
    // and rendered. The effect below sets it to true each time it runs.
    val mounted = remember { mutableStateOf(true) }
    // Set by load when it is called while another read runs. The LaunchedEffect below clears it
    // and starts one deferred read.
    val queued = remember { mutableStateOf(false) }
    // A non-null token shows the review dialog. load, write and ON_STOP set it back to null, so an
    // older review cannot be confirmed after the state moves on.
    val review = remember { mutableStateOf<NativeBoardCommentReview?>(null) }
    // Pairs the held comment's review token with the evidence read for it; a non-null value shows
    // the release dialog.
    val release = remember { mutableStateOf<Pair<NativeBoardCommentReview, NativeBoardCommentEvidence>?>(null) }
    val gate = remember { NativeBoardConversationRenderGate() }
    // Captured again on every recomposition from the live generation and access. rendered() later
    // hands it back to gate.current with the values at click time, so a handler drawn under an
    // older generation or access is refused.
    val render = gate.capture(state.generation, state.access)
    // Every call site passes the same holders, so a refresh, a task selection, the effect and the
    // queued retry all start the identical load.
    fun reload() = load(state, scope, mounted, queued, review, release, boardId, api, onSessionExpired, workspaceId)
    // Runs again when api, boardId, the lifecycle owner or the state object changes. Each run
    // raises generation, so coroutines started under an earlier run fail their currency checks and
    // drop their results.
    DisposableEffect(api, boardId, owner, state) {
        mounted.value = true
        state.present(boardId)
        // The increment comes before reload() so that load captures the new stamp and not the old
        // one.
        state.generation += 1
        // Reads the lifecycle state directly because load returns at once while visible is false.
        // A screen composed while stopped therefore waits for ON_START before it reads.
        state.visible = owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        // Disables staging, sending and release until a load in this generation finishes and sets
        // fresh again.
        state.fresh = false
        val observer = NativeBoardConversationLifecycleObserver(state, scope, mounted, queued, review, release, boardId, api, onSessionExpired, workspaceId)
        owner.lifecycle.addObserver(observer)
        reload()
        ReviewScreenDisposable(owner, observer, state, mounted, review, release)
    }
    // A read asked for while another ran starts once nothing runs any more.
    LaunchedEffect(state.visible, state.busy, state.loading, state.requiredRead) {
        // The keys make this effect run again whenever a read or write ends or a required read
        // changes. For example, a refresh pressed during a read sets queued. When loading turns
        // false, this block clears queued and calls reload() exactly once.
        if (queued.value && state.visible && !state.busy && !state.loading) { queued.value = false; reload() }
    }
    // The snapshots map is keyed by (boardId, seq). A null selection, or a task that has not been
    // read yet, leaves snapshot null.
    val seq = state.selectedSeq
    val snapshot = seq?.let { state.snapshots[boardId to it] }
    // Takes the Board from the first snapshot held for this board, whatever its seq. This way the
    // task list can show before any task is selected.
    val board = state.snapshots.entries.firstOrNull { it.key.first == boardId }?.value?.source?.board
    LazyColumn(modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { NativeBoardConversationHeaderItem(gate, render, state, onBack, mounted) }
        item { NativeBoardConversationRefreshButton(state, gate, render, scope, api, onSessionExpired, workspaceId, boardId, mounted, queued, review, release) }
        if (state.holdsIntent) item { NativeBoardConversationStatusBanner(state) }
        state.error?.let { item { NativeBoardConversationPendingBanner(it) } }
        state.notice?.let { item { NativeBoardConversationNoticeBanner(it) } }
        val evidence = state.evidence
        val original = state.visibleOriginal
        // Shown only when the held original is the pending comment and load has recorded evidence
        // for it. The click builds the release token from the generation and access current at the
        // time of the click.
        if (original != null && evidence != null && state.pending == original) item {
            TextButton(
                onClick = { if (rendered(gate, render, state, mounted)) release.value = NativeBoardCommentReview(original, state.generation, state.access) to evidence },
                enabled = rendered(gate, render, state, mounted) && state.fresh && !state.loading && !state.busy,
            ) { Text("Review local tracking release") }
        }
        // Selecting a task stores its seq and reloads, and that read binds the composer to the new
        // task. The button for the task already selected stays disabled.
        board?.items?.forEach { task ->
            item {
                TextButton(
                    onClick = { if (nativeIdleAction(state, gate, render, mounted)) { state.selectedSeq = task.seq; reload() } },
                    enabled = nativeIdleAction(state, gate, render, mounted) && task.seq != seq,
                ) { Text("#${task.seq} ${task.text}") }
            }
        }
        // Without a snapshot, only the header, the banners and the task buttons are drawn.
        if (snapshot != null) {
            item { NativeBoardDiscussionTitle(snapshot) }
            item { ActualBoardLine(snapshot) }
            item { ActualThreadLine(snapshot) }
            val comments = snapshot.comments.orEmpty()
            // Compose requires keys to be unique within one LazyColumn, so each comment id may
            // appear only once in a thread.
            items(comments.size, key = { comments[it].id }) { index -> CommentItemContent(comments, index) }
            val members = state.roster?.members.orEmpty()
            // The "member:" prefix keeps member keys apart from comment ids in the same list.
            items(members.size, key = { "member:" + members[it].id }) { index ->
                NativeBoardMemberItem(members, state, snapshot, gate, render, mounted)(this, index)
            }
            // The composer needs the Board from this snapshot. A snapshot read without a Board
            // shows the thread but has no field and no send button.
            snapshot.source.board?.let { current ->
                item { NativeBoardCommentField(state, snapshot, current, gate, render, mounted) }
                item { NativeBoardSendButton(state, snapshot, current, gate, render, boardId, mounted, review) }
            }
        }
    }
    // Validity is recomputed on every composition. Any edit to the draft after staging makes
    // state.draft differ from token.command, which disables confirming until the comment is staged
    // again.
    review.value?.let { token ->
        val valid = currentNativeBoardCommentReview(token, review.value, mounted.value, state.visible, state.generation, state.access) &&
            state.writeAllowed && state.fresh && !state.loading && !state.busy && !state.blocked && state.draft == token.command
        // Both buttons act only while this token is still the current review. A callback from a
        // dialog that has already been replaced therefore leaves the newer review alone.
        AlertDialog(
            onDismissRequest = { if (review.value == token) review.value = null },
            title = { Text("Review comment") },
            confirmButton = { NativeBoardReviewButton(state, valid, token, gate, render, review, mounted, release, scope, api, onSessionExpired, workspaceId) },
            dismissButton = {
                TextButton(onClick = {
                    if (review.value == token) { review.value = null; state.discard(token.command) }
                }) { Text("Discard") }
            },
            text = { Text(token.command.payload) },
        )
    }
    // The release stays valid only while the recorded evidence equals the evidence shown here; a
    // newer load that records different evidence invalidates it.
    release.value?.let { (token, evidence) ->
        val valid = currentNativeBoardCommentReview(token, release.value?.first, mounted.value, state.visible, state.generation, state.access) &&
            state.evidence == evidence && state.fresh && !state.loading && !state.busy
        AlertDialog(
            onDismissRequest = { if (release.value?.first == token) release.value = null },
            title = { Text("Release local comment tracking?") },
            confirmButton = { ReviewButton(state, valid, token, evidence, mounted, release, { rendered(gate, render, state, mounted) }, { reload() }) },
            dismissButton = { TextButton(onClick = { if (release.value?.first == token) release.value = null }) { Text("Keep") } },
            text = {
                Column {
                    // Shows the original held comment next to the board and thread lines read
                    // after it, so the two can be compared before tracking is released.
                    LazyColumn { item { OriginalBoardLine(token) }; item { ActualBoardLine(evidence.actual) }; item { ActualThreadLine(evidence.actual) } }
                    Text("The original comment may still be stored. Releasing sends nothing; a new read is still required.")
                }
            },
        )
    }
}

// The helpers below are the screen's own, shared with its parts in the NativeBoard* files.

internal fun rendered(
    gate: NativeBoardConversationRenderGate, presentation: NativeBoardConversationPresentation,
    state: NativeBoardConversationState, mounted: MutableState<Boolean>,
) = gate.current(presentation, mounted.value, state.visible, state.generation, state.access)

// Edits and staging need the rendered view, write access, a fresh read and nothing running or held.
internal fun nativeIdleAction(
    state: NativeBoardConversationState, gate: NativeBoardConversationRenderGate,
    presentation: NativeBoardConversationPresentation, mounted: MutableState<Boolean>,
) = rendered(gate, presentation, state, mounted) && state.authorized && state.writeAllowed && state.fresh &&
    !state.loading && !state.busy && !state.holdsIntent

/**
 * Returns exactly the result of nativeIdleAction for the same arguments.
 */
internal fun NativeBoardConversationScreenIdle(
    state: NativeBoardConversationState, gate: NativeBoardConversationRenderGate,
    presentation: NativeBoardConversationPresentation, mounted: MutableState<Boolean>,
) = nativeIdleAction(state, gate, presentation, mounted)

/**
 * The returned lambda runs its checks when it is called, not when it is built. A toggle drawn
 * before a reload, or for a composer bound to another snapshot, changes nothing.
 */
internal fun memberToggleHandler(
    state: NativeBoardConversationState, snapshot: NativeBoardConversationSnapshot, member: NativeBoardMember,
    gate: NativeBoardConversationRenderGate, presentation: NativeBoardConversationPresentation, mounted: MutableState<Boolean>,
): (Boolean) -> Unit = { checked ->
    if (nativeIdleAction(state, gate, presentation, mounted) && state.composerMatches(snapshot)) {
        // distinct() keeps a member from being added twice. For example, mentions [a, b] with a
        // checked again gives [a, b], and unchecking b then gives [a].
        state.mentions = if (checked) (state.mentions + member.id).distinct() else state.mentions - member.id
    }
}

/**
 * Fails once mounted is false. Otherwise it passes the live visible flag, generation and access,
 * together with the stamp and access captured when the work began, to
 * currentNativeMeetingNotesResponse.
 */
private fun NativeBoardConversationScreenCurrent(state: NativeBoardConversationState, mounted: MutableState<Boolean>, stamp: Long, access: Long) =
    mounted.value && currentNativeMeetingNotesResponse(state.visible, state.generation, stamp, state.access, access)

/**
 * Only ON_START and ON_STOP change state. Both raise generation, so work captured before the event
 * fails its currency checks.
 */
internal fun lifecycleStateChanged(
    state: NativeBoardConversationState, scope: CoroutineScope, mounted: MutableState<Boolean>, queued: MutableState<Boolean>,
    review: MutableState<NativeBoardCommentReview?>, release: MutableState<Pair<NativeBoardCommentReview, NativeBoardCommentEvidence>?>,
    boardId: String, api: ForwardslashApi, onSessionExpired: () -> Unit, workspaceId: String, owner: LifecycleOwner, event: Lifecycle.Event,
) {
    when (event) {
        Lifecycle.Event.ON_START -> {
            // The increment comes before load so that the read started here carries the new stamp.
            state.generation += 1; state.visible = true; state.fresh = false
            load(state, scope, mounted, queued, review, release, boardId, api, onSessionExpired, workspaceId)
        }
        Lifecycle.Event.ON_STOP -> {
            state.generation += 1; state.visible = false; state.fresh = false
            // Stopping closes both dialogs, and fresh stays false until the next completed read.
            review.value = null; release.value = null
        }
        else -> Unit
    }
}

// Reads the Board, the selected task's comments, the Board's activity and the roster as one snapshot.
private suspend fun snapshot(
    state: NativeBoardConversationState, api: ForwardslashApi, onSessionExpired: () -> Unit, workspaceId: String,
    actor: String, boardId: String, seq: Int, mounted: MutableState<Boolean>, stamp: Long, access: Long,
): NativeBoardConversationSnapshot? {
    // Passed by reference, so the dispatcher can evaluate it whenever it calls it, and it is
    // checked again here after each request.
    fun current() = NativeBoardConversationScreenCurrent(state, mounted, stamp, access)
    // A null result from the dispatcher ends the snapshot with null and sets no error.
    val response = withContext(Dispatchers.IO) { dispatchNativeBoardCreateRead(::current) { api.getNativeTaskBoard(boardId) } } ?: return null
    // Checked again after the suspension, because the generation or access may have changed while
    // the request ran.
    if (!current()) return null
    // A 401 reports the expired session but does not stop here; the parse below decides whether
    // the response can be used.
    if (response.status == 401) onSessionExpired()
    state.source(response, boardId)
    val source = parseNativeBoardTaskSnapshot(response, workspaceId, actor, boardId, seq) ?: run {
        state.error = response.message ?: "The complete original Board could not be read."
        return null
    }
    // A missing Board or a missing task still gives a non-null snapshot with no thread and no
    // activity. It is applied to state so the view can show that outcome, and load continues.
    val board = source.board ?: return NativeBoardConversationSnapshot(source, null, null).also(state::applySnapshot)
    if (source.item == null) return NativeBoardConversationSnapshot(source, null, null).also(state::applySnapshot)
    // The comments request and the activity request run one after the other, each behind the same
    // currency check; either returning null ends the snapshot with null.
    val comments = withContext(Dispatchers.IO) { dispatchNativeBoardCreateRead(::current) { api.getNativeBoardComments(board.publicId, seq) } } ?: return null
    val activity = withContext(Dispatchers.IO) { dispatchNativeBoardCreateRead(::current) { api.getNativeBoardActivity(board.publicId) } } ?: return null
    // Checked once after both responses and before either one is recorded into state.
    if (!current()) return null
    state.source(comments, boardId)
    // Only a thread that cannot be read sets an error. The activity response is passed to
    // parseNativeBoardActivity as it is.
    val thread = parseNativeBoardComments(comments) ?: run {
        state.error = comments.message ?: "The complete task thread could not be read."
        return null
    }
    return NativeBoardConversationSnapshot(source, thread, parseNativeBoardActivity(activity)).also(state::applySnapshot)
}

/**
 * Returns whatever state.applyRoster gives for the response, or null when the request is dropped
 * or the work is no longer current.
 */
private suspend fun roster(
    state: NativeBoardConversationState, api: ForwardslashApi, workspaceId: String, actor: String,
    mounted: MutableState<Boolean>, stamp: Long, access: Long,
): NativeBoardMemberRoster? {
    val response = withContext(Dispatchers.IO) {
        dispatchNativeBoardCreateRead({ NativeBoardConversationScreenCurrent(state, mounted, stamp, access) }) { api.getInboxAssignees() }
    } ?: return null
    if (!NativeBoardConversationScreenCurrent(state, mounted, stamp, access)) return null
    return state.applyRoster(response, workspaceId, actor)
}

// Confirms membership, completes a required read or records evidence for a held comment, then
// reads the selected task's discussion and the roster.
internal fun load(
    state: NativeBoardConversationState, scope: CoroutineScope, mounted: MutableState<Boolean>, queued: MutableState<Boolean>,
    review: MutableState<NativeBoardCommentReview?>, release: MutableState<Pair<NativeBoardCommentReview, NativeBoardCommentEvidence>?>,
    boardId: String, api: ForwardslashApi, onSessionExpired: () -> Unit, workspaceId: String,
) {
    // A read asked for during a write is dropped, not queued; only a load that meets a running
    // read sets queued.
    if (!mounted.value || !state.visible || state.busy) return
    // Marks the read to be run again once the current read finishes; the LaunchedEffect in the
    // screen picks it up.
    if (state.loading) { queued.value = true; return }
    // The stamp and access are captured before any suspension. Every later check compares them
    // with the live values.
    val stamp = state.generation
    val access = state.access
    // Taken before the launch, so the required read it describes belongs to this load even if the
    // state changes later.
    val read = state.beginRead()
    // Captured before the launch so the held comment checked is the one that existed when the read
    // began.
    val original = state.original
    state.loading = true
    state.fresh = false
    state.error = null
    // Open dialogs are closed because this read replaces the snapshots and fresh value they were
    // validated against.
    review.value = null
    release.value = null
    scope.launch {
        try {
            // A profile request that is dropped ends the load quietly; the finally block still
            // clears loading.
            val profile = loadProfile(stamp, access, state, mounted, api) ?: return@launch
            if (!NativeBoardConversationScreenCurrent(state, mounted, stamp, access)) return@launch
            if (profile.status == 401) onSessionExpired()
            // The membership lookup is given the held comment's actor, if there is one, so that
            // the held comment and the current account are matched to the same member.
            val actor = state.membership(profile, workspaceId, original?.source?.source?.actorId) ?: run {
                state.error = profile.message ?: "The original active workspace membership could not be confirmed."
                return@launch
            }
            // A held comment's own task is read first, and that read is kept as evidence. The same
            // read also serves to complete a required read.
            if (original != null) {
                val held = original.source.source
                val actual = snapshot(state, api, onSessionExpired, workspaceId, actor, held.boardId, held.seq, mounted, stamp, access) ?: return@launch
                state.recordEvidence(original, actual, read)
                // A failed completion sets an error but lets the load go on reading the selected
                // task and the roster.
                if (read.need != null && !state.completeRead(read, actual)) {
                    state.error = "The read does not show the acknowledged comment yet. Its affected-read barrier remains."
                }
            }
            // With no task selected, seq 1 is read only to learn the Board. For example, items
            // with seqs [4, 7] select 4, and 4 is then read again below. An empty Board leaves seq
            // null, so no task is bound.
            val seq = state.selectedSeq ?: run {
                val first = snapshot(state, api, onSessionExpired, workspaceId, actor, boardId, 1, mounted, stamp, access) ?: return@launch
                first.source.board?.items?.firstOrNull()?.seq?.also { state.selectedSeq = it }
            }
            if (seq != null) {
                val actual = snapshot(state, api, onSessionExpired, workspaceId, actor, boardId, seq, mounted, stamp, access) ?: return@launch
                // Binds the composer to this exact task read; stage later refuses any snapshot
                // that does not match it.
                state.bindComposer(actual)
            }
            // The roster result is applied to state by roster(); a dropped roster request still
            // lets the currency check below decide fresh.
            roster(state, api, workspaceId, actor, mounted, stamp, access)
            // fresh is set only when every step got here under the same stamp and access.
            if (NativeBoardConversationScreenCurrent(state, mounted, stamp, access)) state.fresh = true
        } finally {
            // Runs on every exit, including early returns and cancellation, so a stuck loading
            // flag cannot block later reads or writes.
            state.loading = false
        }
    }
}

// Captures the composer's comment for the exact task read and opens its review.
internal fun stage(
    state: NativeBoardConversationState, boardId: String, gate: NativeBoardConversationRenderGate,
    presentation: NativeBoardConversationPresentation, mounted: MutableState<Boolean>,
    review: MutableState<NativeBoardCommentReview?>, snapshot: NativeBoardConversationSnapshot,
) {
    // The snapshot must belong to this Board and be the one the composer was bound to; otherwise
    // nothing is staged.
    if (!nativeIdleAction(state, gate, presentation, mounted) || snapshot.source.boardId != boardId || !state.composerMatches(snapshot)) return
    val roster = state.roster ?: return
    // A failed capture sets an error and opens no review. A successful capture is staged into
    // state first, and its review is stamped with the current generation and access.
    runCatching { captureNativeBoardComment(snapshot, state.text, state.mentions, roster).also(state::stage) }
        .onSuccess { review.value = NativeBoardCommentReview(it, state.generation, state.access) }
        .onFailure { state.error = it.message ?: "Write a comment of 1 to 5,000 characters." }
}

// Sends the reviewed comment once, after membership, the unchanged thread and the roster are confirmed.
internal fun write(
    state: NativeBoardConversationState, scope: CoroutineScope, gate: NativeBoardConversationRenderGate,
    presentation: NativeBoardConversationPresentation, mounted: MutableState<Boolean>,
    review: MutableState<NativeBoardCommentReview?>, release: MutableState<Pair<NativeBoardCommentReview, NativeBoardCommentEvidence>?>,
    onSessionExpired: () -> Unit, api: ForwardslashApi, workspaceId: String, command: NativeBoardCommentCommand,
) {
    // The command must still equal the staged draft, so a comment edited after review is not sent.
    if (!rendered(gate, presentation, state, mounted) || !state.writeAllowed || !state.fresh || state.loading || state.busy ||
        state.blocked || state.draft != command
    ) return
    val stamp = state.generation
    val access = state.access
    val held = command.source.source
    // busy makes load return and disables the idle actions until the finally block clears it.
    state.busy = true
    // Cleared before sending, so any write that follows needs a new read.
    state.fresh = false
    state.error = null
    state.notice = null
    review.value = null
    release.value = null
    scope.launch {
        try {
            // The profile is fetched again for the write, behind the same currency check as a
            // read.
            val profile = writeProfile(stamp, access, state, mounted, api) ?: return@launch
            if (!NativeBoardConversationScreenCurrent(state, mounted, stamp, access)) return@launch
            if (profile.status == 401) onSessionExpired()
            // The membership must resolve to the same actor the comment was captured for, and
            // write access must still hold.
            if (state.membership(profile, workspaceId, held.actorId) != held.actorId || !state.writeAllowed) {
                state.error = profile.message ?: "The original active membership could not be confirmed. This comment was not sent."
                return@launch
            }
            // The thread and the roster are both read again before the null check below, so both
            // are passed to the dispatcher as they are now.
            val actual = snapshot(state, api, onSessionExpired, workspaceId, held.actorId, held.boardId, held.seq, mounted, stamp, access)
            val roster = roster(state, api, workspaceId, held.actorId, mounted, stamp, access)
            if (actual == null || roster == null || !NativeBoardConversationScreenCurrent(state, mounted, stamp, access)) return@launch
            // Recorded before the request goes out, so an uncertain outcome still leaves the
            // comment tracked and not resent.
            state.capture(command)
            // Runs on the IO dispatcher. A null result is reported as a changed thread or roster,
            // and the comment is not sent.
            val response = withContext(Dispatchers.IO) { writeResponse(profile, command, actual, roster, stamp, access, state, mounted, api) }
                ?: run {
                    state.error = "The thread or roster changed since review. This comment was not sent."
                    return@launch
                }
            if (!NativeBoardConversationScreenCurrent(state, mounted, stamp, access)) return@launch
            // As in the reads, a 401 reports the expired session, and the receipt parse still
            // runs.
            if (response.status == 401) onSessionExpired()
            state.source(response, held.boardId)
            val receipt = parseNativeBoardCommentReceipt(response, command)
            // Only a parsed receipt that state also accepts counts as acknowledged. Anything else
            // is treated as an uncertain outcome.
            if (receipt != null && state.acknowledge(command, receipt)) {
                state.notice = "The comment was acknowledged. Read the task again before another Board/task write."
            } else {
                state.error = response.message ?: "The comment outcome is uncertain. It will not be resent; read the actual thread."
            }
        } finally {
            // Cleared on every exit, so loads and later actions become possible again.
            state.busy = false
        }
    }
}

/**
 * Fetches the current user for a read. It is wrapped by dispatchNativeBoardCreateRead with this
 * load's currency check.
 */
private suspend fun loadProfile(
    stamp: Long,
    access: Long,
    state: NativeBoardConversationState,
    mounted: MutableState<Boolean>,
    api: ForwardslashApi,
): ApiResponse? = withContext(Dispatchers.IO) {
    dispatchNativeBoardCreateRead(
        { NativeBoardConversationScreenCurrent(state, mounted, stamp, access) },
    ) { api.currentUser() }
}

/**
 * Fetches the current user for a write, behind the same kind of currency check as loadProfile.
 */
private suspend fun writeProfile(
    stamp: Long,
    access: Long,
    state: NativeBoardConversationState,
    mounted: MutableState<Boolean>,
    api: ForwardslashApi,
): ApiResponse? = withContext(Dispatchers.IO) {
    dispatchNativeBoardCreateRead(
        { NativeBoardConversationScreenCurrent(state, mounted, stamp, access) },
    ) { api.currentUser() }
}

/**
 * Besides currency, the guard requires the pending command to still equal this command and no
 * other Board operation to be running. The guard is a lambda, so it reflects state at the moment
 * it is evaluated.
 */
private suspend fun writeResponse(
    profile: ApiResponse,
    command: NativeBoardCommentCommand,
    snapshot: NativeBoardConversationSnapshot,
    roster: NativeBoardMemberRoster,
    stamp: Long,
    access: Long,
    state: NativeBoardConversationState,
    mounted: MutableState<Boolean>,
    api: ForwardslashApi,
): ApiResponse? = dispatchNativeBoardComment(
    profile,
    command,
    snapshot,
    roster,
    { NativeBoardConversationScreenCurrent(state, mounted, stamp, access) && state.pending == command && !state.other },
) {
    api.executeNativeBoardComment(command)
}
