/*
 * Shows one contact's email and phone channels and lets the user edit, review and submit channel
 * changes, or release local tracking of an uncertain earlier submission. Reads start in load,
 * which confirms workspace membership through the profile call and then fetches contact snapshots
 * into the shared NativeContactChannelState. Writes pass through open, the editor dialog, capture,
 * the review dialog and then write, which confirms membership and the source snapshot again just
 * before sending. Every coroutine records state.generation and state.accessGeneration when it
 * starts and drops its results once isCurrent fails. Lifecycle events, disposal and key changes
 * bump the generation, so work that is still in flight goes stale.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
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
import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeContactChannel
import ch.forwardslash.android.data.NativeContactChannelCommand
import ch.forwardslash.android.data.NativeContactChannelEditor
import ch.forwardslash.android.data.NativeContactChannelReview
import ch.forwardslash.android.data.NativeContactChannelSnapshot
import ch.forwardslash.android.data.captureNativeContactChannel
import ch.forwardslash.android.data.currentNativeContactChannelReview
import ch.forwardslash.android.data.currentNativeMeetingNotesEditor
import ch.forwardslash.android.data.currentNativeMeetingNotesResponse
import ch.forwardslash.android.data.nativeContactChannelRequest
import ch.forwardslash.android.data.parseNativeContactChannelReceipt
import ch.forwardslash.android.data.parseNativeContactChannelSnapshot
import ch.forwardslash.android.data.readNativeContactChannels
import ch.forwardslash.android.data.reloadNativeMeetingNotes
import ch.forwardslash.android.data.retainNativeMeetingNotesCommand
import ch.forwardslash.android.data.sameNativeContactChannelSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Runs the channel command inside a coroutine scope and returns the API response.
internal suspend fun CoroutineScope.executeNativeContactChannelResponse(
    api: ForwardslashApi,
    command: NativeContactChannelCommand,
): ApiResponse = api.executeNativeContactChannel(command)

/**
 * Entry composable. The caller-owned state outlives this composition, while the dialog tokens and
 * editor selection below live only in local remembered state.
 */
@Composable
fun NativeContactChannelsScreen(
    api: ForwardslashApi,
    workspaceId: String,
    contactId: String,
    state: NativeContactChannelState,
    onSessionExpired: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The scope is cancelled when the composable leaves composition, which also cancels any
    // launched load or write. Their finally blocks still run and clear the loading or busy flags.
    val scope = rememberCoroutineScope()
    val owner = LocalLifecycleOwner.current
    // Token behind the review dialog. It is null when no review is shown and is cleared whenever
    // the generation, the access generation or the visibility changes.
    val reviewState = remember { mutableStateOf<NativeContactChannelReview?>(null) }
    var review by reviewState
    // Pairs a token for the pending command with the snapshot captured as evidence when the
    // release was opened. The release dialog compares both against the live state before it allows
    // confirmation.
    val releaseState = remember { mutableStateOf<Pair<NativeContactChannelReview, NativeContactChannelSnapshot>?>(null) }
    var release by releaseState
    // Increases on every open and close. Dialog instances keyed by an older value become inert,
    // even when the same editor key is reopened.
    var editorRevision by remember { mutableStateOf(0L) }
    // Selects which entry in state.editors is shown as a dialog. Null means no editor is open,
    // while the stored editors stay in state.
    var editorKey by remember { mutableStateOf<String?>(null) }
    // Set when a load is requested while another is running. The request is run later, either by
    // load's finally block or by the read effect, instead of starting overlapping reads.
    var queuedReload by remember { mutableStateOf(false) }

    // Delegates to currentNativeMeetingNotesResponse with the stamps taken at launch and the live
    // values. A false result means the work belongs to an earlier screen generation or access
    // generation and must be discarded.
    fun isCurrent(stamp: Long, access: Long): Boolean = currentNativeMeetingNotesResponse(
        state.visible,
        state.generation,
        stamp,
        state.accessGeneration,
        access,
    )

    // Bumping the revision invalidates the open dialog's closures, so its late callbacks cannot
    // touch the editor that is shown next.
    fun closeEditor() {
        editorRevision += 1L
        editorKey = null
    }

    // Gate for every user-started action. It requires a visible, authorized and fresh screen with
    // no load, write or held intent in progress.
    fun isIdle(): Boolean = state.visible && state.authorized && state.fresh && !state.loading && !state.busy && !state.holdsIntent

    // A 401 response triggers onSessionExpired, but membership is still resolved from the
    // response. A null result means the membership could not be confirmed.
    fun member(response: ApiResponse, actorId: String? = null): String? {
        if (response.status == 401) onSessionExpired()
        return state.membership(response, workspaceId, actorId)
    }

    // Same 401 handling as member. The response is then recorded against the contact id through
    // state.source.
    fun source(response: ApiResponse, id: String, onCurrentWorkspace: Boolean = false) {
        if (response.status == 401) onSessionExpired()
        state.source(response, id, onCurrentWorkspace)
    }

    // Fetches contact detail on the IO dispatcher. A null result means either a stale screen or an
    // unparseable response, and only the second case sets an error. Currency is checked again
    // after state.source so that a snapshot is never applied to a screen that went stale during
    // that call.
    suspend fun snapshot(id: String, actorId: String, stamp: Long, access: Long): NativeContactChannelSnapshot? {
        val response = withContext(Dispatchers.IO) { api.contactDetail(id) }
        if (!isCurrent(stamp, access)) return null
        source(response, id, onCurrentWorkspace = true)
        if (!isCurrent(stamp, access)) return null
        val fetched = parseNativeContactChannelSnapshot(response, workspaceId, actorId, id)
        if (fetched == null) {
            state.error = response.message ?: "The complete scoped contact and channel sets could not be read."
            return null
        }
        state.applySnapshot(fetched)
        return fetched
    }

    // Overlapping loads are coalesced: a call during a load only sets queuedReload. A call while
    // busy or hidden is ignored.
    fun load() {
        if (!state.visible || state.busy) return
        if (state.loading) {
            queuedReload = true
            return
        }
        // The stamps, requiredRead and pending are captured before launch, so later changes to
        // them cannot mix into this read.
        val stamp = state.generation
        val access = state.accessGeneration
        val required = state.requiredRead
        val pending = state.pending
        // Clearing fresh here disables writes and confirmations until this read completes
        // successfully, and any open dialogs are dropped.
        state.loading = true
        state.fresh = false
        state.error = null
        review = null
        release = null
        closeEditor()
        scope.launch {
            try {
                // A required read takes precedence over the pending command when choosing which
                // contact to verify.
                val command = required?.command ?: pending
                val response = withContext(Dispatchers.IO) { api.currentUser() }
                if (!isCurrent(stamp, access)) return@launch
                // When a command exists, membership is checked against the actor that created it,
                // not just any current actor.
                val actorId = member(response, command?.source?.actorId) ?: run {
                    state.error = response.message ?: "The original active workspace membership could not be confirmed."
                    return@launch
                }
                if (command != null) {
                    val fetched = snapshot(command.source.contactId, actorId, stamp, access) ?: return@launch
                    if (!isCurrent(stamp, access)) return@launch
                    // Evidence is stored only if the pending command is still the one captured at
                    // launch. That prevents a reply meant for an older pending command from
                    // enabling the release dialog for a newer one.
                    if (required != null) state.completeRead(required, fetched) else if (state.pending == pending) state.evidence = fetched
                    // When the command targets a different contact, this screen's own contact is
                    // also fetched so its list reflects current data.
                    if (command.source.contactId != contactId) snapshot(contactId, actorId, stamp, access) ?: return@launch
                } else {
                    snapshot(contactId, actorId, stamp, access) ?: return@launch
                }
                // Every early return above leaves fresh false, so only a fully completed and
                // still-current read re-enables editing.
                if (isCurrent(stamp, access)) state.fresh = true
            } finally {
                // Loading is cleared on every path, including stale, failed and cancelled reads.
                // reloadNativeMeetingNotes then decides from the queued flag, the busy and visible
                // flags and the stamps whether the queued reload should run now.
                state.loading = false
                if (
                    reloadNativeMeetingNotes(
                        queuedReload,
                        state.busy,
                        state.visible,
                        state.generation,
                        stamp,
                        state.accessGeneration,
                        access,
                    )
                ) {
                    // The flag is cleared before the recursive call so that a finished reload does
                    // not trigger itself again.
                    queuedReload = false
                    load()
                }
            }
        }
    }

    // The effect restarts when the api, the contact, the lifecycle owner or the state object
    // changes. Each start bumps the generation so results from the previous key set are ignored.
    // Visibility starts from whether the lifecycle is already at least STARTED.
    DisposableEffect(api, contactId, owner, state) {
        state.generation += 1L
        state.visible = owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        state.fresh = false
        // ON_START and ON_STOP both bump the generation. A stop therefore orphans in-flight reads
        // or writes and closes the dialogs, and a start reloads from scratch.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> {
                    state.generation += 1L
                    state.visible = true
                    state.fresh = false
                    load()
                }
                Lifecycle.Event.ON_STOP -> {
                    state.generation += 1L
                    state.visible = false
                    state.fresh = false
                    review = null
                    release = null
                    closeEditor()
                }
                else -> Unit
            }
        }
        owner.lifecycle.addObserver(observer)
        // When the lifecycle is not yet started, this call returns at once because the screen is
        // not visible, and ON_START performs the first real load.
        load()
        // Disposal removes the observer and bumps the generation, so coroutines still running drop
        // their results.
        onDispose {
            owner.lifecycle.removeObserver(observer)
            state.generation += 1L
            review = null
            release = null
            closeEditor()
        }
    }

    // Review and release tokens carry the stamps they were created under. Clearing them on any
    // stamp or visibility change keeps a dialog from being confirmed against a newer generation.
    LaunchedEffect(state.generation, state.accessGeneration, state.visible) {
        review = null
        release = null
        closeEditor()
    }
    // This effect re-runs when visibility, busy, loading or requiredRead changes.
    // readNativeContactChannels weighs those flags together with the queued flag, freshness and
    // whether an error is shown to decide whether to load.
    LaunchedEffect(state.visible, state.busy, state.loading, state.requiredRead) {
        if (readNativeContactChannels(state.visible, state.busy, state.loading, queuedReload, state.fresh, state.error != null)) {
            queuedReload = false
            load()
        }
    }

    // Opening builds a key such as "c1:emails:new:add" or "c1:phones:p7:remove". An editor already
    // stored under that key is reused, so unsaved edits survive closing and reopening. Nothing
    // opens unless the screen is idle and the contact has a snapshot.
    fun open(contactId: String, kind: String, action: String, channel: NativeContactChannel? = null) {
        if (!isIdle()) return
        val source = state.snapshots[contactId] ?: return
        val key = "$contactId:$kind:${channel?.id ?: "new"}:$action"
        if (state.editors[key] == null) {
            state.editors = state.editors + (key to NativeContactChannelEditor(source = source, kind = kind, action = action, targetId = channel?.id))
        }
        // The revision is bumped even for the same key, so the dialog is recreated from the stored
        // editor with new remembered state.
        editorRevision += 1L
        editorKey = key
    }

    // Runs only when idle. An exception from captureNativeContactChannel, or a command whose
    // source no longer matches this contact's current snapshot, is reported through state.error.
    // On success the draft is stored, a review token is issued with the current stamps and the
    // editor is closed.
    fun capture(editor: NativeContactChannelEditor) {
        if (!isIdle()) return
        runCatching {
            val command = captureNativeContactChannel(editor)
            val current = state.snapshots[contactId]
            require(current != null && sameNativeContactChannelSource(command, current)) {
                "The original peer channel set changed. Keep or discard the editor, then explicitly start from current source."
            }
            command
        }.onSuccess { command ->
            state.draft = command
            review = NativeContactChannelReview(command, state.generation, state.accessGeneration)
            closeEditor()
        }.onFailure { error ->
            state.error = error.message ?: "Review the original channel fields and replacement."
        }
    }

    // The draft must equal the reviewed command, so a review left over from an older draft cannot
    // submit. A stale, loading, busy or blocked screen also sends nothing.
    fun write(command: NativeContactChannelCommand) {
        if (!state.visible || !state.fresh || state.loading || state.busy || state.blocked || state.draft != command) return
        val stamp = state.generation
        val access = state.accessGeneration
        state.busy = true
        state.fresh = false
        state.error = null
        state.notice = null
        review = null
        release = null
        closeEditor()
        scope.launch {
            try {
                // Membership is re-read, and the actor must match the command's original actor
                // exactly. Otherwise the attempt stops before anything is sent.
                val response = withContext(Dispatchers.IO) { api.currentUser() }
                if (!isCurrent(stamp, access)) return@launch
                val actorId = member(response, command.source.actorId)
                if (actorId != command.source.actorId) {
                    state.error = response.message ?: "Original active membership could not be confirmed. This attempt was not sent."
                    return@launch
                }
                // The contact is fetched again and compared with the command's recorded source.
                // Any change, including a peer's primary flag or status, aborts the attempt
                // without sending.
                val fetched = snapshot(command.source.contactId, command.source.actorId, stamp, access) ?: return@launch
                if (!isCurrent(stamp, access)) return@launch
                if (!sameNativeContactChannelSource(command, fetched)) {
                    state.error = "The original channel set changed, including a peer's primary/status. This attempt was not sent; review a new original draft."
                    return@launch
                }
                // The command is handed to state.capture only after every check has passed,
                // immediately before the request goes out.
                state.capture(command)
                val result = withContext(Dispatchers.IO) { executeNativeContactChannelResponse(api, command) }
                // If the screen went stale while the request was in flight, the result is not
                // applied here at all.
                if (!isCurrent(stamp, access)) return@launch
                source(result, command.source.contactId)
                val receipt = parseNativeContactChannelReceipt(result, command)
                // Success requires both a parseable receipt and state.acknowledge returning true.
                // Otherwise rejectInitial runs only when retainNativeMeetingNotesCommand declines
                // to keep the command for this status and error code, and an error is always
                // shown.
                if (receipt != null && state.acknowledge(command)) {
                    state.notice = receipt.message
                } else {
                    if (!retainNativeMeetingNotesCommand(result.status, result.errorCode, false)) state.rejectInitial(command)
                    state.error = result.message ?: "The original channel result is uncertain. It has no supported replay key and will not be resent."
                }
            } finally {
                // Busy is cleared in finally, so every early return and every cancellation
                // releases the screen.
                state.busy = false
            }
        }
    }

    LazyColumn(
        modifier = modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item { BackHeader(onBack) }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Refresh is enabled only when idle. A load that is allowed but blocked by a
                // running load is queued rather than run twice.
                TextButton(onClick = { load() }, enabled = isIdle()) { Text("Refresh") }
            }
        }
        state.error?.let { item { Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.error) } }
        state.notice?.let { item { Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.primary) } }
        // state.other is only read here; it adds a notice but disables nothing by itself.
        if (state.other) item { Text("This screen is not current. Leave and reopen contact channels deliberately.", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        if (state.requiredRead != null) item { Text("A separately begun original-source read is required before another command or edit.", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        // The release button pairs the pending command with the evidence held at the moment of the
        // click. It shows only once a load has stored evidence for this command's source.
        state.pending?.let { pending ->
            item { with(NativeContactChannelsFsCardItem(pending, state, releaseState)) { invoke() } }
        }
        // The draft card and its Review / Discard draft row are hidden while a pending command
        // exists. Review opens a review with the current stamps, and write still re-checks everything.
        state.draft?.let { command ->
            if (state.pending == null) item {
                InputCard("Original channel ${command.action}") {
                    Text(command.payload ?: "No request body", style = MaterialTheme.typography.bodyMedium)
                    Text("No channel is displayed as verified without explicit source authority.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            if (state.pending == null) item { with(NativeContactChannelsActionRowItem(state, command, reviewState)) { invoke() } }
        }

        // Editing is only offered when this contact has a snapshot in state.
        val source = state.snapshots[contactId]
        if (source == null) item { Text("Reopen from a current original-source read to edit channels.", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant) } else {
            item { with(NativeContactChannelsTitleItem(source, contactId)) { invoke() } }
            listOf("emails", "phones").forEach { kind ->
                item {
                    // The Edit and Open removal buttons below are always enabled, but open ignores
                    // clicks unless the screen is idle.
                    TextButton(onClick = { open(contactId, kind, "add") }, enabled = isIdle()) { Text(if (kind == "emails") "Add email" else "Add phone") }
                }
                // Item keys combine the kind and the id, so an email and a phone sharing an id do
                // not collide.
                items(source.entries(kind), key = { "$kind:${it.id}" }) { channel ->
                    Column {
                        Text(channel.input, style = MaterialTheme.typography.bodyMedium)
                        Text("type ${channel.type ?: "none"} · ${if (channel.primary) "primary" else "secondary"} · ${channel.status ?: "No status"}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            TextButton(onClick = { open(contactId, kind, "edit", channel) }) { Text("Edit") }
                            TextButton(onClick = { open(contactId, kind, "remove", channel) }) { Text("Open removal") }
                            if (!channel.primary) TextButton(onClick = { open(contactId, kind, "primary", channel) }) { Text("Make primary") }
                            TextButton(onClick = { open(contactId, kind, "verify", channel) }) { Text("Verify") }
                        }
                    }
                }
                // An empty kind shows an explicit empty notice instead of nothing.
                if (source.entries(kind).isEmpty()) item { Text("The current scoped channel set for this kind is empty.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            }
            // The heading appears when any stored editor belongs to this contact, including
            // editors that are not currently open.
            if (state.editors.values.any { it.source.contactId == contactId }) item { Text("Open editors", style = MaterialTheme.typography.titleSmall) }
        }
    }

    // If the selected key has no stored editor, no dialog is shown.
    editorKey?.let { key ->
        val editor = state.editors[key] ?: return@let
        // The stamps and the revision are captured at composition. key(instance) discards the old
        // dialog's remembered state whenever the revision changes.
        val stamp = state.generation
        val access = state.accessGeneration
        val instance = editorRevision
        key(instance) {
            // The dialog accepts input only while its stamps are current, its revision and key are
            // still the selected ones and the screen is idle.
            fun editorIsActive(): Boolean = isCurrent(stamp, access) && currentNativeMeetingNotesEditor(editorRevision, instance, editorKey == key) && isIdle()
            NativeContactChannelEditorDialog(
                original = editor,
                active = ::editorIsActive,
                onChange = { updated ->
                    if (editorIsActive()) state.editors = state.editors + (key to updated)
                },
                onClose = { if (isCurrent(stamp, access) && currentNativeMeetingNotesEditor(editorRevision, instance, editorKey == key)) closeEditor() },
                onCapture = {
                    if (editorIsActive()) capture(it)
                },
            )
        }
    }

    // Confirmation requires a current token that is still the shown review, a draft equal to the
    // command, and a fresh, unblocked screen that is neither loading nor busy.
    review?.let { token ->
        val command = token.command
        val confirmEnabled = currentNativeContactChannelReview(token, review, state.visible, state.generation, state.accessGeneration) &&
            state.draft == command && state.fresh && !state.blocked && !state.loading && !state.busy
        AlertDialog(
            onDismissRequest = { if (review == token) review = null },
            title = { Text("Review original channel ${command.action}") },
            text = {
                Column(modifier = Modifier.heightIn(max = 450.dp).verticalScroll(rememberScrollState())) {
                    Text("Original contact ${command.source.contactId}, actor ${command.source.actorId}")
                    Text(nativeContactChannelRequest(command).path)
                    Text(command.payload ?: "No request body")
                    Text("The complete original peer channel set is checked before sending. The server has no atomic channel revision or replay key. An unknown request will not be resent. Verification may use a provider; it does not establish consent, delivery or reachability.")
                    command.source.entries(command.kind).forEach { channel ->
                        Text("${channel.id} · ${channel.input} · ${if (channel.primary) "Primary" else "Secondary"} · ${channel.status ?: "No status"}")
                    }
                }
            },
            confirmButton = { TextButton(onClick = { write(command) }, enabled = confirmEnabled) { Text("Review and submit") } },
            dismissButton = { TextButton(onClick = { if (review == token) review = null }) { Text("Dismiss") } },
        )
    }

    // Confirmation requires the pending command to be unchanged and the stored evidence to be
    // equal to the snapshot shown in this dialog.
    release?.let { (token, actual) ->
        val command = token.command
        val confirmEnabled = currentNativeContactChannelReview(token, release?.first, state.visible, state.generation, state.accessGeneration) &&
            state.pending == command && state.evidence == actual && state.fresh && !state.loading && !state.busy
        AlertDialog(
            onDismissRequest = { if (release == (token to actual)) release = null },
            title = { Text("Release local tracking") },
            text = {
                Column(modifier = Modifier.heightIn(max = 450.dp).verticalScroll(rememberScrollState())) {
                    Text("Original ${command.action}: ${command.source.contactId}")
                    Text(command.payload ?: "No request body")
                    // A 404 evidence snapshot is shown as absence only. Nothing about the outcome
                    // is inferred from it.
                    if (!actual.exists) {
                        Text("Actual scoped contact GET returned 404. Absence proves neither success nor failure.")
                    } else {
                        Text("Current ${actual.name ?: actual.contactId}")
                        actual.entries(command.kind).forEach { channel ->
                            Text("${channel.id} · ${channel.input} · type ${channel.type ?: "None"} · ${if (channel.primary) "Primary" else "Secondary"} · ${channel.status ?: "No status"}")
                        }
                        if (actual.entries(command.kind).isEmpty()) Text("The complete current channel set is empty.")
                    }
                    Text("Release local tracking only. The original request may still finish. This sends no cancellation, replay or rollback and does not infer acknowledgement. A separately begun original-source read remains required before new changes.")
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    state.release(token.command, actual)
                    release = null
                    queuedReload = true
                }, enabled = confirmEnabled) { Text("Release local tracking") }
            },
            dismissButton = { TextButton(onClick = { if (release == (token to actual)) release = null }) { Text("Dismiss") } },
        )
    }
}

/**
 * Keeps a local copy of the editor and pushes each accepted change through onChange into
 * state.editors. Capture is offered only when the copy forms a valid command.
 */
@Composable
private fun NativeContactChannelEditorDialog(
    original: NativeContactChannelEditor,
    active: () -> Boolean,
    onChange: (NativeContactChannelEditor) -> Unit,
    onClose: () -> Unit,
    onCapture: (NativeContactChannelEditor) -> Unit,
) {
    // Initialised once per composition instance without a key; the caller's key(instance) is what
    // resets it to the stored editor.
    val editor = remember { mutableStateOf(original) }
    // Recomputed on every recomposition. A null result disables Review and shows the hint at the
    // bottom of the dialog.
    val command = runCatching { captureNativeContactChannel(editor.value) }.getOrNull()
    // This is the edited or removed channel; for add, targetId is null and nothing matches.
    val channel = original.source.entries(original.kind).firstOrNull { it.id == original.targetId }
    // While the dialog is inactive, edits are dropped entirely: the field does not change and
    // nothing is stored.
    fun apply(action: () -> Unit) {
        if (active()) {
            action()
            onChange(editor.value)
        }
    }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("${original.action.replaceFirstChar { it.uppercase() }} ${if (original.kind == "emails") "email" else "phone"}") },
        text = {
            Column(modifier = Modifier.heightIn(max = 450.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Add and edit expose the value and type fields, while remove shows only the
                // targeted channel.
                if (original.action == "add" || original.action == "edit") {
                    OutlinedTextField(editor.value.value, { value -> apply { editor.value = editor.value.copy(value = value) } }, label = { Text(if (original.kind == "emails") "Original email" else "Original phone") })
                    OutlinedTextField(editor.value.type, { value -> apply { editor.value = editor.value.copy(type = value) } }, label = { Text("Original type") })
                } else {
                    Text(channel?.input ?: "Original channel")
                }
                // A replacement is needed only when removing a primary channel that has siblings.
                // For example, with two emails, removing the primary one lists the other as the
                // single candidate.
                if (original.action == "remove" && channel?.primary == true && original.source.entries(original.kind).size > 1) {
                    Text("Choose the remaining channel that becomes primary.")
                    original.source.entries(original.kind).filter { it.id != original.targetId }.forEach { candidate ->
                        Row {
                            RadioButton(selected = editor.value.replacementId == candidate.id, onClick = { apply { editor.value = editor.value.copy(replacementId = candidate.id) } })
                            Text(candidate.input)
                        }
                    }
                }
                // This phone notice appears for add and edit only, never for removal.
                if (original.kind == "phones" && (original.action == "add" || original.action == "edit")) Text("The server validates and normalizes phone numbers with an AU default. Unsupported native normalization remains uncertain rather than acknowledging a different number.")
                // The hint covers every reason captureNativeContactChannel may reject the current
                // values.
                if (command == null) Text("Review valid values, changed fields and any required replacement before continuing.")
            }
        },
        confirmButton = { TextButton(onClick = { if (active() && command != null) onCapture(editor.value) }, enabled = command != null && active()) { Text("Review channel") } },
        dismissButton = { TextButton(onClick = onClose) { Text("Cancel") } },
    )
}

@Composable
private fun BackHeader(onBack: () -> Unit) = TextButton(onClick = onBack) { Text("Back") }

@Composable
private fun InputCard(title: String, content: @Composable ColumnScope.() -> Unit) = FsCard {
    Text(title, style = MaterialTheme.typography.titleSmall)
    content()
}
