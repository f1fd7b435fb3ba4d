/*
 * Renders a Compose screen that reads one Board's source and the actor's membership, lets the user
 * prepare a single lifecycle change (a new name or a completed status), confirm it in a dialog and
 * send it as a mutation. All durable data lives in the passed NativeBoardLifecycleState. The
 * remembered values here only drive the dialogs and the name editor. Each asynchronous step
 * records state.generation and state.accessGeneration before it starts and checks them again
 * afterwards through current, so results that arrive after a stop, a dispose or a newer read are
 * dropped. Lifecycle events and two effects call load, prepare fills state.draft, the confirm
 * dialog calls write, and an unconfirmed pending intent can be retried or compared with changed
 * evidence.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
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
import ch.forwardslash.android.data.NativeBoardLifecycleCommand
import ch.forwardslash.android.data.NativeBoardLifecycleReview
import ch.forwardslash.android.data.NativeBoardTaskSnapshot
import ch.forwardslash.android.data.captureNativeBoardLifecycle
import ch.forwardslash.android.data.currentNativeBoardLifecycleReview
import ch.forwardslash.android.data.currentNativeMeetingNotesEditor
import ch.forwardslash.android.data.currentNativeMeetingNotesResponse
import ch.forwardslash.android.data.parseNativeBoardTaskSnapshot
import ch.forwardslash.android.data.sameNativeBoardLifecycleSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * onSessionExpired is called on every 401, whether it comes from the membership read, the Board
 * read or the mutation. The response is still passed on to state afterwards.
 */
@Composable
fun NativeBoardLifecycleScreen(
    api: ForwardslashApi, workspaceId: String, boardId: String,
    state: NativeBoardLifecycleState, onSessionExpired: () -> Unit,
    onBack: () -> Unit, onOpenFields: () -> Unit,
    modifier: Modifier = Modifier, onDismiss: () -> Unit = {},
) {
    val scope = rememberCoroutineScope()
    val owner = LocalLifecycleOwner.current
    // Holds the command shown in the confirm or retry dialog, tagged with the generations it was
    // opened under. Null hides the dialog.
    val review = remember { mutableStateOf<NativeBoardLifecycleReview?>(null) }
    // Pairs a recovering pending intent with the state.evidence value held when "Review changed
    // Board" was clicked. It drives the changed-Board dialog.
    val snapshot = remember {
        mutableStateOf<Pair<NativeBoardLifecycleReview, NativeBoardTaskSnapshot>?>(null)
    }
    val nameEditorOpen = remember { mutableStateOf(false) }
    // Incremented on every open and close of the name editor, so a name dialog composed for an
    // earlier opening no longer counts as active.
    val nameEditorGeneration = remember { mutableStateOf(0L) }
    // Set when a load is requested while another read is still running.
    val reloadQueued = remember { mutableStateOf(false) }

    // Passes visibility, the generations captured when work began and the live generations to
    // currentNativeMeetingNotesResponse. Every coroutine here checks it after each suspension and
    // stops when it returns false.
    fun current(generation: Long, accessGeneration: Long) = currentNativeMeetingNotesResponse(
        state.visible, state.generation, generation, state.accessGeneration, accessGeneration)

    fun closeEditor() = closeEditor(nameEditorGeneration, nameEditorOpen)

    // Returns whatever state.membership yields. load treats a non-null result as the actor id and
    // skips the Board read on null.
    fun member(id: String, response: ApiResponse, detail: String? = null): String? {
        if (response.status == 401) onSessionExpired()
        return state.membership(response, id, detail)
    }

    // Reports a 401 before handing the response to state.source. readSnapshot always passes force
    // = true.
    fun source(response: ApiResponse, id: String, force: Boolean = false) {
        if (response.status == 401) onSessionExpired()
        state.source(response, id, force)
    }

    // Returns null when the generations moved or the response could not be parsed. Only a parsed
    // snapshot is applied to state.
    suspend fun readSnapshot(
        actorId: String, generation: Long, accessGeneration: Long,
    ): NativeBoardTaskSnapshot? {
        val response = withContext(Dispatchers.IO) {
            api.getNativeTaskBoard(boardId)
        }
        if (!current(generation, accessGeneration)) return null
        source(response, boardId, force = true)
        // Checked again after state.source, so the snapshot is applied only if the read is still
        // current at that point.
        if (!current(generation, accessGeneration)) return null
        val result = parseNativeBoardTaskSnapshot(
            response, workspaceId, actorId, boardId, 1)
        // On a parse failure the server message, or the fallback text, becomes the error.
        // Returning null also makes load skip finishRefresh.
        if (result == null) {
            state.error = response.message
                ?: "The complete original Board source could not be read."
            return result
        }
        state.applySnapshot(result)
        return result
    }

    // Starts a read only while the screen is visible and no write is running. Requests that arrive
    // during a read collapse into one queued rerun.
    fun load() {
        if (state.visible && !state.busy) {
            if (state.loading) {
                reloadQueued.value = true
            } else {
                // requiredRead and pending are captured before the read, so finishRefresh receives
                // the values that held when this read began.
                val generation = state.generation
                val accessGeneration = state.accessGeneration
                val requiredRead = state.requiredRead
                val pending = state.pending
                // Setting loading and clearing fresh first disables idle() and write until
                // finishRefresh runs. Clearing the dialogs and the editor stops anything from
                // being confirmed against the old baseline.
                state.loading = true
                state.fresh = false
                state.error = null
                review.value = null
                snapshot.value = null
                closeEditor()
                scope.launch {
                    try {
                        val actorId = member(
                            workspaceId,
                            withContext(Dispatchers.IO) { api.currentUser() },
                        )
                        // The conditions short-circuit. Without a membership no Board read
                        // happens, and finishRefresh runs only when both reads succeeded and the
                        // generations were unchanged at the end.
                        if (actorId != null && current(generation, accessGeneration) &&
                            readSnapshot(actorId, generation, accessGeneration) != null &&
                            current(generation, accessGeneration)
                        ) {
                            state.finishRefresh(requiredRead, pending)
                        }
                    } finally {
                        state.loading = false
                        if (reloadQueued.value) {
                            reloadQueued.value = false
                            load()
                        }
                    }
                }
            }
        }
    }

    fun idle() = idle(state)

    fun prepare(field: String, value: String = "") =
        prepare(state, boardId, workspaceId, review, nameEditorGeneration, nameEditorOpen, field, value)

    // Runs in two modes. A retry needs the command to equal state.pending. A first write needs
    // fresh, not blocked, and the command to equal state.draft.
    fun write(commandToWrite: NativeBoardLifecycleCommand, recovering: Boolean) {
        if (state.visible && state.writeAllowed && !state.loading && !state.busy && !state.other) {
            if (recovering) {
                if (state.pending != commandToWrite) return
            } else if (!state.fresh || state.blocked || state.draft != commandToWrite) {
                // The clicked command must be the command that was reviewed.
                return
            }
            val generation = state.generation
            val accessGeneration = state.accessGeneration
            // busy and a cleared fresh block further reads, edits and writes until the mutation
            // finishes. Dialogs close so the same command cannot be sent twice.
            state.busy = true
            state.fresh = false
            state.error = null
            state.notice = null
            review.value = null
            snapshot.value = null
            closeEditor()
            scope.launch {
                try {
                    val response = withContext(Dispatchers.IO) {
                        api.executeNativeBoardLifecycle(commandToWrite)
                    }
                    if (response.status == 401) onSessionExpired()
                    // A 401 is always reported, but completeMutation runs only while still
                    // current. busy is released in finally either way.
                    if (current(generation, accessGeneration)) {
                        state.completeMutation(response, commandToWrite, recovering)
                    }
                } finally {
                    state.busy = false
                }
            }
        }
    }

    // Any change of api, boardId, owner or state disposes this effect and runs it again. The
    // generation bump makes work from the previous setup stale.
    DisposableEffect(api, boardId, owner, state) {
        state.generation += 1
        state.visible = owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        state.fresh = false
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // ON_START starts a new generation and reloads. ON_STOP starts a new generation,
                // hides the screen and drops the dialogs and the editor, so nothing can be
                // confirmed while in the background.
                Lifecycle.Event.ON_START -> {
                    state.generation += 1
                    state.visible = true
                    state.fresh = false
                    load()
                }
                Lifecycle.Event.ON_STOP -> {
                    state.generation += 1
                    state.visible = false
                    state.fresh = false
                    review.value = null
                    snapshot.value = null
                    closeEditor()
                }
                else -> Unit
            }
        }
        owner.lifecycle.addObserver(observer)
        load()
        // The generation bump on dispose makes any coroutine still running fail current, so its
        // result is not applied.
        onDispose {
            owner.lifecycle.removeObserver(observer)
            state.generation += 1
            review.value = null
            snapshot.value = null
            closeEditor()
        }
    }
    // A new read generation, an access change or a visibility change closes every dialog.
    LaunchedEffect(state.generation, state.accessGeneration, state.visible) {
        // Dialogs belong to the read generation that opened them.
        review.value = null
        snapshot.value = null
        closeEditor()
    }
    // Catches a queued reload whose conditions only cleared later, re-checking whenever
    // visibility, busy, loading or requiredRead change.
    LaunchedEffect(state.visible, state.busy, state.loading, state.requiredRead) {
        if (reloadQueued.value && state.visible && !state.busy && !state.loading) {
            reloadQueued.value = false
            load()
        }
    }

    LazyColumn(
        modifier.fillMaxSize().padding(20.dp, 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item {
            Row {
                TextButton(onClick = onBack) { Text("Back") }
                Text("Board confirmation", style = MaterialTheme.typography.titleLarge)
            }
        }
        item {
            Row {
                // Rereading is disabled during a write and while another Board operation is in
                // progress.
                TextButton(onClick = { load() }, enabled = !state.busy && !state.other) {
                    Text("Reread original")
                }
                TextButton(onClick = onOpenFields, enabled = !state.busy) {
                    Text("Open Field Configuration")
                }
                TextButton(onClick = onDismiss) { Text("Close") }
            }
        }
        if (state.other) item {
            Text(
                "Another Board operation is in progress.",
                color = MaterialTheme.colorScheme.error,
            )
        }
        if (state.authorized && !state.writeAllowed) item {
            Text(
                "This account can read but not change this Board.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        state.error?.let { item {
            Text(
                it, color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        } }
        state.notice?.let { item { Text(it, style = MaterialTheme.typography.bodySmall) } }
        state.requiredRead?.let { item {
            Text("A new read is required: $it", style = MaterialTheme.typography.bodySmall)
        } }
        // A pending intent can be retried as the same command through the recovering dialog.
        // "Review changed Board" appears only when the state is blocked and evidence exists.
        state.pending?.let { intent ->
            item {
                Column {
                    Text(
                        "Board write was not confirmed.",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Text("Intent ${intent.key}", style = MaterialTheme.typography.bodySmall)
                    Button(
                        onClick = {
                            review.value = NativeBoardLifecycleReview(
                                intent, state.generation, state.accessGeneration, recovering = true)
                        },
                        enabled = state.authorized && state.writeAllowed && !state.busy && !state.loading,
                    ) { Text("Retry same intent") }
                    val evidence = state.evidence
                    if (state.blocked && evidence != null) {
                        TextButton(onClick = {
                            snapshot.value = NativeBoardLifecycleReview(
                                intent, state.generation, state.accessGeneration, recovering = true,
                            ) to evidence
                        }) { Text("Review changed Board") }
                    }
                }
            }
        }
        // The draft is offered only when no intent is pending, so a pending retry always takes
        // precedence.
        state.draft?.takeIf { state.pending == null }?.let { draft ->
            item {
                Column {
                    Text("Unsaved draft", style = MaterialTheme.typography.bodySmall)
                    Button(
                        onClick = {
                            review.value = NativeBoardLifecycleReview(
                                draft, state.generation, state.accessGeneration)
                        },
                        enabled = idle(),
                    ) { Text("Review draft") }
                }
            }
        }
        val board = state.boards[boardId]
        if (board != null) {
            item {
                Column {
                    BoardOwnerActions(board, state, boardId, workspaceId, nameEditorGeneration, nameEditorOpen, review)(this@item)
                    Button(
                        onClick = { prepare("fields.status", "completed") },
                        enabled = idle(),
                    ) { Text("Review completed Status") }
                }
            }
        } else {
            item {
                Text(
                    "The original Board has not been read yet.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }

    // Generations are captured when the dialog is composed. active() also needs the editor
    // generation unchanged and the editor open. Typing writes a copy into state.names, and Save
    // prepares a "name" change from the current draft.
    if (nameEditorOpen.value) state.names[boardId]?.let { draft ->
        val generation = state.generation
        val accessGeneration = state.accessGeneration
        val draftGeneration = nameEditorGeneration.value
        fun active() = current(generation, accessGeneration) &&
            currentNativeMeetingNotesEditor(
                nameEditorGeneration.value, draftGeneration, nameEditorOpen.value) &&
            idle()
        AlertDialog(
            onDismissRequest = {
                if (active()) closeEditor()
            },
            title = { Text("Edit Board name") },
            confirmButton = { TextButton(
                onClick = { if (active()) prepare("title", draft.value) },
                enabled = active(),
            ) { Text("Save") } },
            dismissButton = { TextButton(
                onClick = {
                    if (active()) closeEditor()
                },
            ) { Text("Cancel") } },
            text = {
                OutlinedTextField(
                    value = draft.value,
                    onValueChange = { if (active()) state.names = state.names + (boardId to draft.copy(value = it)) },
                    enabled = active(),
                )
            },
        )
    }

    review.value?.let { reviewed ->
        val command = reviewed.command
        // Recomputed on each composition with the same guards write applies, so Confirm is enabled
        // only when write would proceed. write still checks them again.
        val current = currentNativeBoardLifecycleReview(
            reviewed, review.value, state.visible, state.generation, state.accessGeneration) &&
            state.writeAllowed && !state.loading && !state.busy && !state.other &&
            (if (reviewed.recovering) state.pending == command else
                state.fresh && !state.blocked && state.draft == command)
        AlertDialog(
            onDismissRequest = { if (review.value == reviewed) review.value = null },
            title = {
                Text(if (reviewed.recovering) "Retry owner Board write" else "Confirm owner Board write")
            },
            confirmButton = { TextButton(
                onClick = {
                    if (current) write(command, reviewed.recovering)
                },
                enabled = current,
            ) { Text(if (reviewed.recovering) "Retry" else "Confirm") } },
            dismissButton = { TextButton(
                onClick = { if (review.value == reviewed) review.value = null },
            ) { Text("Discard") } },
            text = {
                Text(
                    if (reviewed.recovering) "Retry intent ${command.key}."
                    else "Write intent ${command.key}.",
                )
            },
        )
    }

    // Stays valid only while the intent is still pending with the same evidence and the state is
    // fresh and idle. Confirming closes the dialog and reads a new baseline, while Keep only
    // closes it.
    snapshot.value?.let { (reviewed, evidence) ->
        val current = currentNativeBoardLifecycleReview(
            reviewed, snapshot.value?.first, state.visible,
            state.generation, state.accessGeneration) && state.pending == reviewed.command &&
            state.evidence == evidence && state.fresh && !state.loading && !state.busy
        AlertDialog(
            onDismissRequest = { if (snapshot.value == reviewed to evidence) snapshot.value = null },
            title = { Text("Changed Board") },
            confirmButton = { TextButton(
                onClick = { if (current && snapshot.value == reviewed to evidence) {
                    snapshot.value = null
                    load()
                } },
                enabled = current,
            ) { Text("Read a new baseline") } },
            dismissButton = { TextButton(
                onClick = { if (snapshot.value == reviewed to evidence) snapshot.value = null },
            ) { Text("Keep") } },
            text = {
                Text(
                    "The original Board source changed after intent " +
                        "${reviewed.command.key} was reviewed.",
                )
            },
        )
    }
}

// The screen's edit gate, original source, review preparation and editor closing, shared with the
// board's owner actions (BoardOwnerActions.kt).

// Gates every action that starts a new edit. It needs a fresh, authorized, writable, visible
// state with no read, write or held intent in progress.
internal fun idle(state: NativeBoardLifecycleState) = state.visible && state.authorized && state.writeAllowed && state.fresh &&
    !state.loading && !state.busy && !state.holdsIntent

// Rebuilds the Board snapshot from state.boards and state.actorId. It is null until a read has
// stored both.
internal fun originalSource(state: NativeBoardLifecycleState, boardId: String, workspaceId: String): NativeBoardTaskSnapshot? {
    val board = state.boards[boardId] ?: return null
    val actorId = state.actorId ?: return null
    return NativeBoardTaskSnapshot(workspaceId, actorId, boardId, 1, board)
}

// The generation is bumped before the editor is hidden, so active() in an already composed
// name dialog fails at once.
internal fun closeEditor(editorGeneration: MutableState<Long>, editorOpen: MutableState<Boolean>) {
    editorGeneration.value += 1
    editorOpen.value = false
}

// The captured command is compared with a newly rebuilt source, and a mismatch throws. That
// exception, like any thrown by captureNativeBoardLifecycle, becomes state.error through onFailure.
internal fun prepare(
    state: NativeBoardLifecycleState, boardId: String, workspaceId: String,
    review: MutableState<NativeBoardLifecycleReview?>, editorGeneration: MutableState<Long>,
    editorOpen: MutableState<Boolean>, field: String, value: String = "",
) {
    val latest = originalSource(state, boardId, workspaceId)
    if (idle(state) && latest != null) runCatching {
            val reviewedCommand = captureNativeBoardLifecycle(latest, field, value)
            val currentSource = originalSource(state, boardId, workspaceId)
            if (currentSource == null ||
                !sameNativeBoardLifecycleSource(reviewedCommand, currentSource)
            ) throw IllegalArgumentException(
                "The original Board or task set changed. Keep or discard the old name draft, " +
                    "then read a new baseline.")
            reviewedCommand
        }.onSuccess { reviewedCommand ->
            state.draft = reviewedCommand
            // On success the draft is stored and the confirm dialog opens, tagged with the
            // current generations. The name editor closes because its change now lives in the
            // draft.
            review.value = NativeBoardLifecycleReview(
                reviewedCommand, state.generation, state.accessGeneration)
            closeEditor(editorGeneration, editorOpen)
        }.onFailure { e ->
            state.error = e.message ?: "Review one changed Board field."
        }
}
