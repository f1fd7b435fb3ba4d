/*
 * The files of one Board task, joined from the NativeBoardAttachment* parts: the header
 * (NativeBoardAttachmentsContent), the banners, the held deletion (DeleteAttachmentContent), one
 * button per task, the chosen task's complete file register and a card per file
 * (NativeBoardAttachmentFileCard: Save, Remove). A read confirms the actor's membership, reads
 * the Board and the chosen task's register, and completes a read a held deletion requires. Remove
 * stages the deletion, its review sends it once (NativeBoardAttachmentRemoveButton); Save asks for a
 * document and writes the verified bytes there (NativeBoardAttachmentSaveRunner). Work captured
 * under an older presentation, generation or access value is dropped.
 */
package ch.forwardslash.android.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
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
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeBoardAttachment
import ch.forwardslash.android.data.NativeBoardAttachmentAuthority
import ch.forwardslash.android.data.NativeBoardAttachmentDelete
import ch.forwardslash.android.data.NativeBoardAttachmentEvidence
import ch.forwardslash.android.data.NativeBoardAttachmentReview
import ch.forwardslash.android.data.NativeBoardAttachmentSave
import ch.forwardslash.android.data.NativeBoardAttachmentsSnapshot
import ch.forwardslash.android.data.NativeBoardConversationPresentation
import ch.forwardslash.android.data.NativeBoardConversationRenderGate
import ch.forwardslash.android.data.currentNativeBoardAttachmentReview
import ch.forwardslash.android.data.nativeBoardAttachmentPresent
import ch.forwardslash.android.data.nativeBoardAttachmentSaveName
import ch.forwardslash.android.data.originalNativeBoardAttachments
import ch.forwardslash.android.data.parseNativeBoardAttachmentDeleteReceipt
import ch.forwardslash.android.data.parseNativeBoardAttachments
import ch.forwardslash.android.data.parseNativeBoardTaskSnapshot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shows a Board's task list and the chosen task's files, with dialogs for removing a file and
 * releasing a held deletion. All reads and writes run in the composition scope and check, after
 * each suspension, that the same mounted presentation, generation and access values still hold.
 */
@Composable
internal fun NativeBoardAttachmentsScreen(
    api: ForwardslashApi, workspaceId: String, boardId: String, state: NativeBoardAttachmentsState,
    onSessionExpired: () -> Unit, onBack: () -> Unit, modifier: Modifier = Modifier,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // The mounted flag is read by every asynchronous check below, so work finishing after the
    // screen has gone is dropped.
    val mounted = remember { mutableStateOf(true) }
    // The save has two steps: a ticket opens the document picker, and the URI picked in it starts
    // the write.
    val saveTicket = remember { mutableStateOf<NativeBoardAttachmentSave?>(null) }
    val saveUri = remember { mutableStateOf<Uri?>(null) }
    val confirmation = remember { mutableStateOf<NativeBoardAttachmentReview?>(null) }
    // Holds the review and the evidence that the release dialog offers to drop.
    val release = remember { mutableStateOf<Pair<NativeBoardAttachmentReview, NativeBoardAttachmentEvidence>?>(null) }
    val gate = remember { NativeBoardConversationRenderGate() }
    // Captured on each composition, so an action compares the generation and access the user
    // actually saw against the gate.
    val render = gate.capture(state.generation, state.access)
    val presenter = state.presentation
    // Redefined on each composition, so every call uses the latest captured render and the state's
    // current presentation.
    fun reload() = load(state, scope, state.presentation, gate, render, mounted, saveUri, confirmation, release, api, boardId, workspaceId, onSessionExpired)
    // Changing the api, Board, lifecycle owner or state disposes the old effect and sets up a new
    // one. state.present is told whether the screen is already started, and the token it returns
    // ties later visibility changes to this presentation. ON_START marks the screen visible and
    // reloads; ON_STOP hides it and closes both dialogs.
    DisposableEffect(api, boardId, owner, state) {
        mounted.value = true
        val token = state.present(owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) { state.visibility(token, true); reload() }
            if (event == Lifecycle.Event.ON_STOP) { state.visibility(token, false); confirmation.value = null; release.value = null }
        }
        owner.lifecycle.addObserver(observer)
        // load returns at once unless state.visible holds, so this first read happens only if the
        // screen is already visible.
        reload()
        // Its result is the effect's dispose step and receives the observer and every holder, so
        // teardown can reach them.
        ScreenDisposeEffect(owner, observer, state, token, mounted, confirmation, release, saveTicket, saveUri)
    }
    val seq = state.selectedSeq
    // Snapshots are stored per Board and task number; the chosen task's files come from its own
    // entry.
    val snapshot = seq?.let { state.snapshots[boardId to it] }
    // Any snapshot of this Board supplies the task list, because each one built by snapshot()
    // carries the Board it read.
    val board = state.snapshots.entries.firstOrNull { it.key.first == boardId }?.value?.source?.board
    LazyColumn(modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        with(NativeBoardAttachmentsContent(state, presenter, gate, render, onBack, scope, api, workspaceId, onSessionExpired, boardId, mounted, saveTicket, saveUri, confirmation, release)) { Render() }
        state.error?.let { with(NativeBoardAttachmentsErrorBanner(it)) { Render() } }
        state.notice?.let { with(NativeBoardAttachmentsNoticeBanner(it)) { Render() } }
        state.visibleOriginal?.let { command ->
            item { Column { with(DeleteAttachmentContent(command, state, presenter, gate, render, mounted, saveTicket, confirmation, release)) { invoke() } } }
        }
        board?.items?.forEach { task ->
            item {
                // Idleness is checked again at click time, because state may have changed since
                // this button was composed; the task already chosen is disabled.
                TextButton(
                    onClick = { if (nativeBoardAttachmentsScreenIdle(state, presenter, gate, render, mounted, saveTicket)) { state.select(presenter, task.seq); reload() } },
                    enabled = nativeBoardAttachmentsScreenIdle(state, presenter, gate, render, mounted, saveTicket) && task.seq != seq,
                ) { Text("#${task.seq} ${task.text}") }
            }
        }
        if (seq != null && snapshot != null) {
            item { NativeBoardAttachmentFilesItem(seq, snapshot) }
            val files = snapshot.files.orEmpty()
            // Items are keyed by attachment id, so a card keeps its identity when the list changes
            // around it.
            items(
                files.size,
                key = AttachmentItemKeyFn({ (it as NativeBoardAttachment).id }, files),
                contentType = AttachmentItemContentTypeFn(AttachmentNoContentType, files),
            ) { index ->
                Card { NativeBoardAttachmentFileCard(files[index], state, presenter, gate, render, snapshot, mounted, saveTicket, confirmation)(this) }
            }
        }
    }
    // A save ticket asks for a document; the bytes are written there once it is picked.
    saveTicket.value?.let { ticket ->
        val launcher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument(ticket.file.contentType)) { uri ->
            if (saveTicket.value == ticket) { if (uri == null) saveTicket.value = null else saveUri.value = uri }
        }
        // Keyed on the ticket's instance, the picker opens once per ticket; a cancelled pick
        // clears the ticket and a picked URI moves on to the write.
        LaunchedEffect(ticket.instance) { launcher.launch(nativeBoardAttachmentSaveName(ticket.file.filename)) }
    }
    val uri = saveUri.value
    // Keyed on the URI and on loading, this effect runs again when a reload ends, so a URI picked
    // during a read is written afterwards. It does nothing without both a URI and a ticket, or
    // while the screen is hidden, busy or loading.
    LaunchedEffect(uri, state.loading) {
        val ticket = saveTicket.value
        if (uri == null || ticket == null || !state.visible || state.busy || state.loading) return@LaunchedEffect
        // Generation and access are taken before the operation begins, so the runner can detect
        // any change that happens during the write.
        val stamp = state.generation
        val access = state.access
        state.beginOperation(false)
        // The session guard is bound to the ticket's presentation, not to the one now showing.
        val session = api.captureNativeBoardAttachmentSessionGuard { current(state, ticket.presentation, mounted, stamp, access) }
        NativeBoardAttachmentSaveRunner(stamp, access, ticket, ticket.presentation, state, onSessionExpired, workspaceId, mounted, api, session, saveTicket, uri, context, saveUri).saveAttachment()
    }
    // Closing only when the same review is still shown keeps a late callback from dismissing a
    // newer review.
    confirmation.value?.let { token ->
        AlertDialog(
            onDismissRequest = { if (confirmation.value == token) confirmation.value = null },
            title = { Text("Remove ${token.command.file.filename}?") },
            text = { Text("Task #${token.command.source.source.seq}, ${token.command.file.size} bytes. The deletion is sent once and cannot be undone.") },
            confirmButton = { NativeBoardAttachmentRemoveButton(token, presenter, state, gate, render, scope, api, workspaceId, onSessionExpired, confirmation, mounted, saveTicket, release)() },
            dismissButton = { TextButton(onClick = { if (confirmation.value == token) confirmation.value = null }) { Text("Keep") } },
        )
    }
    // The dialog closes only if the same review is still shown, the screen is idle and
    // state.release accepts the evidence; otherwise it stays open.
    release.value?.let { (token, evidence) ->
        AlertDialog(
            onDismissRequest = { if (release.value?.first == token) release.value = null },
            title = { Text("Release local deletion tracking?") },
            text = { Text("The file may still be deleted on the server. Releasing sends nothing; a new read is still required.") },
            confirmButton = {
                TextButton(onClick = {
                    if (release.value?.first == token && nativeBoardAttachmentsScreenIdle(state, presenter, gate, render, mounted, saveTicket) && state.release(evidence)) release.value = null
                }) { Text("Release") }
            },
            dismissButton = { TextButton(onClick = { if (release.value?.first == token) release.value = null }) { Text("Keep") } },
        )
    }
}

// The helpers below are the screen's own, shared with its parts in the NativeBoardAttachment* files.

internal fun current(state: NativeBoardAttachmentsState, presenter: String, mounted: MutableState<Boolean>, stamp: Long, access: Long) =
    mounted.value && state.current(presenter, stamp, access)

/**
 * Holds when the presentation is unchanged and the gate finds that the captured render still
 * matches mounted, visibility, generation and access.
 */
internal fun rendered(
    state: NativeBoardAttachmentsState, presenter: String, gate: NativeBoardConversationRenderGate,
    render: NativeBoardConversationPresentation, mounted: MutableState<Boolean>,
) = state.presentation == presenter && gate.current(render, mounted.value, state.visible, state.generation, state.access)

// Actions need the rendered view, a confirmed membership, a fresh read, nothing running and no save under way.
internal fun nativeBoardAttachmentsScreenIdle(
    state: NativeBoardAttachmentsState, presenter: String, gate: NativeBoardConversationRenderGate,
    render: NativeBoardConversationPresentation, mounted: MutableState<Boolean>, saveTicket: MutableState<NativeBoardAttachmentSave?>,
) = rendered(state, presenter, gate, render, mounted) && state.authority != null && state.fresh && !state.loading && !state.busy &&
    saveTicket.value == null

/**
 * A review is valid only while it is still the current confirmation, writes are allowed, the read
 * is fresh, nothing is running and the draft is exactly the reviewed command.
 */
internal fun nativeBoardAttachmentsScreenReviewValid(
    token: NativeBoardAttachmentReview, presenter: String, state: NativeBoardAttachmentsState,
    confirmation: MutableState<NativeBoardAttachmentReview?>, mounted: MutableState<Boolean>,
) = currentNativeBoardAttachmentReview(token, confirmation.value, presenter, mounted.value, state.visible, state.generation, state.access) &&
    state.writeAllowed && state.fresh && !state.loading && !state.busy && state.draft == token.command

// Confirms the actor's active membership in the workspace.
internal suspend fun authorize(
    state: NativeBoardAttachmentsState, workspaceId: String, onSessionExpired: () -> Unit, presenter: String,
    mounted: MutableState<Boolean>, api: ForwardslashApi, stamp: Long, access: Long, actorId: String?,
): NativeBoardAttachmentAuthority? {
    // The ticket is taken before the request, so membership can tie the response to this attempt.
    val ticket = state.beginAuthority()
    val response = withContext(Dispatchers.IO) { api.currentUser() }
    // A stale result returns null without touching the state.
    if (!current(state, presenter, mounted, stamp, access)) return null
    // A 401 reports the expired session but still goes on to membership, which decides the result.
    if (response.status == 401) onSessionExpired()
    return state.membership(ticket, response, workspaceId, actorId) ?: run {
        // Currency is checked again before the error is written, because onSessionExpired may have
        // run in between.
        if (current(state, presenter, mounted, stamp, access)) state.error = response.message ?: "The original active workspace membership could not be confirmed."
        null
    }
}

// Reads the Board and the task's complete file register as one snapshot.
internal suspend fun snapshot(
    state: NativeBoardAttachmentsState, onSessionExpired: () -> Unit, workspaceId: String, api: ForwardslashApi, presenter: String,
    mounted: MutableState<Boolean>, boardId: String, seq: Int, actorId: String, stamp: Long, access: Long,
): NativeBoardAttachmentsSnapshot? {
    // The same check is passed into the register request, so that request can test it too.
    val valid = { current(state, presenter, mounted, stamp, access) }
    val response = withContext(Dispatchers.IO) { api.getNativeTaskBoard(boardId) }
    if (!valid()) return null
    if (response.status == 401) onSessionExpired()
    // Each response is recorded with state.source before it is parsed.
    state.source(response, boardId)
    val source = parseNativeBoardTaskSnapshot(response, workspaceId, actorId, boardId, seq) ?: run {
        state.error = response.message ?: "The complete original Board could not be read."
        return null
    }
    val board = source.board
    // If the Board or the task is missing, a snapshot with no files is stored and the register is
    // not requested; for example, task 1 on an empty Board.
    if (board == null || source.item == null) return NativeBoardAttachmentsSnapshot(source, null).also(state::applySnapshot)
    // The register is addressed by the Board's public id, not by the boardId the screen holds.
    val register = withContext(Dispatchers.IO) { api.getNativeBoardAttachments(board.publicId, seq, valid) }
    if (!valid()) return null
    if (register.status == 401) onSessionExpired()
    state.source(register, boardId)
    val files = parseNativeBoardAttachments(register) ?: run {
        state.error = register.message ?: "The complete task file register could not be read."
        return null
    }
    return NativeBoardAttachmentsSnapshot(source, files).also(state::applySnapshot)
}

// Confirms membership, completes a required read or records evidence for a held deletion or
// upload, then reads the chosen task's files.
internal fun load(
    state: NativeBoardAttachmentsState, scope: CoroutineScope, presenter: String, gate: NativeBoardConversationRenderGate,
    render: NativeBoardConversationPresentation, mounted: MutableState<Boolean>, saveUri: MutableState<Uri?>,
    confirmation: MutableState<NativeBoardAttachmentReview?>, release: MutableState<Pair<NativeBoardAttachmentReview, NativeBoardAttachmentEvidence>?>,
    api: ForwardslashApi, boardId: String?, workspaceId: String, onSessionExpired: () -> Unit,
) {
    // Reads start only for a known Board on the mounted, visible presentation with nothing else
    // running.
    if (boardId == null || !mounted.value || state.presentation != presenter || !state.visible || state.busy || state.loading) return
    val stamp = state.generation
    val access = state.access
    // Both read tickets are taken before the operation begins, so evidence and upload reads can be
    // matched to this load.
    val read = state.beginRead()
    val uploadRead = state.upload.beginRead()
    val original = state.original
    state.beginOperation(true)
    // Starting a read drops a picked save URI and closes both dialogs; a review must be confirmed
    // again after the read.
    saveUri.value = null
    confirmation.value = null
    release.value = null
    scope.launch {
        try {
            // The actor of a held deletion is passed in, so membership is confirmed for that
            // actor.
            val actor = authorize(state, workspaceId, onSessionExpired, presenter, mounted, api, stamp, access, original?.source?.source?.actorId)?.actorId
                ?: return@launch
            // A held deletion's own task, possibly on another Board, is read first and its
            // evidence recorded. If a read was required and this one does not complete it, an
            // error is set, but the load goes on.
            if (original != null) {
                val held = original.source.source
                val actual = snapshot(state, onSessionExpired, workspaceId, api, presenter, mounted, held.boardId, held.seq, actor, stamp, access) ?: return@launch
                state.recordEvidence(original, actual, read)
                if (read.need != null && !state.completeRead(read, actual)) {
                    state.error = "The read does not confirm the deletion yet. Its affected-read barrier remains."
                }
            }
            state.upload.command?.source?.source?.let { held ->
                val actual = snapshot(state, onSessionExpired, workspaceId, api, presenter, mounted, held.boardId, held.seq, actor, stamp, access) ?: return@launch
                state.upload.recordRead(uploadRead, actual)
            }
            // With no task chosen, task 1 is read to learn the task list and the first task is
            // chosen; an empty Board leaves seq null and nothing more is read. If that first task
            // is itself number 1, its register is read twice.
            val seq = state.selectedSeq ?: run {
                val first = snapshot(state, onSessionExpired, workspaceId, api, presenter, mounted, boardId, 1, actor, stamp, access) ?: return@launch
                first.source.board?.items?.firstOrNull()?.seq?.also { state.selectedSeq = it }
            }
            if (seq != null) snapshot(state, onSessionExpired, workspaceId, api, presenter, mounted, boardId, seq, actor, stamp, access) ?: return@launch
            // Marked fresh only when every read finished and the same presentation still holds;
            // any early return leaves fresh unchanged.
            if (current(state, presenter, mounted, stamp, access)) state.fresh = true
        } finally {
            // The finally block ends the operation even when a step returns early or the coroutine
            // is cancelled.
            state.finishOperation(presenter, stamp, access, true)
        }
    }
}

// Sends the reviewed deletion once, after membership and the unchanged register are confirmed.
internal fun nativeBoardAttachmentsScreenRemove(
    state: NativeBoardAttachmentsState, scope: CoroutineScope, presenter: String, gate: NativeBoardConversationRenderGate,
    render: NativeBoardConversationPresentation, mounted: MutableState<Boolean>, saveTicket: MutableState<NativeBoardAttachmentSave?>,
    confirmation: MutableState<NativeBoardAttachmentReview?>, release: MutableState<Pair<NativeBoardAttachmentReview, NativeBoardAttachmentEvidence>?>,
    onSessionExpired: () -> Unit, workspaceId: String, api: ForwardslashApi, command: NativeBoardAttachmentDelete,
) {
    // The command must still be the draft, writes must be allowed and the screen must be idle;
    // otherwise nothing starts.
    if (!nativeBoardAttachmentsScreenIdle(state, presenter, gate, render, mounted, saveTicket) || !state.writeAllowed || state.draft != command) return
    val stamp = state.generation
    val access = state.access
    val held = command.source.source
    // The dialogs close as the operation begins, so the same review cannot be confirmed twice.
    state.beginOperation(false)
    confirmation.value = null
    release.value = null
    scope.launch {
        try {
            val actor = authorize(state, workspaceId, onSessionExpired, presenter, mounted, api, stamp, access, held.actorId)?.actorId ?: return@launch
            // The held task is read again right before the write, so a change since review stops
            // the deletion.
            val actual = snapshot(state, onSessionExpired, workspaceId, api, presenter, mounted, held.boardId, held.seq, actor, stamp, access) ?: return@launch
            // The deletion goes ahead only if the fresh read matches the reviewed source and the
            // file is still present.
            if (!originalNativeBoardAttachments(command.source, actual) || !nativeBoardAttachmentPresent(actual, command.file)) {
                state.error = "The original task or file changed since review. Nothing was deleted."
                return@launch
            }
            val response = withContext(Dispatchers.IO) { requestDeleteAttachment(api, command, stamp, access, state, presenter, mounted) }
            // A result arriving after the presentation changed is neither recorded nor
            // acknowledged.
            if (!current(state, presenter, mounted, stamp, access)) return@launch
            if (response.status == 401) onSessionExpired()
            state.source(response, held.boardId)
            // Without a parsed receipt and an accepted acknowledgement the outcome counts as
            // unknown, and the error says the request will not be sent again.
            if (!parseNativeBoardAttachmentDeleteReceipt(response) || !state.acknowledge(command)) {
                state.error = response.message ?: "The deletion outcome is unknown. It will not be resent; read the actual files."
            }
        } finally {
            // The operation ends here with false, where load passes true.
            state.finishOperation(presenter, stamp, access, false)
        }
    }
}
