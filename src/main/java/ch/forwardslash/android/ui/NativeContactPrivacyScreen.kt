/*
 * Shows one contact's privacy state, meaning its scoped contact and channel source plus its latest
 * privacy history rows, and lets the user prepare an export or erasure request, review it and send
 * it. Data flows from load through collect into state.applySnapshot, then from capture into a
 * review dialog, and from there into write. write re-reads identity and source before calling
 * api.contactPrivacy. Every coroutine captures state.generation and state.accessGeneration before
 * its first await and rechecks them afterwards. Lifecycle events and disposal bump the generation,
 * so late responses are dropped. The editorInstance counter similarly retires open editor dialogs.
 * A command whose result is unknown stays pending until the user explicitly releases it in the
 * release dialog.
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
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import ch.forwardslash.android.data.NativePrivacyCommand
import ch.forwardslash.android.data.NativePrivacyEditor
import ch.forwardslash.android.data.NativePrivacyReview
import ch.forwardslash.android.data.NativePrivacySnapshot
import ch.forwardslash.android.data.captureNativePrivacy
import ch.forwardslash.android.data.currentNativePrivacyReview
import ch.forwardslash.android.data.nativePrivacyRequest
import ch.forwardslash.android.data.parseNativePrivacyHistory
import ch.forwardslash.android.data.parseNativePrivacyReceipt
import ch.forwardslash.android.data.sameNativePrivacySource
import ch.forwardslash.android.data.parseNativeContactChannelSnapshot
import ch.forwardslash.android.data.readNativeContactChannels
import ch.forwardslash.android.data.currentNativeMeetingNotesEditor
import ch.forwardslash.android.data.currentNativeMeetingNotesResponse
import ch.forwardslash.android.data.reloadNativeMeetingNotes
import ch.forwardslash.android.data.retainNativeMeetingNotesCommand
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The caller owns state, so its loading, busy, pending and snapshot fields outlive the values
 * remembered here. The generation guards exist because responses can arrive after this composable
 * has left or been restarted.
 */
@Composable
fun NativeContactPrivacyScreen(
    api: ForwardslashApi,
    workspaceId: String,
    contactId: String,
    state: NativeContactPrivacyState,
    onSessionExpired: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    // Holds the command awaiting send confirmation, together with the generations captured when
    // the review opened.
    val review = remember { mutableStateOf<NativePrivacyReview?>(null) }
    // Pairs the pending command's review with the snapshot that was read as evidence for it, so
    // the release dialog can check that both are unchanged.
    val destructiveReview = remember { mutableStateOf<Pair<NativePrivacyReview, NativePrivacySnapshot>?>(null) }
    val editing = remember { mutableStateOf(false) }
    // Monotonic counter used as the editor dialog's key. Any bump retires every editor callback
    // captured under an older value.
    val editorInstance = remember { mutableStateOf(0L) }
    // Set when a load is requested while one is already running, so that exactly one follow-up
    // load runs after it.
    val pendingReload = remember { mutableStateOf(false) }

    // Bumping the counter before closing matters. For example, if an editor is open as instance 3
    // and this runs, the counter becomes 4. The editor's captured check compares 4 with 3 and
    // fails, so a late keystroke or capture from that dialog is ignored.
    fun invalidate() {
        editorInstance.value = editorInstance.value + 1L
        editing.value = false
    }

    // A response is only applied while the screen is visible and neither generation has moved on.
    fun current(generation: Long, accessGeneration: Long) =
        currentNativeMeetingNotesResponse(
            state.visible,
            state.generation,
            generation,
            state.accessGeneration,
            accessGeneration,
        )
    // A lambda, so each call reads the current state rather than the values seen at composition.
    // It gates every action that starts a new request review.
    val idle = { state.visible && state.actorId != null && state.fresh && !state.loading && !state.busy && !state.holdsIntent }

    // A 401 reports session expiry but still hands the response to state.membership, which alone
    // decides the result. expectedActorId is the actor the command was built for, or null when no
    // command is involved.
    fun memberResult(response: ApiResponse, expectedActorId: String? = null): Pair<String, String>? {
        if (response.status == 401) onSessionExpired()
        return state.membership(response, workspaceId, expectedActorId)
    }

    // Every contact, history and privacy response passes through here, so expiry handling and
    // state.source see all of them.
    fun sourceResult(response: ApiResponse) {
        if (response.status == 401) onSessionExpired()
        state.source(response)
    }

    // Runs two sequential IO reads, the contact and then its history, and rechecks currency after
    // each await and after each state callback. Either callback could move a generation on. It
    // returns null when the work is stale or a parse fails, and it sets an error only in the parse
    // case. On success the snapshot is stored through applySnapshot and returned.
    suspend fun collect(targetContactId: String, membershipId: String, actorId: String, generation: Long, accessGeneration: Long): NativePrivacySnapshot? {
        val contact = withContext(Dispatchers.IO) { api.contactDetail(targetContactId) }
        if (!current(generation, accessGeneration)) return null
        // The check before this call drops stale responses; the check after it catches generation
        // changes that the callback itself may have caused.
        sourceResult(contact)
        if (!current(generation, accessGeneration)) return null
        // On a 404 the cached snapshot for that contact is removed. Parsing still runs afterwards,
        // and if it yields null the error path below ends the read.
        if (contact.status == 404) state.snapshots = state.snapshots - targetContactId
        val channels = parseNativeContactChannelSnapshot(contact, workspaceId, membershipId, targetContactId) ?: run {
            state.error = contact.message ?: "The original scoped contact and channel source could not be read."
            return null
        }
        val historyResponse = withContext(Dispatchers.IO) { api.contactPrivacyHistory(targetContactId) }
        if (!current(generation, accessGeneration)) return null
        sourceResult(historyResponse)
        if (!current(generation, accessGeneration)) return null
        val history = parseNativePrivacyHistory(historyResponse)
        if (history == null) {
            state.error = historyResponse.message ?: "The latest 50 original contact privacy requests could not be read."
            return null
        }
        val snapshot = NativePrivacySnapshot(channels, actorId, history)
        state.applySnapshot(snapshot)
        return snapshot
    }

    // Entry point for every read. It never overlaps a send, and while hidden it does nothing.
    fun load() {
        if (!state.visible || state.busy) return
        // Coalesces repeated requests: any number of calls during a running load collapse into one
        // pendingReload flag.
        if (state.loading) {
            pendingReload.value = true
            return
        }
        // Both generations and the queued work are captured now, so a later change to requiredRead
        // or pending does not change what this run reads or where its results go.
        val generation = state.generation
        val accessGeneration = state.accessGeneration
        val readNeed = state.requiredRead
        val queuedCommand = state.pending
        state.loading = true
        // fresh stays false on every early return below. Only a complete, still-current run sets
        // it back at the end.
        state.fresh = false
        state.error = null
        review.value = null
        destructiveReview.value = null
        // Closing both dialogs and the editor keeps anything reviewed against the previous
        // snapshot from being confirmed during or after this read.
        invalidate()
        fun active() =
            currentNativeMeetingNotesResponse(
                state.visible,
                state.generation,
                generation,
                state.accessGeneration,
                accessGeneration,
            )
        scope.launch {
            try {
                // A required read's command takes precedence over a queued pending command. When
                // neither exists, only the screen's own contact is read.
                val command = readNeed?.command ?: queuedCommand
                val identityResponse = withContext(Dispatchers.IO) { api.currentUser() }
                if (!active()) return@launch
                // The expected actor comes from the command, so membership is checked against the
                // actor that command was built for.
                val membership = memberResult(identityResponse, command?.source?.contact?.actorId)
                if (membership == null) {
                    state.error = identityResponse.message ?: "Original active workspace membership could not be confirmed."
                    return@launch
                }
                val (membershipId, actorId) = membership
                if (command != null) {
                    val snapshot = collect(command.source.contact.contactId, membershipId, actorId, generation, accessGeneration) ?: return@launch
                    if (!active()) return@launch
                    if (readNeed != null) {
                        // If completeRead rejects the snapshot, the barrier in requiredRead is
                        // left in place and only an error is shown.
                        if (!state.completeRead(readNeed, snapshot)) {
                            state.error = "The acknowledged original request is not yet verified in the latest 50 history rows and actual contact source. The affected-read barrier remains; absence or contact404 is not proof."
                        }
                    } else if (state.pending == queuedCommand) {
                        state.evidence = snapshot
                    }
                    // When the command targets a different contact, the screen's contact is also
                    // read, so that snapshots[contactId] reflects it too.
                    if (command.source.contact.contactId != contactId) collect(contactId, membershipId, actorId, generation, accessGeneration) ?: return@launch
                } else {
                    collect(contactId, membershipId, actorId, generation, accessGeneration) ?: return@launch
                }
                if (active()) state.fresh = true
            } finally {
                // The finally block runs on cancellation and on early returns, so loading is
                // always cleared. It is cleared before the replay so that the nested load is not
                // coalesced into a flag again.
                state.loading = false
                // The helper receives the pending flag, busy, visibility and both current and
                // captured generations; only when it returns true is the queued load replayed
                // once.
                if (reloadNativeMeetingNotes(pendingReload.value, state.busy, state.visible, state.generation, generation, state.accessGeneration, accessGeneration)) {
                    pendingReload.value = false
                    load()
                }
            }
        }
    }

    // Restarts whenever the api, contact, lifecycle owner or state object changes. Each
    // registration bumps the generation, so work started under a previous registration is seen as
    // stale.
    DisposableEffect(api, contactId, lifecycleOwner, state) {
        val registrationGeneration = state.generation + 1L
        state.generation = registrationGeneration
        // Visibility is seeded from the lifecycle's current state, because the observer only
        // reports later transitions.
        state.visible = lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        state.fresh = false
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // Each start is a new generation followed by a full read, since anything cached
                // while stopped is no longer treated as fresh.
                Lifecycle.Event.ON_START -> {
                    state.generation = state.generation + 1L
                    state.visible = true
                    state.fresh = false
                    load()
                }
                // Stopping invalidates in-flight work and closes every dialog and the editor
                // without starting a read.
                Lifecycle.Event.ON_STOP -> {
                    state.generation = state.generation + 1L
                    state.visible = false
                    state.fresh = false
                    review.value = null
                    destructiveReview.value = null
                    invalidate()
                }
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The initial read returns at once if the screen is not yet started; the ON_START branch
        // then performs it.
        load()
        // Teardown mirrors ON_STOP and also unregisters the observer, so no event can call load
        // after disposal.
        onDispose {
            state.generation = state.generation + 1L
            state.visible = false
            state.fresh = false
            review.value = null
            destructiveReview.value = null
            invalidate()
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // Any generation, access or visibility change closes both dialogs and the editor. Review and
    // release decisions are valid only for the generation in which they were opened.
    LaunchedEffect(state.generation, state.accessGeneration, state.visible) {
        review.value = null
        destructiveReview.value = null
        invalidate()
    }

    // A second trigger for reads. It re-evaluates when visibility, busy, loading or the
    // required-read barrier changes, and pendingReload, fresh and the error are read at that
    // moment and passed to the helper.
    LaunchedEffect(state.visible, state.busy, state.loading, state.requiredRead) {
        if (readNativeContactChannels(state.visible, state.busy, state.loading, pendingReload.value, state.fresh, state.error != null)) {
            pendingReload.value = false
            load()
        }
    }

    // Sends one reviewed command. The request goes out only if fresh identity and source reads
    // still match the command.
    fun write(command: NativePrivacyCommand) {
        // The draft must equal the command, so a review opened against an older draft cannot send
        // a changed one.
        if (!(state.visible && state.fresh && !state.loading && !state.busy && !state.blocked && state.draft == command)) return
        val generation = state.generation
        val accessGeneration = state.accessGeneration
        state.busy = true
        // fresh is dropped for the rest of the send. A later read has to re-establish it before
        // another review can be confirmed.
        state.fresh = false
        state.error = null
        state.notice = null
        review.value = null
        destructiveReview.value = null
        invalidate()
        fun active() =
            currentNativeMeetingNotesResponse(
                state.visible,
                state.generation,
                generation,
                state.accessGeneration,
                accessGeneration,
            )
        scope.launch {
            try {
                val identityResponse = withContext(Dispatchers.IO) { api.currentUser() }
                if (!active()) return@launch
                val membership = memberResult(identityResponse, command.source.contact.actorId)
                if (membership == null) {
                    state.error = "The original active membership could not be confirmed. This attempt was not sent."
                    return@launch
                }
                val snapshot = collect(command.source.contact.contactId, membership.first, membership.second, generation, accessGeneration) ?: return@launch
                if (!active()) return@launch
                // The command was captured from an earlier snapshot. If the freshly read contact,
                // channels or history differ, the attempt ends without any network write.
                if (!sameNativePrivacySource(command, snapshot)) {
                    state.error = "The original contact, channel set, history or required role changed. This attempt was not sent; review a new original request."
                    return@launch
                }
                // state.capture runs before the request is issued, so whatever it records is in
                // place even if the response is lost or later discarded as stale.
                state.capture(command)
                val response = withContext(Dispatchers.IO) { executeNativePrivacyCommand(api, command) }
                // A response arriving after a generation change is not applied. The request itself
                // may already have reached the server.
                if (!active()) return@launch
                sourceResult(response)
                val receipt = parseNativePrivacyReceipt(response, command)
                // Success requires both a receipt that parses for this command and acceptance by
                // state.acknowledge. Either failing takes the error branch.
                if (receipt != null && state.acknowledge(command, receipt)) {
                    state.notice = if (command.action == "export") {
                        "Original export request ${receipt.requestId} acknowledged as ${receipt.status}. This is not a download or delivery receipt; actual history must be read."
                    } else {
                        "Original erasure request ${receipt.requestId} acknowledged${if (receipt.replayed == true) " with a prior certificate reference" else ""}. Actual history and contact source must still be read."
                    }
                } else {
                    // Whether state.rejectInitial runs is decided by the helper from the status
                    // and error code. In both cases the error text is shown and nothing is resent.
                    if (!retainNativeMeetingNotesCommand(response.status, response.errorCode, false)) state.rejectInitial(command)
                    state.error = response.message ?: "The original privacy result is uncertain. No replay key is supported; this request will not be resent."
                }
            } finally {
                // busy is a key of the read-trigger effect above, so clearing it re-evaluates
                // whether a follow-up read starts.
                state.busy = false
            }
        }
    }

    // Builds a command from a snapshot and opens its review. captureNativePrivacy may throw, and
    // the require does too, so both failures land in onFailure as an error message. The check
    // compares against the latest stored snapshot for the screen's contact, not the one the button
    // captured.
    fun capture(snapshot: NativePrivacySnapshot, action: String, reason: String = "", confirmation: String = "") {
        if (!idle()) return
        runCatching {
            val command = captureNativePrivacy(snapshot, action, reason, confirmation)
            val latest = state.snapshots[contactId]
            require(latest != null && sameNativePrivacySource(command, latest)) {
                "The original contact or privacy history changed. Read and review a new request."
            }
            command
        }
            .onSuccess {
                // state.review receives the command first, then the dialog opens with the current
                // generations. invalidate closes the erasure editor that may have called this.
                state.review(it)
                review.value = NativePrivacyReview(it, state.generation, state.accessGeneration)
                invalidate()
            }
            .onFailure { state.error = it.message ?: "Review the original privacy request." }
    }

    LazyColumn(
        modifier
            .fillMaxSize()
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item {
            Column {
                Text("Contact privacy", style = MaterialTheme.typography.titleMedium)
                Button(onClick = onBack) { Text("Back to contact") }
            }
        }
        item {
            // Manual refresh also retires any open editor. It is disabled while loading, so it
            // never only sets pendingReload.
            Button(onClick = { invalidate(); load() }, enabled = state.visible && !state.loading && !state.busy) {
                Text(if (state.loading) "Reading original source…" else "Refresh original source")
            }
        }
        state.error?.let { error -> item { Text(error, color = MaterialTheme.colorScheme.error) } }
        state.notice?.let { notice -> item { Text(notice) } }
        if (state.other) {
            item { Text("Another original active workspace is open. This screen and any pending reconciliation intent are preserved; switch back to continue.") }
        }
        state.requiredRead?.let { need -> item { NativePrivacyReadNeedBanner(need) } }
        // Shown while a command's result is unknown. The release button opens its dialog only when
        // evidence has been read for this exact pending command.
        state.pending?.let { pending ->
            item {
                Column {
                    Text("Unknown privacy ${pending.action} acknowledgement. ${nativePrivacyRequest(pending).path}")
                    Text("A fresh original contact GET may show a new contact state, but privacy history is bounded to 50 rows. No supported replay key or reconciliation request exists, so this ambiguous request is never automatically resent. Keep waiting; only explicit release may hide its original source context. Release is a local-handle decision: it does not stop the original request and does not authorize another workflow action on this contact.")
                    Button(
                        onClick = {
                            state.evidence?.let { evidence ->
                                destructiveReview.value = NativePrivacyReview(pending, state.generation, state.accessGeneration) to evidence
                            }
                        },
                        enabled = state.fresh && !state.loading && !state.busy,
                    ) { Text("Release local tracking without retrying") }
                }
            }
        }
        // A draft is hidden while a pending command exists, so no second request can be reviewed
        // alongside an unresolved one.
        val draft = state.draft.takeIf { state.pending == null }
        if (draft != null) {
            item {
                Column {
                    Text("Draft: ${draft.action}")
                    Text(nativePrivacyRequest(draft).path)
                    draft.payload?.let { Text(it) }
                    Button(
                        onClick = {
                            review.value = NativePrivacyReview(draft, state.generation, state.accessGeneration)
                        },
                        enabled = state.fresh && !state.loading && !state.busy && !state.blocked,
                    ) { Text("Recheck before send") }
                }
            }
        }
        // Only the snapshot for the screen's own contact is displayed here, even when a load also
        // read a command's other contact.
        val snapshot = state.snapshots[contactId]
        if (snapshot != null) {
            item {
                val contact = snapshot.contact
                Column {
                    Text("Version-pinned source: actor ${contact.actorId}; contact ${contact.contactId}")
                    contact.name?.takeIf(String::isNotBlank)?.let { Text(it) }
                    Text("Channels")
                    if (contact.emails.isEmpty()) Text("None")
                    contact.emails.forEach { Text("Email: ${it.value}") }
                }
            }
            item {
                Column {
                    // Export needs no extra input, so it is captured directly from the snapshot
                    // without the editor.
                    Button(onClick = { capture(snapshot, "export") }, enabled = idle()) { Text("Request original export") }
                    Button(
                        onClick = {
                            invalidate()
                            state.editor = NativePrivacyEditor(snapshot)
                            editing.value = true
                        },
                        enabled = idle(),
                    ) { Text("Prepare original contact erasure") }
                }
            }
            // A stored editor for this contact can be resumed; its last reason and confirmation
            // were kept in state.editor through onChange.
            if (state.editor?.source?.contact?.contactId == contactId) {
                item {
                    Button(onClick = { invalidate(); editing.value = true }, enabled = state.fresh && !state.loading && !state.busy) { Text("Review original contact erasure") }
                }
            }
            item { Text("Latest ${snapshot.history.size} original contact privacy rows (maximum 50). Absence here is not deletion proof.") }
            for (row in snapshot.history) {
                // Rows are keyed by id, so ids must be unique within a page; LazyColumn rejects
                // duplicate keys.
                item(key = row.id) {
                    Column {
                        Text("${row.type}: ${row.id}")
                        Text("Status ${row.status}; created ${row.createdAt}; completed ${row.completedAt ?: "none"}")
                    }
                }
            }
            if (snapshot.history.isEmpty()) {
                item { Text("No original privacy history rows in this returned page.") }
            }
        } else {
            item { Text("Refresh after a recognized actor contact to review its privacy state and start an explicit action.") }
        }
    }

    if (editing.value) {
        val editor = state.editor?.takeIf { it.source.contact.contactId == contactId }
        if (editor != null) {
            // Captured at composition, so every callback below compares against the generation and
            // instance under which this dialog was shown.
            val generation = state.generation
            val accessGeneration = state.accessGeneration
            val instance = editorInstance.value
            // Keying by instance discards the dialog's remembered draft whenever the instance
            // changes, so a reopened editor starts from state.editor.
            key(instance) {
                // Editor callbacks only act while this exact editor instance is still open and current.
                fun active() =
                    current(generation, accessGeneration) &&
                        currentNativeMeetingNotesEditor(editorInstance.value, instance, editing.value) &&
                        idle()
                // Edits and capture require active(), which includes idle(). Closing below
                // deliberately skips idle(), so the dialog can be dismissed during a read or send.
                NativePrivacyEditorDialog(
                    editor,
                    ::active,
                    { if (active()) state.editor = it },
                    {
                        if (current(generation, accessGeneration) &&
                            currentNativeMeetingNotesEditor(editorInstance.value, instance, editing.value)
                        ) {
                            invalidate()
                        }
                    },
                    { if (active()) capture(it.source, "erasure", it.reason, it.confirmation) },
                )
            }
        }
    }

    // The review value carries its own generations. The dialog only enables sending while those
    // still match and the draft is unchanged.
    val carried = review.value
    if (carried != null) {
        val command = carried.command
        val currentReview = currentNativePrivacyReview(
            carried,
            review.value,
            state.visible,
            state.generation,
            state.accessGeneration,
        )
        // Every condition is re-read on each recomposition. A read or send starting elsewhere
        // disables the button immediately.
        val canConfirm = currentReview &&
            state.draft == command &&
            state.fresh &&
            !state.blocked &&
            !state.loading &&
            !state.busy
        AlertDialog(
            onDismissRequest = { if (review.value == carried) review.value = null },
            title = { Text("Review original Privacy ${command.action}") },
            text = {
                Column(Modifier.heightIn(max = 450.dp).verticalScroll(rememberScrollState())) {
                    Text("Original contact ${command.source.contact.contactId}, actor ${command.source.contact.actorId}")
                    Text(nativePrivacyRequest(command).path)
                    Text(command.payload ?: "No request body")
                    Text("Fresh original membership, contact/channels and latest50 history are checked before sending. There is no atomic revision guard or supported replay key. Unknown requests are never automatically resent.")
                    if (command.action == "erasure") {
                        PrivacyErasureDisclosure()
                    } else {
                        Text("The server prepares a private export and may reuse an in-flight request. This action does not download or deliver its private file; a later completed request does not prevent a new export.")
                    }
                }
            },
            confirmButton = {
                TextButton(
                    enabled = canConfirm,
                    onClick = {
                        if (canConfirm && review.value == carried) {
                            // The review is cleared before write is called, so a second click
                            // finds review.value no longer equal to carried and does nothing.
                            review.value = null
                            write(command)
                        }
                    },
                ) { Text("Send original ${command.action}") }
            },
            dismissButton = { TextButton(onClick = { if (review.value == carried) review.value = null }) { Text("Cancel") } },
        )
    }

    // The first element is a NativePrivacyReview, hence command.command below is the actual
    // pending request.
    val destructivePair = destructiveReview.value
    if (destructivePair != null) {
        val command = destructivePair.first
        val evidence = destructivePair.second
        val currentRelease = currentNativePrivacyReview(
            command,
            destructiveReview.value?.first,
            state.visible,
            state.generation,
            state.accessGeneration,
        )
        // Release requires the same pending command and the same evidence snapshot that the dialog
        // shows. A newer read replaces the evidence and disables the button.
        val canRelease = currentRelease &&
            state.pending == command.command &&
            state.evidence == evidence &&
            state.fresh &&
            !state.loading &&
            !state.busy
        AlertDialog(
            onDismissRequest = { if (destructiveReview.value == command to evidence) destructiveReview.value = null },
            title = { Text("Release or supersede") },
            text = {
                Column(Modifier.heightIn(max = 450.dp).verticalScroll(rememberScrollState())) {
                    Text("Original ${command.command.action}: ${command.command.source.contact.contactId}")
                    Text(command.command.payload ?: "No request body")
                    Text(if (evidence.contact.exists) "Current contact: ${evidence.contact.name ?: evidence.contact.contactId}" else "Actual scoped contact GET returned404; absence is not acknowledgement.")
                    evidence.contact.emails.forEach { Text("Current email: ${it.value}") }
                    Text("Latest ${evidence.history.size} requests (maximum50):")
                    evidence.history.forEach { Text("${it.id} · ${it.type} · ${it.status} · ${it.createdAt} · completed ${it.completedAt ?: "None"}") }
                    Text("Release local tracking only? The original request may still finish. Bounded history, current state or absence prove neither success nor failure. This sends no cancellation, rollback or resend. A separately begun original-source read is still required before new contact changes.")
                }
            },
            confirmButton = {
                TextButton(
                    enabled = canRelease,
                    onClick = {
                        if (canRelease && destructiveReview.value == command to evidence) {
                            // Local tracking is removed without any network call. The following
                            // load then reads the source again and still respects the
                            // required-read barrier.
                            destructiveReview.value = null
                            state.release(command.command, evidence)
                            load()
                        }
                    },
                ) { Text("Release local tracking without retrying") }
            },
            dismissButton = { TextButton(onClick = { if (destructiveReview.value == command to evidence) destructiveReview.value = null }) { Text("Keep tracking original") } },
        )
    }
}

/**
 * Shared by the send review and the erasure editor, so both show identical wording.
 */
@Composable
private fun PrivacyErasureDisclosure() {
    Text("Erasure removes pending sends, sequence enrollments and dial queue entries, anonymizes linked activity/email/call/meeting references, deletes the contact and channels, and retains suppression/certificate records. Ordered steps can partially apply before an error.")
    Text("Known server limitation: confirmation compares stored email text. Encrypted addresses may reject a correct typed visible address. This client does not expose ciphertext or claim erasure completed after a refusal.")
}

/**
 * Keeps a local draft for typing and mirrors each accepted edit to the caller through onChange.
 * active() is checked on every edit and on capture, so a retired instance cannot write state.
 */
@Composable
private fun NativePrivacyEditorDialog(
    original: NativePrivacyEditor,
    active: () -> Boolean,
    onChange: (NativePrivacyEditor) -> Unit,
    onClose: () -> Unit,
    onCapture: (NativePrivacyEditor) -> Unit,
) {
    // Seeded from original only once. Resetting the draft relies on the caller's key(instance).
    var draft by remember { mutableStateOf(original) }

    fun update(updated: NativePrivacyEditor) {
        if (active()) {
            draft = updated
            onChange(updated)
        }
    }

    // Recomputed on each recomposition by attempting the same capture the screen performs.
    // capture() re-validates anyway, so this only enables the button.
    val valid = runCatching { captureNativePrivacy(draft.source, "erasure", draft.reason, draft.confirmation) }.isSuccess
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(
                onClick = { if (valid && active()) onCapture(draft) },
                enabled = valid && active(),
            ) { Text("Review prepared erasure") }
        },
        dismissButton = { TextButton(onClick = onClose) { Text("Cancel erasure review") } },
        title = { Text("Review original contact erasure") },
        text = {
            Column(
                Modifier.heightIn(max = 450.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                PrivacyErasureDisclosure()
                Text("Type one of these current addresses to confirm:")
                // The addresses come from the editor's source snapshot; the typed confirmation is
                // checked against that same source during capture.
                original.source.contact.emails.forEach { Text(it.value) }
                OutlinedTextField(
                    value = draft.reason,
                    onValueChange = { update(draft.copy(reason = it)) },
                    label = { Text("Reason (optional)") },
                    minLines = 2,
                )
                OutlinedTextField(
                    value = draft.confirmation,
                    onValueChange = { update(draft.copy(confirmation = it)) },
                    label = { Text("Typed address") },
                    singleLine = true,
                )
            }
        },
    )
}
