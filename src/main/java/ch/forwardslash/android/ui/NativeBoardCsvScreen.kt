/*
 * Renders a Compose screen that reads a board, lets the user pick a CSV, stage it and send it as
 * an import, verify and save a CSV export, and release an earlier import whose outcome was never
 * acknowledged. Every asynchronous step captures state.generation and state.access when it starts
 * and re-checks them through current() after each suspension, so results that arrive after a
 * lifecycle change, a picker result or a loss of access are dropped. The flags state.loading and
 * state.busy keep work from overlapping: load() queues itself while another load runs, and writes,
 * exports and file I/O claim busy and release it in finally. File choosers are driven by
 * fileTicket, whose csv field selects either opening a CSV to import or creating a file to save an
 * export. fileUri hands the chosen document to a separate effect that does the I/O.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.NativeBoardCsvPresentation
import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeBoardCsvChooserGate
import ch.forwardslash.android.data.NativeBoardCsvCommand
import ch.forwardslash.android.data.NativeBoardCsvEvidence
import ch.forwardslash.android.data.NativeBoardCsvFileTicket
import ch.forwardslash.android.data.NativeBoardCsvRenderGate
import ch.forwardslash.android.data.NativeBoardCsvReview
import ch.forwardslash.android.data.NativeBoardTaskSnapshot
import ch.forwardslash.android.data.captureNativeBoardCsv
import ch.forwardslash.android.data.currentNativeBoardCsvReview
import ch.forwardslash.android.data.currentNativeMeetingNotesResponse
import ch.forwardslash.android.data.nativeBoardCsvExport
import ch.forwardslash.android.data.parseNativeBoardCsvReceipt
import ch.forwardslash.android.data.parseNativeBoardTaskSnapshot
import ch.forwardslash.android.data.readNativeContactChannels
import ch.forwardslash.android.data.sameNativeBoardCsvSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * All board data, flags and counters live in the passed-in state. The remembered values below only
 * hold this composition's dialogs, picker progress, queued reload and last verified export, and
 * they are cleared on stop, on dispose or when generation or access changes.
 */
@Composable
fun NativeBoardCsvScreen(
    api: ForwardslashApi,
    workspaceId: String,
    boardId: String,
    state: NativeBoardCsvState,
    onSessionExpired: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    val scope = rememberCoroutineScope()
    val owner = LocalLifecycleOwner.current
    val context: Context = LocalContext.current
    // Set to false in onDispose. Coroutines, picker callbacks and current() consult it, so nothing
    // is applied after the screen leaves composition.
    val mounted = remember { mutableStateOf(true) }
    // Set when a load is requested while another is running, or after a file pick. The finally
    // blocks in load() and the file step, and the effect keyed on this value, consume it.
    val queued = remember { mutableStateOf(false) }
    // Open import dialog, tagged with the generation and access at staging time so
    // currentNativeBoardCsvReview can reject it once either moves.
    val review = remember { mutableStateOf<NativeBoardCsvReview?>(null) }
    // Pairs the release token with the evidence seen when the button was clicked, so the dialog
    // can check that state.evidence has not been replaced since then.
    val release = remember { mutableStateOf<Pair<NativeBoardCsvReview, NativeBoardCsvEvidence>?>(null) }
    // Export filters. export() copies both values at its start, so toggling a checkbox during a
    // download cannot change what the CSV is compared against.
    val completed = remember { mutableStateOf(true) }
    val todo = remember { mutableStateOf(true) }
    // The before-snapshot and the CSV text that matched it. Only a verified pair offers "Save
    // captured snapshot".
    val exported = remember { mutableStateOf<Pair<NativeBoardTaskSnapshot, String>?>(null) }
    // Non-null while a chooser flow is active. It blocks idle(), export() and new chooser starts.
    // A null csv means open a file for import; a non-null csv means save that text.
    val fileTicket = remember { mutableStateOf<NativeBoardCsvFileTicket?>(null) }
    // Document returned by the chooser, waiting for the I/O effect to read it or write to it.
    val fileUri = remember { mutableStateOf<Uri?>(null) }
    // Remembered across recompositions. capture runs on every composition with the current
    // generation and access, and rendered() later compares against that capture, so clicks on a
    // stale frame do nothing.
    val renderGate = remember { NativeBoardCsvRenderGate() }
    val presentation = renderGate.capture(state.generation, state.access)

    // A response only applies while the screen is mounted and the visit and access it started under are unchanged.
    fun current(generation: Long, access: Long) =
        mounted.value &&
            currentNativeMeetingNotesResponse(state.visible, state.generation, generation, state.access, access)

    // True while the composition captured for this frame is still the one on screen.
    fun rendered() =
        renderGate.current(presentation, mounted.value, state.visible, state.generation, state.access)

    // Preconditions for choosing a file or staging: the frame is current, the actor may write, the
    // board read is fresh, and no load, busy work, held intent or chooser is in progress.
    fun idle() =
        rendered() && state.authorized && state.writeAllowed && state.fresh &&
            !state.loading && !state.busy && !state.holdsIntent && fileTicket.value == null

    // A 401 also reports the session as expired, but the response still goes to state.membership,
    // which yields the actor id or null. Callers treat null as "stop".
    fun member(response: ApiResponse, actor: String? = null): String? {
        if (response.status == 401) {
            onSessionExpired()
        }
        return state.membership(response, workspaceId, actor)
    }

    // Reads one board on the IO dispatcher and returns null whenever the visit changed or the
    // response cannot be parsed. Every caller aborts on null. Currency is checked again after
    // state.source, before the snapshot is parsed and applied, so a snapshot is never applied to a
    // newer visit.
    suspend fun snapshot(id: String, actor: String, generation: Long, access: Long): NativeBoardTaskSnapshot? {
        val response = withContext(Dispatchers.IO) { api.getNativeTaskBoard(id) }
        if (!current(generation, access)) {
            return null
        }
        if (response.status == 401) {
            onSessionExpired()
        }
        state.source(response, id)
        if (!current(generation, access)) {
            return null
        }
        val value = parseNativeBoardTaskSnapshot(response, workspaceId, actor, id, 1)
        // A parse failure leaves an error for the UI and returns null, so callers stop without
        // setting fresh.
        if (value == null) {
            state.error = response.message
                ?: "The actual complete board could not be read."
            return value
        }
        state.applySnapshot(value)
        return value
    }

    // A request while busy is dropped, not queued. A request during a running load only sets
    // queued, and the load's finally block or the queue effect replays it.
    fun load() {
        if (!state.visible || state.busy) {
            return
        }
        if (state.loading) {
            queued.value = true
            return
        }
        // Captured before anything suspends, so every later current() call compares against the
        // visit this load started in.
        val generation = state.generation
        val access = state.access
        // The token from beginRead is later handed to recordEvidence and completeRead together
        // with the snapshot it produced.
        val read = state.beginRead()
        val original = state.original
        // Setting fresh to false and clearing the dialogs and the export means nothing built on
        // the previous read can be sent or saved while this read runs.
        state.loading = true
        state.fresh = false
        state.error = null
        review.value = null
        release.value = null
        exported.value = null
        scope.launch {
            try {
                val profile = withContext(Dispatchers.IO) { api.currentUser() }
                if (!current(generation, access)) {
                    return@launch
                }
                // When an import is held, its original actor id is passed in, so membership is
                // confirmed for that actor.
                val actor = member(profile, original?.source?.actorId)
                if (actor == null) {
                    state.error = profile.message
                        ?: "The original active workspace membership could not be confirmed."
                    return@launch
                }
                // A held import is re-read on its own board before the current board.
                val id = original?.source?.boardId ?: boardId
                // A null snapshot ends the coroutine. The finally block still clears loading, and
                // fresh stays false.
                val actual = snapshot(id, actor, generation, access) ?: return@launch
                if (!current(generation, access)) {
                    return@launch
                }
                // Evidence is recorded only when an earlier import is held. The notice appears
                // only if state.completeRead accepts this read for the token taken at the start.
                if (original != null) {
                    state.recordEvidence(original, actual, read)
                    if (state.completeRead(read, actual)) {
                        state.notice =
                            "The separately begun original-board read completed. No individual imported task IDs were inferred."
                    }
                }
                // When the held import belongs to another board, that board is read first and then
                // the current one. For example, original board A and screen board B gives reads of
                // A then B, while A equal to B gives a single read. If the second read fails,
                // fresh is left false.
                if (id != boardId && snapshot(boardId, actor, generation, access) == null) {
                    return@launch
                }
                if (current(generation, access)) {
                    state.fresh = true
                }
            } finally {
                // Runs on every exit path. A queued load replays at once only if this visit is
                // still current and nothing is busy; otherwise queued stays set for the effect
                // keyed on it.
                state.loading = false
                if (current(generation, access) && queued.value && !state.busy) {
                    queued.value = false
                    load()
                }
            }
        }
    }

    // Builds the import command from the freshly read board and the picked file for this boardId,
    // and returns early when either is missing.
    fun stage() {
        if (!idle()) return
        val board = state.boards[boardId] ?: return
        val file = state.files[boardId] ?: return
        // runCatching turns both a missing actorId from requireNotNull and any exception from
        // captureNativeBoardCsv into the same null, which shows the generic error.
        val command =
            runCatching {
                captureNativeBoardCsv(
                    NativeBoardTaskSnapshot(
                        workspaceId,
                        requireNotNull(state.actorId),
                        boardId,
                        1,
                        board
                    ),
                    file
                )
            }.getOrNull()
        if (command == null) {
            state.error =
                "Choose a CSV containing importable task text and read the current writable board."
            return
        }
        // The review carries the generation and access of staging time, so any later bump
        // invalidates the dialog.
        state.stage(command)
        review.value = NativeBoardCsvReview(command, state.generation, state.access)
    }

    // Sends only the command that is currently the draft, and only after a fresh read, with no
    // load or other work running and nothing blocked.
    fun write(command: NativeBoardCsvCommand) {
        if (!rendered() ||
            !state.writeAllowed ||
            !state.fresh ||
            state.loading ||
            state.busy ||
            state.blocked ||
            state.draft != command
        ) {
            return
        }
        val generation = state.generation
        val access = state.access
        // fresh is dropped before launching, so any further stage or write requires a new read,
        // whatever this write's outcome.
        state.busy = true
        state.fresh = false
        state.error = null
        state.notice = null
        review.value = null
        release.value = null
        exported.value = null
        scope.launch {
            try {
                val profile = withContext(Dispatchers.IO) { api.currentUser() }
                if (!current(generation, access)) {
                    return@launch
                }
                // The confirmed actor must equal the actor the command was staged under, not just
                // any member.
                if (member(profile, command.source.actorId) != command.source.actorId || !state.writeAllowed) {
                    state.error =
                        "Board write access could not be confirmed. Read the actual original workspace and Board before another change. Original requests remain retained."
                    return@launch
                }
                val actual =
                    snapshot(command.source.boardId, command.source.actorId, generation, access) ?: return@launch
                if (!current(generation, access)) {
                    return@launch
                }
                // The staged command is compared with a new read of its own source board. Any
                // difference stops the send before anything is posted.
                if (!sameNativeBoardCsvSource(command, actual)) {
                    state.error =
                        "The original complete board changed. This import was not sent; discard the unsent request and review a fresh baseline."
                    return@launch
                }
                // Called only after every pre-check has passed, and before the request is posted.
                state.capture(command)
                val result =
                    withContext(Dispatchers.IO) {
                        // Currency is checked once more on the IO dispatcher just before posting.
                        // A null result ends the coroutine without touching state.
                        if (current(generation, access)) api.importNativeBoardCsv(command) else null
                    } ?: return@launch
                if (!current(generation, access)) {
                    return@launch
                }
                if (result.status == 401) {
                    onSessionExpired()
                }
                // Both 401 and 403 clear access. Only 401 also expires the session.
                if (result.status in setOf(401, 403)) {
                    state.clearAccess()
                }
                val receipt = parseNativeBoardCsvReceipt(result, command)
                // Success requires a parsed receipt that state.acknowledge accepts for this
                // command. For example, imported 12 and stopped 7 yields "Import acknowledged: 12
                // processed rows; stopped at 7." with the rest of the notice. Anything else
                // becomes an error.
                if (receipt != null && state.acknowledge(command, receipt)) {
                    val stopped = receipt.stopped?.let { "; stopped at $it" }
                    state.notice =
                        "Import acknowledged: ${receipt.imported} processed rows${stopped ?: ""}. The count does not identify new tasks. Read the actual original board before another change."
                } else {
                    state.error = result.message
                        ?: "The import outcome is uncertain. Some rows or fields may already exist. The exact original CSV is held and will not be resent."
                }
            } finally {
                // busy is released, but fresh stays false, so the user must read the board again
                // before another change.
                state.busy = false
            }
        }
    }

    // Same guards as the export button's enabled state, checked again at click time.
    fun export() {
        if (!rendered() || !state.authorized || !state.fresh || state.busy || state.loading || fileTicket.value != null) return
        val generation = state.generation
        val access = state.access
        // Filter values are frozen here and used for both the server request and the local
        // comparison.
        val includeCompleted = completed.value
        val includeTodo = todo.value
        state.busy = true
        state.error = null
        exported.value = null
        scope.launch {
            try {
                val profile = withContext(Dispatchers.IO) { api.currentUser() }
                if (!current(generation, access)) {
                    return@launch
                }
                // A missing actor or board ends the export quietly. The finally block still clears
                // busy.
                val actor = member(profile, state.original?.source?.actorId) ?: return@launch
                val before = snapshot(boardId, actor, generation, access) ?: return@launch
                val beforeBoard = before.board ?: return@launch
                if (!current(generation, access)) {
                    return@launch
                }
                // The download is requested only if the visit is still current when the IO work
                // starts.
                val csv =
                    withContext(Dispatchers.IO) {
                        exportResponse(generation, access, api, beforeBoard, includeCompleted, includeTodo, state, mounted)
                    } ?: return@launch
                if (!current(generation, access)) {
                    return@launch
                }
                // A 401 reports expiry, and both 401 and 403 clear access, before the body is
                // examined.
                if (csv.status == 401) onSessionExpired()
                if (csv.status in setOf(401, 403)) state.clearAccess()
                val text = csv.csv
                if (text == null) {
                    state.error = csv.message ?: "The raw CSV response could not be verified."
                    return@launch
                }
                // The download only counts if the board reads before and after it agree with each other and with the CSV.
                val after = snapshot(boardId, actor, generation, access) ?: return@launch
                if (!current(generation, access)) {
                    return@launch
                }
                // Both reads must be equal and the downloaded text must equal nativeBoardCsvExport
                // of the first read with the same filters. A task added between the two reads
                // makes before differ from after, so no file is offered.
                if (
                    before == after &&
                        text == nativeBoardCsvExport(beforeBoard, includeCompleted, includeTodo)
                ) {
                    // The before-snapshot is stored with the text, and the save ticket is later
                    // built from this pair.
                    exported.value = before to text
                    state.notice = "CSV verified against complete board reads before and after download. Save this captured snapshot within the native 25 MiB export bound."
                } else {
                    state.error = "The board changed or the downloaded CSV did not match its complete current rows. No file is available; refresh and export again."
                }
            } finally {
                state.busy = false
            }
        }
    }

    // Chooser results for a ticket that is no longer active, or that arrive after disposal, are
    // ignored. A cancelled chooser, which gives a null uri, just clears the ticket.
    fun picked(ticket: NativeBoardCsvFileTicket, uri: Uri?) {
        if (mounted.value && fileTicket.value == ticket) {
            if (uri == null) {
                fileTicket.value = null
                fileUri.value = null
                return
            }
            // Bumping generation invalidates in-flight work and the open dialogs through the
            // effect keyed on generation. queued then asks for a reload after the file is handled.
            fileUri.value = uri
            state.generation += 1
            state.fresh = false
            review.value = null
            release.value = null
            queued.value = true
        }
    }

    // key on the ticket instance gives each ticket its own launcher and chooser gate, so a new
    // ticket never reuses a previous launcher.
    fileTicket.value?.let { activeFile ->
        key(activeFile.instance) {
            // A new gate for each ticket instance. The chooser is launched only when take returns
            // true for the mounted flag, the visible, authorized and fresh flags, and a check that
            // the ticket and actor still match.
            val chooser = remember(activeFile.instance) { NativeBoardCsvChooserGate() }
            // A ticket without csv opens an existing document for import; a ticket with csv
            // creates a document to save the export.
            if (activeFile.csv == null) {
                val launcher =
                    rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
                        picked(activeFile, uri)
                    }
                // Re-runs when visibility, authorization or freshness changes, so the gate is
                // consulted again after a reload makes the board fresh.
                LaunchedEffect(
                    activeFile.instance,
                    state.visible,
                    state.authorized,
                    state.fresh
                ) {
                    if (
                        chooser.take(
                            mounted.value,
                            state.visible && state.authorized && state.fresh,
                            fileTicket.value == activeFile && state.actorId == activeFile.source.actorId
                        )
                    ) {
                        // Several MIME types are accepted so the chooser also lists CSV files
                        // reported as plain text or generic binary.
                        launcher.launch(
                            arrayOf(
                                "text/csv",
                                "text/plain",
                                "application/csv",
                                "application/octet-stream"
                            )
                        )
                    }
                }
            } else {
                val launcher =
                    rememberLauncherForActivityResult(
                        ActivityResultContracts.CreateDocument("text/csv")
                    ) { uri ->
                        picked(activeFile, uri)
                    }
                LaunchedEffect(
                    activeFile.instance,
                    state.visible,
                    state.authorized,
                    state.fresh
                ) {
                    if (
                        chooser.take(
                            mounted.value,
                            state.visible && state.authorized && state.fresh,
                            fileTicket.value == activeFile && state.actorId == activeFile.source.actorId
                        )
                    ) {
                        // The suggested name comes from the snapshot's board title. Each run of
                        // characters other than ASCII letters and digits becomes one hyphen, so
                        // "Q3 plan / draft" gives "Q3-plan-draft.csv", while an empty or absent
                        // title gives "board.csv".
                        val board = activeFile.source.board
                        val base =
                            board?.title
                                ?.replace(Regex("[^A-Za-z0-9]+"), "-")
                                ?.takeIf { it.isNotBlank() } ?: "board"
                        launcher.launch("$base.csv")
                    }
                }
            }
        }
    }
    // Keyed on loading and busy as well as the URI, so the I/O waits until no load or other work
    // runs, including the load queued by picked.
    LaunchedEffect(fileUri.value, state.visible, state.loading, state.busy) {
        val ticket = fileTicket.value
        val uri = fileUri.value
        if (
            ticket != null &&
                uri != null &&
                state.visible &&
                !state.loading &&
                !state.busy
        ) {
            val generation = state.generation
            val access = state.access
            // busy is claimed before launching, and the effect's own guard then stops it from
            // starting the same I/O twice.
            state.busy = true
            state.error = null
            scope.launch {
                try {
                    val csv = ticket.csv
                    if (csv == null) {
                        // An exception, a null stream or a read failure all become null, and the
                        // file is then reported as not opened.
                        val text =
                            withContext(Dispatchers.IO) {
                                runCatching {
                                    context.contentResolver
                                        .openInputStream(uri)
                                        ?.bufferedReader(Charsets.UTF_8)
                                        ?.use { it.readText() }
                                }.getOrNull()
                            }
                        if (!current(generation, access)) {
                            return@launch
                        }
                        if (text == null) {
                            state.error = "The selected CSV could not be opened. It was not uploaded."
                            return@launch
                        }
                        // The board is read again under the ticket's actor, so state.pick receives
                        // the file together with a snapshot taken after the choice.
                        val actual =
                            snapshot(boardId, ticket.source.actorId, generation, access) ?: return@launch
                        if (current(generation, access)) {
                            state.pick(actual, text)
                        }
                    } else {
                        // Mode "wt" opens for writing and truncates. written is true only if a
                        // stream opened and the write did not throw.
                        val written =
                            withContext(Dispatchers.IO) {
                                runCatching {
                                    context.contentResolver
                                        .openOutputStream(uri, "wt")
                                        ?.bufferedWriter(Charsets.UTF_8)
                                        ?.use { writer -> writer.write(csv) } != null
                                }.getOrDefault(false)
                            }
                        if (!current(generation, access)) {
                            return@launch
                        }
                        if (!written) {
                            state.error =
                                "The CSV file could not be written. The committed export snapshot was kept."
                        } else {
                            state.notice = "Verified CSV snapshot saved."
                        }
                    }
                } finally {
                    // The ticket is cleared only if it is still the active one, so a newer ticket
                    // started meanwhile survives. busy is always released.
                    if (mounted.value && fileTicket.value == ticket) {
                        fileTicket.value = null
                        fileUri.value = null
                    }
                    state.busy = false
                    // The read queued by picked runs now, however quickly this step ended, and the
                    // step's own refusal stays on screen while it runs.
                    if (current(generation, access) && queued.value) {
                        val refusal = state.error
                        queued.value = false
                        load()
                        state.error = refusal
                    }
                }
            }
        }
    }

    // Re-runs whenever the API, board, lifecycle owner or state object changes. Each run marks a
    // new visit, takes visibility from the current lifecycle state, observes start and stop, and
    // starts a load.
    DisposableEffect(api, boardId, owner, state) {
        mounted.value = true
        state.generation += 1
        state.visible = owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        state.fresh = false
        val observer =
            LifecycleEventObserver { _, event ->
                when (event) {
                    // Returning to the foreground starts a new visit with a stale board, then
                    // reads it again.
                    Lifecycle.Event.ON_START -> {
                        state.generation += 1
                        state.visible = true
                        state.fresh = false
                        load()
                    }

                    // Stopping starts a new visit and drops the dialogs and the verified export.
                    // fileTicket and fileUri are kept, so a chooser result delivered after a
                    // restart can still match its ticket in picked.
                    Lifecycle.Event.ON_STOP -> {
                        state.generation += 1
                        state.visible = false
                        state.fresh = false
                        review.value = null
                        release.value = null
                        exported.value = null
                    }

                    else -> {}
                }
            }
        owner.lifecycle.addObserver(observer)
        load()
        // Disposal also clears the chooser state and sets mounted to false, so later callbacks and
        // coroutines apply nothing.
        onDispose {
            mounted.value = false
            state.generation += 1
            state.visible = false
            state.fresh = false
            review.value = null
            release.value = null
            fileTicket.value = null
            fileUri.value = null
            exported.value = null
            owner.lifecycle.removeObserver(observer)
        }
    }
    // Any change of access or generation drops the dialogs and the verified export, even when the
    // change comes from outside this screen.
    LaunchedEffect(state.access, state.generation) {
        review.value = null
        release.value = null
        exported.value = null
    }
    // Whenever these flags change, readNativeContactChannels decides from visibility, busy,
    // loading, the queue, freshness and whether an error is shown if a load should start now, and
    // if so the queue is consumed.
    LaunchedEffect(state.visible, state.loading, state.busy, state.requiredRead, queued.value) {
        if (
            readNativeContactChannels(
                state.visible,
                state.busy,
                state.loading,
                queued.value,
                state.fresh,
                state.error != null
            )
        ) {
            queued.value = false
            load()
        }
    }

    LazyColumn(modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item {
                Column {
                    Text("Import CSV", style = MaterialTheme.typography.headlineSmall, modifier = Modifier.semantics { heading() })
                    // Navigation and reload clicks are ignored when they come from a stale frame.
                    TextButton(onClick = { if (rendered()) onBack() }) { Text("Back") }
                }
            }
            item {
                Button(onClick = { if (rendered()) load() }, enabled = !state.loading && !state.busy) { Text("Read board") }
            }
            // Errors and notices are polite live regions, so accessibility services announce them
            // when they change.
            state.error?.let { text -> item { Text(text, color = MaterialTheme.colorScheme.error, modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite }) } }
            state.visibleNotice?.let { text -> item { Text(text, modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite }) } }
            if (state.authorized && !state.writeAllowed) item { Text("The actor is read-only for this board. Server history and export remain available, but import is not displayed.", modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite }) }
            if (state.other) item { Text("Another private mutation from this screen or a previously opened screen has an unknown outcome. Its exact request was held and did not start; refresh before choosing a file or exporting this board.", color = MaterialTheme.colorScheme.error) }
            item { Text("This is not an atomic whole-board replacement: on error, some, many or all physical rows and fields may already have been written and those earlier writes are committed before later records fail. Plain text is parsed without URL writes, uploads or referrers; the client does not diff, delete, reconcile or prove uniqueness. If two identical CSV rows already exist, one new-looking row may be omitted, and the post-read is only a best-effort warning that cannot exclude every concurrent server-origin change.", modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite }) }
            if (state.original != null && !state.authorized) item { Text("This board's original staged import was not submitted. Read a fresh complete baseline and choose the file again.") }
            // The release button is enabled only when evidence exists. The click also requires
            // that state.evidence is still the same object seen when this frame was composed.
            state.visibleOriginal?.let { original ->
                item {
                    Column {
                        Text("The original import to board ${original.source.boardId} was not acknowledged. Its committed effects remain unknown, and its exact request will not be resent.")
                        val evidence = state.evidence
                        TextButton(
                            onClick = {
                                if (rendered() && evidence != null && state.evidence == evidence) {
                                    review.value = null
                                    // Opening the release dialog closes any import review, so only
                                    // one dialog is shown at a time.
                                    release.value = NativeBoardCsvReview(original, state.generation, state.access) to evidence
                                }
                            },
                            enabled = evidence != null
                        ) { Text("Review release") }
                    }
                }
            }
            state.boards[boardId]?.let { current ->
                item {
                    Column {
                        Text(
                            current.title,
                            style = MaterialTheme.typography.titleMedium,
                            modifier = Modifier.semantics { heading() }
                        )
                        Text("${current.items.size} current tasks.")
                        Button(
                            onClick = {
                                val actor = state.actorId
                                if (idle() && actor != null) {
                                    // A ticket without csv text starts the open-document chooser
                                    // for this board under the current actor.
                                    fileTicket.value = NativeBoardCsvFileTicket(NativeBoardTaskSnapshot(workspaceId, actor, boardId, 1, current))
                                }
                            },
                            enabled = idle()
                        ) { Text("Choose CSV") }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Filters stay editable except while busy. Their values at click time
                            // are what export() uses.
                            Checkbox(completed.value, { completed.value = it }, enabled = !state.busy)
                            Text("Include completed tasks")
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(todo.value, { todo.value = it }, enabled = !state.busy)
                            Text("Include to-do tasks")
                        }
                        // Mirrors the guard at the start of export(), so the enabled state and the
                        // click behave the same way.
                        Button(
                            onClick = { export() },
                            enabled = rendered() && state.authorized && state.fresh && !state.busy && !state.loading && fileTicket.value == null
                        ) { Text("Verify and export CSV") }
                        exported.value?.let { pair ->
                            TextButton(
                                onClick = {
                                    if (rendered() && fileTicket.value == null && exported.value == pair) {
                                        // Only the export pair still on screen can be saved. The
                                        // ticket carries its snapshot and text, which starts the
                                        // create-document chooser.
                                        fileTicket.value = NativeBoardCsvFileTicket(pair.first, pair.second)
                                    }
                                }
                            ) { Text("Save captured snapshot") }
                        }
                    }
                }
            }
            // The picked file and the staging button are shown only while the actor is authorized.
            if (state.authorized) {
                state.files[boardId]?.let { file ->
                    item {
                        Column {
                            Text("Selected CSV: ${file.csv.rows.size} rows. It is not uploaded until the import is reviewed and sent.")
                            Button(onClick = { stage() }, enabled = idle()) { Text("Stage import") }
                        }
                    }
                    // The preview shows at most the first 10 rows, keyed by their index, and
                    // numbers them from 1.
                    items(file.csv.rows.take(10).withIndex().toList(), key = { it.index }) { (index, row) -> Text("Row ${index + 1}: $row") }
                    if (file.csv.rows.size > 10) item { Text("Plain text preview: only the first 10 rows are shown. Every row is retained in the selected file and shown after Stage import.") }
                }
            }
            item { Spacer(Modifier.height(24.dp)) }
        }
    // ready is recomputed on every composition, and the Send click still passes through the guards
    // in write(), which require the command to be the current draft.
    if (state.authorized) {
        review.value?.let { request ->
            val ready =
                currentNativeBoardCsvReview(request, review.value, state.visible, state.generation, state.access) &&
                    state.writeAllowed && state.fresh && !state.loading && !state.busy && !state.blocked &&
                    state.draft == request.command
            AlertDialog(
                onDismissRequest = { if (rendered() && review.value == request) review.value = null },
                confirmButton = {
                    Button(
                        onClick = { if (rendered() && review.value == request) write(request.command) },
                        enabled = ready
                    ) { Text("Send import") }
                },
                dismissButton = {
                    TextButton(
                        onClick = { if (rendered() && review.value == request) review.value = null }
                    ) { Text("Cancel") }
                },
                title = { Text("Complete import review?") },
                text = {
                    val source = request.command.source.board
                    Text("Board ${source?.title}; ${request.command.file.csv.rows.size} processed rows maximum. This is not atomic: partial writes can remain after an error. No request key is sent and an uncertain import will not be resent. Status and completion are ignored.")
                }
            )
        }
    }
    // Release requires the dialog's token to still be current, the held evidence and original to
    // be unchanged, and a fresh read with nothing running.
    if (state.authorized) {
        release.value?.let { pair ->
            val (token, actual) = pair
            val releasable =
                currentNativeBoardCsvReview(token, release.value?.first, state.visible, state.generation, state.access) &&
                    state.evidence == actual && state.original == token.command &&
                    !state.loading && !state.busy && state.fresh
            AlertDialog(
                onDismissRequest = { if (rendered() && release.value == pair) release.value = null },
                confirmButton = {
                    Button(
                        onClick = {
                            if (rendered() && release.value == pair) {
                                // The dialog closes before state.release runs, and load() then
                                // starts the second read that a further change needs.
                                release.value = null
                                state.release(actual)
                                load()
                            }
                        },
                        enabled = releasable
                    ) { Text("Release") }
                },
                dismissButton = {
                    TextButton(
                        onClick = { if (rendered() && release.value == pair) release.value = null }
                    ) { Text("Cancel") }
                },
                title = { Text("Explicitly release uncertain import?") },
                text = {
                    Column {
                        // Shows identifiers of the held import's source board next to those of the
                        // latest read, so the user can compare them before releasing.
                        Text("Original board ${token.command.source.boardId}, public ID ${token.command.source.board?.publicId}, creation ${token.command.source.board?.createdAt}.")
                        Text(
                            actual.actual.board?.let { board ->
                                "Actual board ${board.title}, public ID ${board.publicId}, creation ${board.createdAt}: ${board.items.size} current tasks. First 10 current labels: ${board.items.take(10).joinToString("; ") { row -> "#${row.seq} ${row.text.take(100)}" }}"
                            } ?: "The actual scoped board read returned 404."
                        )
                        Text("Additional, changed or absent rows cannot prove the import outcome. The original request may still finish. Releasing sends no cancellation or replay, does not undo writes or infer success, and requires a separate second read before another change.")
                    }
                }
            )
        }
    }
}

// The screen's render check, shared with its parts in the NativeBoard* files.
internal fun rendered(
    gate: NativeBoardCsvRenderGate, render: NativeBoardCsvPresentation?,
    state: NativeBoardCsvState, mounted: MutableState<Boolean>,
) = render != null && gate.current(render, mounted.value, state.visible, state.generation, state.access)

// A response applies only while the screen is mounted and the visit and access it started under are unchanged.
internal fun isCurrent(state: NativeBoardCsvState, mounted: MutableState<Boolean>, stamp: Long, access: Long) =
    mounted.value && currentNativeMeetingNotesResponse(state.visible, state.generation, stamp, state.access, access)
