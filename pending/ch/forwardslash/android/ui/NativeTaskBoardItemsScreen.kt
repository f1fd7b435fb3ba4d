/*
 * Shows a board's task items in a lazy list and layers three dialogs over it: a task editor, a
 * command review and a release confirmation. Which dialog is open lives in local mutable state
 * holders, which are handed to top-level helpers so they can write into them. Entering and leaving
 * the effect bumps the shared state's generation. Dialog callbacks capture generation, access
 * generation and revision when composed and act only while these still match. Loading starts when
 * the effect is entered and again whenever the readNativeContactChannels gate returns true.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeBoardTaskReview
import ch.forwardslash.android.data.NativeBoardTaskSnapshot
import ch.forwardslash.android.data.currentNativeBoardTaskReview
import ch.forwardslash.android.data.readNativeContactChannels

@Composable fun NativeTaskBoardItemsScreen(
    api: ForwardslashApi, workspaceId: String, boardId: String, state: NativeTaskBoardItemState,
    onSessionExpired: () -> Unit, onBack: () -> Unit, modifier: Modifier = Modifier,
    onRetry: () -> Unit = {}, onDismiss: () -> Unit = {},
) {
    // Coroutines launched by helpers through this scope are cancelled when the screen leaves
    // composition.
    val scope = rememberCoroutineScope(); val owner = LocalLifecycleOwner.current
    // Each holder is kept next to its delegated variable so the same object can be passed to
    // helpers, whose writes then trigger recomposition here.
    val reviewState = remember { mutableStateOf<NativeBoardTaskReview?>(null) }; var review by reviewState
    val releaseState = remember { mutableStateOf<Pair<NativeBoardTaskReview, NativeBoardTaskSnapshot>?>(null) }; var release by releaseState
    val editorKeyState = remember { mutableStateOf<String?>(null) }; val editorKey by editorKeyState
    // The revision is captured per opened editor and used both as the dialog key and in the active
    // check, so callbacks from an earlier dialog instance stop matching.
    val editorRevisionState = remember { mutableStateOf(0L) }; val editorRevision by editorRevisionState
    val queuedState = remember { mutableStateOf(false) }; var queued by queuedState
    // Changing api, boardId, owner or state disposes and reruns this effect, which bumps
    // generation once on dispose and once on re-entry.
    DisposableEffect(api, boardId, owner, state) {
        // Visibility is seeded from the lifecycle's current state here rather than waiting for a
        // later event. Clearing fresh means an earlier read is not counted as current for this
        // generation.
        state.generation += 1; state.visible = owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED); state.fresh = false
        val observer = LifecycleEventObserver { source, event -> onLifecycleEvent(state, scope, queuedState, reviewState, releaseState, editorRevisionState, editorKeyState, boardId, api, onSessionExpired, workspaceId, source, event) }
        // The observer is registered before the first load is started.
        owner.lifecycle.addObserver(observer); load(state, scope, queuedState, reviewState, releaseState, editorRevisionState, editorKeyState, boardId, api, onSessionExpired, workspaceId); onDispose {
            // Bumping generation on dispose lets work begun under the old generation be told
            // apart, and every open dialog is dropped.
            owner.lifecycle.removeObserver(observer); if (state.visible) state.visible = false; state.generation += 1; review = null; release = null; closeEditor(editorRevisionState, editorKeyState)
        }
    }
    // This also runs on first composition. Any change of generation, access or visibility closes
    // the review, release and editor, so no dialog outlives the context it was opened in.
    LaunchedEffect(state.generation, state.accessGeneration, state.visible) { review = null; release = null; closeEditor(editorRevisionState, editorKeyState) }
    // The effect reruns only when these keys change. queued, fresh and error are read by the gate
    // but are not keys, so a change to one of them alone does not rerun it.
    LaunchedEffect(state.visible, state.busy, state.loading, state.requiredRead) {
        if (readNativeContactChannels(state.visible, state.busy, state.loading, queued, state.fresh, state.error != null)) {
            // queued is cleared before the load starts, so only a new request can set it again.
            queued = false; load(state, scope, queuedState, reviewState, releaseState, editorRevisionState, editorKeyState, boardId, api, onSessionExpired, workspaceId)
        }
    }
    // The row content gets the same state holders, which lets row actions open a review, a release
    // or an editor.
    LazyColumn(modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) { items(state, boardId, onBack, onRetry, onDismiss, scope, api, onSessionExpired, workspaceId, queuedState, reviewState, releaseState, editorRevisionState, editorKeyState) }
    // The editor shows only if the key also has an entry in state.editors; a key without an entry
    // shows nothing.
    val activeKey = editorKey; val editor = activeKey?.let { state.editors[it] }
    if (activeKey != null && editor != null) {
        // These values are taken at composition time, and each dialog callback compares them with
        // the current values through active.
        val editorGeneration = state.generation; val editorAccess = state.accessGeneration; val revision = editorRevision
        // Keyed by revision so a reopened editor starts a fresh dialog
        key(revision) {
            // Every callback is gated by active. An update builds a new map with plus instead of
            // mutating, so the state write is observed.
            NativeBoardTaskEditorDialog(editor, { active(editorGeneration, editorAccess, revision, activeKey, state, editorRevisionState, editorKeyState) }, { value -> if (active(editorGeneration, editorAccess, revision, activeKey, state, editorRevisionState, editorKeyState)) state.editors = state.editors + (activeKey to value) }, { if (active(editorGeneration, editorAccess, revision, activeKey, state, editorRevisionState, editorKeyState)) closeEditor(editorRevisionState, editorKeyState) }, { value -> if (active(editorGeneration, editorAccess, revision, activeKey, state, editorRevisionState, editorKeyState)) capture(state, boardId, workspaceId, reviewState, editorRevisionState, editorKeyState, value) })
        }
    }
    val pending = review
    if (pending != null) {
        // Confirm is enabled only if the review is still current, writes are allowed and nothing
        // is loading or busy. In recovery the pending command must equal this command. Otherwise
        // the read must be fresh, not blocked, and the draft must equal it; for example, a draft
        // edited after review disables confirm.
        val commandToSend = pending.command; val enabled = currentNativeBoardTaskReview(pending, review, state.visible, state.generation, state.accessGeneration) && state.writeAllowed && !state.loading && !state.busy && (if (pending.recovering) state.pending == commandToSend else state.fresh && !state.blocked && state.draft == commandToSend)
        val confirm = commandReviewConfirm(pending, state, scope, api, onSessionExpired, workspaceId, boardId, commandToSend, enabled, reviewState, releaseState, editorRevisionState, editorKeyState)
        // Dismissal clears only if review is still this same object, so closing a stale dialog
        // cannot drop a newer one.
        AlertDialog({ if (review == pending) review = null }, { TextButton(confirm) { Text(if (pending.recovering) "Recover verified source" else "Reviewed source command") } }, dismissButton = { TextButton({ if (review == pending) review = null }) { Text("Cancel") } }, title = { Text(if (pending.recovering) "Recover original task field" else "Review one changed task field") }, text = {
            Column(Modifier.heightIn(max = 450.dp).verticalScroll(rememberScrollState())) {
                Text("Original board ${commandToSend.source.boardId}, task#${commandToSend.source.seq}, actor ${commandToSend.source.actorId}")
                Text(commandToSend.payload)
                Text("There is no atomic item revision precondition. " + if (pending.recovering) "Recovery checks current original-actor membership and sends only the exact original body/key. Every refusal preserves the earlier unknown request." else "Current original membership, full target task and board baseline are read before sending. Member/watch changes also recheck the active roster; historical inactive assignees can be removed.")
            }
        })
    }
    val pendingRelease = release
    if (pendingRelease != null) {
        // The release is verified only while the pending command is this source's command and the
        // evidence equals the snapshot on screen. Once a newer read replaces the evidence, confirm
        // receives false.
        val source = pendingRelease.first; val snapshot = pendingRelease.second; val currentRelease = release; val verifiedPending = currentNativeBoardTaskReview(source, currentRelease?.first, state.visible, state.generation, state.accessGeneration) && state.pending == source.command && state.evidence == snapshot && state.fresh && !state.loading && !state.busy
        val confirm = releaseConfirm(source, state, snapshot, scope, api, onSessionExpired, workspaceId, boardId, verifiedPending, releaseState, queuedState, reviewState, editorRevisionState, editorKeyState)
        // Dismissal compares the pair by equality, so only the release being shown is cleared.
        AlertDialog({ if (release == (source to snapshot)) release = null }, { TextButton(confirm) { Text("Stop local tracking") } }, dismissButton = { TextButton({ if (release == (source to snapshot)) release = null }) { Text("Cancel") } }, title = { Text("Release locally tracked original source") }, text = {
            Column(Modifier.heightIn(max = 450.dp).verticalScroll(rememberScrollState())) {
                val board = snapshot.board; Text("Original board ${source.command.source.boardId}, task#${source.command.source.seq}, field ${source.command.field}"); Text(source.command.payload)
                // A null board is shown as a not-found read instead of details.
                Text(if (board != null) "Current board: ${board.title}; visibility ${board.privacy}; archived ${board.archivedAt ?: "No"}" else "Actual scoped board GET returned404.")
                val item = snapshot.item
                // With no item, the dialog says that its absence proves nothing about the request.
                // Otherwise it lists every field, with tags numbered from one in their stored
                // order.
                if (item == null) Text("Original task absent from the complete current board read. Absence is not acknowledgement.")
                else { Text("Actual task#${item.seq}: ${item.text}"); Text("Description: ${item.description ?: "None"}"); Text("Status: ${item.status ?: "None"}; priority ${item.priority}; due ${item.due ?: "None"}"); Text("Tags in order:"); item.tags.forEachIndexed { index, value -> Text("${index + 1}. $value") }; Text("Assigned members: ${item.assignees.joinToString().ifEmpty { "None" }}; watchers: ${item.watchers.joinToString().ifEmpty { "None" }}"); Text("Created ${item.createdAt}; updated ${item.updatedAt}; completed ${item.completedAt ?: "No"}") }
                Text("Stop local tracking only? The original request may still finish. Current state or absence prove neither success nor failure. No cancellation, rollback or resend is sent. A separately begun original-source read remains required before another board/task write.")
            }
        })
    }
}
