/*
 * Renders the single-file attachment panel for a board task and moves one upload through a fixed
 * series of stages: pick a document, prepare and scan it locally, then reserve, transfer and
 * confirm. Each of the last three stages is sent only from an explicit review dialog. Local
 * Compose state (chooser, picked, onlyReview, evidenceDecision) tracks which UI step is open. The
 * shared parent state holds the upload record, authority, access, generation and the busy and
 * loading flags. Every asynchronous step records the generation and access when it starts and
 * checks them again after each suspension, so late results from a left view, changed access or
 * replaced command are dropped. A separate dialog lets the user release preserved divergence
 * evidence for an upload.
 */
package ch.forwardslash.android.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.platform.LocalContext
import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NATIVE_BOARD_UPLOAD_TYPES
import ch.forwardslash.android.data.NativeBoardAttachmentAuthority
import ch.forwardslash.android.data.NativeBoardAttachmentsSnapshot
import ch.forwardslash.android.data.NativeBoardUploadChooser
import ch.forwardslash.android.data.NativeBoardUploadCommand
import ch.forwardslash.android.data.NativeBoardUploadEvidence
import ch.forwardslash.android.data.NativeBoardUploadReview
import ch.forwardslash.android.data.currentNativeBoardUploadChooser
import ch.forwardslash.android.data.currentNativeBoardUploadReview
import ch.forwardslash.android.data.nativeBoardUploadPhaseReceipt
import ch.forwardslash.android.data.originalNativeBoardAttachments
import ch.forwardslash.android.data.parseNativeBoardUploadReceipt
import ch.forwardslash.android.data.sameNativeBoardAttachments
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * mounted and rendered are liveness probes that are polled, never cached. authorize and snapshot
 * are suspend callbacks, and a null return from either ends a stage silently.
 */
@Composable
internal fun NativeBoardAttachmentUploadView(
    api: ForwardslashApi,
    parent: NativeBoardAttachmentsState,
    presenter: String,
    activeSnapshot: NativeBoardAttachmentsSnapshot?,
    mounted: () -> Boolean,
    rendered: () -> Boolean,
    authorize: suspend (Long, Long, String) -> NativeBoardAttachmentAuthority?,
    snapshot: suspend (String, Int, String, Long, Long) -> NativeBoardAttachmentsSnapshot?,
    onSessionExpired: () -> Unit,
) {
    // upload is the shared record. Its transition methods (storeFresh, reserved, transferred,
    // acknowledge, discard, acknowledged) return whether they accepted the change, and each caller
    // branches on that Boolean.
    val upload = parent.upload
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A non-null chooser means a picker session is open. uploadIdle requires it to be null, so
    // every other upload control is disabled while a file is being picked.
    var chooser by remember { mutableStateOf<NativeBoardUploadChooser?>(null) }
    // Holds the Uri returned by the picker until the effect below hands it to start together with
    // the still-open chooser.
    var picked by remember { mutableStateOf<Uri?>(null) }
    // At most one stage review dialog exists at a time. It is cleared when a send begins, when
    // access changes and on dispose.
    var onlyReview by remember { mutableStateOf<NativeBoardUploadReview?>(null) }
    // Pairs the review with the exact evidence object it was opened for, so the dialog hides
    // itself once upload.evidence is replaced.
    var evidenceDecision by remember { mutableStateOf<Pair<NativeBoardUploadReview, NativeBoardUploadEvidence>?>(null) }

    // True only while the view is mounted and the parent still reports the presenter, generation
    // and access captured by the caller.
    fun valid(stamp: Long, access: Long): Boolean =
        mounted() && parent.current(presenter, stamp, access)

    // A chooser stays live only while it is still the stored chooser for this presenter and
    // access, the view is mounted, and the parent still shows this presenter.
    fun live(current: NativeBoardUploadChooser): Boolean =
        parent.presentation == presenter &&
            currentNativeBoardUploadChooser(current, chooser, presenter, mounted(), parent.access)

    // On top of the presenter, visibility, generation and access checks, the review is tied to the
    // current authority's actor and to the command the upload record holds. A discarded and
    // replaced command therefore closes the dialog.
    fun live(current: NativeBoardUploadReview): Boolean =
        parent.presentation == presenter &&
            currentNativeBoardUploadReview(
                current,
                onlyReview,
                presenter,
                mounted(),
                parent.visible,
                parent.generation,
                parent.access,
            ) &&
            parent.authority?.actorId == current.command.source.source.actorId &&
            upload.command == current.command

    // 401 and 403 both drop access, but only 401 reports an expired session. Any other status
    // shows the server message, or a fixed text when the message is null.
    fun fail(result: ApiResponse) {
        if (result.status == 401 || result.status == 403) {
            parent.clearAccess()
            if (result.status == 401) onSessionExpired()
        } else {
            parent.setError(result.message ?: "The original upload could not be confirmed. Its local hold remains.")
        }
    }

    fun start(selection: NativeBoardUploadChooser, source: Uri) {
        // A pick made while hidden, busy or loading is ignored here. The picked effect calls start
        // again once those flags clear.
        if (!live(selection) || !parent.visible || parent.busy || parent.loading) return
        // Generation and access are read before beginOperation, so every later check compares
        // against the values from the moment the pick was accepted.
        val stamp = parent.generation
        val access = parent.access
        // discardIssues = false keeps any existing message visible. The matching finishOperation
        // runs at the end of the coroutine.
        parent.beginOperation(discardIssues = false)
        // The same guard is passed into preparation as stillMounted and is checked again after it,
        // so a session change during reading or scanning stops both.
        val guard = api.captureNativeBoardAttachmentSessionGuard { valid(stamp, access) && live(selection) }
        scope.launch {
            val prepared = prepareNativeBoardUpload(
                context = context,
                resolver = context.contentResolver,
                api = api,
                selection = selection,
                source = source,
                generation = stamp,
                access = access,
                currentPresentation = { presenter },
                stillMounted = guard,
            )
            // When the session no longer matches, the preparation result is dropped without
            // storing, messaging or finishing the operation.
            if (!guard()) return@launch
            when (prepared) {
                is NativeBoardUploadPreparation.Prepared -> {
                    // replaces is true only when the held record was discarded and belongs to the
                    // same task source. For example, discarding a captured file and then picking a
                    // new file for the same task lets storeFresh overwrite that discarded record.
                    val replaces =
                        upload.phase == "discarded" &&
                            upload.command?.source?.source?.equals(selection.snapshot.source.source) == true
                    val stored =
                        upload.storeFresh(
                            prepared.command,
                            selection.snapshot.source.source,
                            selection.snapshot.source.version,
                            replaces = replaces,
                        )
                    // The record accepted the fresh capture, and nothing has been sent yet. The
                    // message states this.
                    if (stored) {
                        parent.setError(
                            "Captured this one original file only. No reservation or provider transfer has been made.",
                        )
                    } else {
                        // storeFresh refused because another undecided upload exists. The newly
                        // prepared command is forgotten at the api so only the held record
                        // remains.
                        api.forgetNativeBoardUpload(prepared.command)
                        parent.setError("Another undecided original upload already exists. Its hold takes precedence.")
                    }
                }

                is NativeBoardUploadPreparation.Invalid ->
                    parent.setError(prepared.reason)

                NativeBoardUploadPreparation.ScanRejected ->
                    parent.setError("Selected content was rejected by the content scanner.")

                NativeBoardUploadPreparation.ScanUnavailable ->
                    parent.setError("Content scanning is unavailable. Nothing was accepted or sent.")

                // A stale session or a cancelled pick needs no message. The cleanup below still
                // runs.
                NativeBoardUploadPreparation.Stale,
                NativeBoardUploadPreparation.Cancelled,
                -> Unit
            }
            // Clearing the chooser and picked file makes uploadIdle true again and closes the
            // picker session for both outcomes.
            chooser = null
            picked = null
            parent.finishOperation(presenter, stamp, access, clearIssues = false)
        }
    }

    // Sends one upload stage; the guard keeps the request tied to this session, command and phase.
    fun send(command: NativeBoardUploadCommand, action: String) {
        // The command must still be the one on the record, with no other upload and writes
        // allowed. This repeats the dialog's checks in case state changed before the click
        // arrived.
        if (!uploadIdle(rendered, parent, chooser) ||
            !parent.writeAllowed ||
            upload.other ||
            upload.command != command
        ) return
        // Each action may start only from specific phases. For example, "confirm" is allowed from
        // transferred, transfer-unknown or confirm-unknown, so an uncertain transfer can only be
        // confirmed and never resent. An unknown action gets the empty set and returns below.
        val phases =
            when (action) {
                "reserve" -> setOf("captured")
                "transfer" -> setOf("reserved")
                "confirm" -> setOf("transferred", "transfer-unknown", "confirm-unknown")
                else -> emptySet()
            }
        if (upload.phase !in phases) return
        val stamp = parent.generation
        val access = parent.access
        parent.beginOperation(discardIssues = false)
        // Both dialogs are closed before the request starts, so their buttons cannot trigger a
        // second send of the same stage.
        onlyReview = null
        evidenceDecision = null
        // The guard's phase set adds the three "-unknown" phases to the starting phases. A reserve
        // begun in "captured" still passes while the record reads "reserve-unknown".
        val guard = {
            valid(stamp, access) &&
                upload.command == command &&
                !upload.other &&
                parent.writeAllowed &&
                upload.phase in (phases + setOf("reserve-unknown", "transfer-unknown", "confirm-unknown"))
        }
        scope.launch {
            try {
                // A null authority ends the stage without a message. The finally block still
                // finishes the operation.
                val authority = authorize(stamp, access, command.source.source.actorId) ?: return@launch
                if (!guard()) return@launch
                // Reads a fresh snapshot of the task named by the command's board and sequence, as
                // the authorized actor, before anything is sent.
                val live = snapshot(
                    command.source.source.boardId,
                    command.source.source.seq,
                    authority.actorId,
                    stamp,
                    access,
                ) ?: return@launch
                if (!guard()) return@launch
                // Reservation requires the live attachments to match the reviewed source via
                // sameNativeBoardAttachments. Later stages use the separate
                // originalNativeBoardAttachments check.
                val originalReady =
                    if (action == "reserve") {
                        sameNativeBoardAttachments(command.source, live)
                    } else {
                        originalNativeBoardAttachments(command.source, live)
                    }
                if (!originalReady) {
                    parent.setError(
                        "The original reviewed source changed or is unavailable. No upload stage was sent. " +
                            "Review current original source.",
                    )
                    return@launch
                }
                // The network call runs on the IO dispatcher and receives the guard, so the api
                // can consult it during the request.
                val result = withContext(Dispatchers.IO) {
                    when (action) {
                        "reserve" -> api.reserveNativeBoardUpload(command, guard)
                        "transfer" -> api.transferNativeBoardUpload(command, guard)
                        else -> api.confirmNativeBoardUpload(command, guard)
                    }
                }
                // After the call, only the session and command are checked again. The guard's
                // phase and write checks are not repeated here.
                if (!valid(stamp, access) || upload.command != command) return@launch
                // Non-success results are routed through fail, which clears access on 401 or 403
                // and otherwise shows a message.
                if (!result.isSuccess) {
                    fail(result)
                    return@launch
                }
                // A successful response must also carry a receipt for the expected phase, and the
                // record must accept the transition. Otherwise only a message is set and no next
                // stage is started.
                when (action) {
                    "reserve" ->
                        if (!nativeBoardUploadPhaseReceipt(result, command, "reserved") || !upload.reserved(command)) {
                            parent.setError("The reservation is held. No further stage was started.")
                        }
                    "transfer" ->
                        if (!nativeBoardUploadPhaseReceipt(result, command, "transferred") || !upload.transferred(command)) {
                            parent.setError("Transfer is held. Only original confirmation may follow.")
                        }
                    else -> {
                        // A null from parseNativeBoardUploadReceipt, or a refusal by acknowledge,
                        // leaves the record's hold in place.
                        val acknowledged = parseNativeBoardUploadReceipt(result, command)
                        if (acknowledged != null && upload.acknowledge(command, acknowledged)) {
                            parent.setError(
                                "Upload acknowledged. Begin a current original-task file read to verify its exact row.",
                            )
                        } else {
                            parent.setError("The acknowledgement did not match the original file. Its hold remains.")
                        }
                    }
                }
            } finally {
                // Runs on every exit, including the silent early returns and exceptions, so the
                // busy state set by beginOperation is always released.
                parent.finishOperation(presenter, stamp, access, clearIssues = false)
            }
        }
    }

    val chosen = chooser
    if (chosen != null) {
        // Keying by the chooser instance gives each new chooser its own launch flag and launcher.
        key(chosen.instance) {
            // Ensures the picker opens at most once per chooser instance, even when the effect
            // restarts because visibility changes.
            var called by remember { mutableStateOf(false) }
            val launcher =
                rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { source ->
                    if (!live(chosen)) return@rememberLauncherForActivityResult
                    // A null Uri means the user cancelled the picker. Clearing the chooser ends
                    // the session without starting preparation.
                    if (source == null) {
                        chooser = null
                    } else {
                        picked = source
                    }
                }
            // Visibility is a key so a launch that was deferred while hidden happens once the
            // panel becomes visible again.
            LaunchedEffect(chosen.instance, parent.visible) {
                if (called || !parent.visible || !live(chosen) || parent.busy || parent.loading) return@LaunchedEffect
                called = true
                launcher.launch(NATIVE_BOARD_UPLOAD_TYPES.toTypedArray())
            }
        }
    }
    val source = picked
    // Busy and loading are keys so a pick made during another operation starts once that operation
    // finishes.
    LaunchedEffect(source, parent.visible, parent.busy, parent.loading) {
        val current = chooser
        if (source != null && current != null && live(current) && parent.visible && !parent.busy && !parent.loading) {
            start(current, source)
        }
    }
    // Any access change discards all open UI steps, because they captured the old access.
    LaunchedEffect(parent.access) {
        chooser = null
        picked = null
        onlyReview = null
        evidenceDecision = null
    }
    // onDispose clears the same steps when the api or presenter changes or the view leaves
    // composition.
    DisposableEffect(api, presenter) {
        onDispose {
            chooser = null
            picked = null
            onlyReview = null
            evidenceDecision = null
        }
    }

    Column {
        Text("Attach a file", style = MaterialTheme.typography.titleMedium)
        Text(
            "One file, up to 25 MiB. Reservation and transfer are sent once. After " +
                "uncertain transfer, only confirmation of the original stored object is available.",
        )
        // The click handler re-checks most of the enabled conditions, because state can change
        // between composition and the click. Only the enabled state also requires a writable,
        // unarchived board.
        TextButton(
            onClick = {
                if (uploadIdle(rendered, parent, chooser) &&
                    parent.writeAllowed &&
                    !parent.holdsIntent &&
                    activeSnapshot?.source?.item != null &&
                    activeSnapshot.files != null
                ) {
                    // The chooser captures the active snapshot, presenter and access, and live()
                    // compares against them later.
                    chooser = NativeBoardUploadChooser(activeSnapshot, presenter, parent.access)
                }
            },
            enabled = uploadIdle(rendered, parent, chooser) &&
                parent.writeAllowed &&
                !parent.holdsIntent &&
                activeSnapshot?.source?.item != null &&
                activeSnapshot.files != null &&
                activeSnapshot.source.board?.canWrite == true &&
                activeSnapshot.source.board.archivedAt == null,
        ) { Text("Choose one original file") }
        // Nothing is shown when no upload command is held.
        upload.command?.let { command ->
            val sameOwner =
                parent.authority?.actorId == command.source.source.actorId &&
                    parent.authority?.workspaceId == command.source.source.workspaceId
            // The record belongs to another actor or workspace, so its details and controls stay
            // hidden and only a notice is shown.
            if (!sameOwner) {
                Text(
                    "An original upload remains privately retained. Restore original workspace access to review it.",
                )
                return@let
            }
            Text(
                "Original: ${command.metadata.filename} · ${command.metadata.contentType} · ${command.metadata.size} " +
                    "bytes · task #${command.source.source.seq}",
            )
            // Any phase not listed, such as "discarded", falls through to the released text.
            Text(
                when (upload.phase) {
                    "captured" -> "Captured locally; no reservation sent."
                    "reserved" -> "Storage reserved. Transfer requires your explicit continuation."
                    "transferred" -> "Provider transfer acknowledged; CRM confirmation is still required."
                    "reserve-unknown" -> "Reservation outcome unknown. It will never be repeated."
                    "transfer-unknown" -> "Transfer outcome unknown. Do not upload again; only exact confirmation may follow."
                    "confirm-unknown" -> "CRM confirmation outcome unknown. Exact original confirmation may converge while its row exists."
                    "acknowledged" -> "Upload acknowledged; exact current task-file row must be verified."
                    else -> "Local tracking released. Begin a separate original-source read; no provider rollback is implied."
                },
            )
            Row {
                // No stage button is shown for reserve-unknown, acknowledged or any other unlisted
                // phase, so this panel offers no next stage from them.
                val label =
                    when (upload.phase) {
                        "captured" -> "Review reservation"
                        "reserved" -> "Continue original transfer"
                        "transferred",
                        "transfer-unknown",
                        "confirm-unknown",
                        -> "Confirm original upload"
                        else -> null
                    }
                if (label != null) {
                    TextButton(
                        onClick = {
                            if (uploadIdle(rendered, parent, chooser) &&
                                parent.writeAllowed &&
                                upload.command == command
                            ) onlyReview = NativeBoardUploadReview(command, presenter, parent.generation, parent.access)
                        },
                        enabled = uploadIdle(rendered, parent, chooser) && parent.writeAllowed && !upload.other,
                    ) { Text(label) }
                }
                // Discarding is offered only for a capture that has not been sent. The api copy is
                // forgotten only after the record accepts the discard.
                if (upload.phase == "captured") {
                    TextButton(
                        onClick = {
                            if (uploadIdle(rendered, parent, chooser) && upload.discard(command)) {
                                api.forgetNativeBoardUpload(command)
                            }
                        },
                        enabled = uploadIdle(rendered, parent, chooser),
                    ) { Text("Discard original") }
                }
            }
            // Shown whenever the record holds evidence, independent of the phase.
            upload.evidence?.let { evidence ->
                TextButton(
                    onClick = {
                        if (uploadIdle(rendered, parent, chooser) && upload.evidence == evidence) {
                            evidenceDecision = NativeBoardUploadReview(
                                command,
                                presenter,
                                parent.generation,
                                parent.access,
                            ) to evidence
                        }
                    },
                    enabled = uploadIdle(rendered, parent, chooser),
                ) { Text("Review preserved divergence evidence") }
            }
        }
    }

    onlyReview?.let { current ->
        if (live(current)) {
            // The action is derived from the current phase: captured gives reserve, reserved gives
            // transfer, and anything else gives confirm. send then re-checks the phase against its
            // own table.
            val action =
                when (upload.phase) {
                    "captured" -> "reserve"
                    "reserved" -> "transfer"
                    else -> "confirm"
                }

            // The dialog can be closed or confirmed only while the review is live and no operation
            // is running.
            fun reviewValid(): Boolean =
                live(current) && uploadIdle(rendered, parent, chooser) && parent.writeAllowed && !upload.other

            AlertDialog(
                onDismissRequest = {
                    if (reviewValid()) {
                        onlyReview = null
                    }
                },
                title = {
                    Text("Review original file $action")
                },
                text = {
                    Text(
                        "${current.command.metadata.filename}\n${current.command.metadata.size} bytes, task " +
                            "#${current.command.source.source.seq}\nNo reservation or provider-transfer retry " +
                            "will be made. Confirmation checks the exact original object, not a matching filename.",
                    )
                },
                confirmButton = {
                    TextButton(onClick = {
                        if (reviewValid()) {
                            // send repeats the phase and command checks, so a stale click does
                            // nothing.
                            send(current.command, action)
                        }
                    }) {
                        Text(
                            when (action) {
                                "reserve" -> "Reserve"
                                "transfer" -> "Transfer captured file once"
                                else -> "Confirm exact original"
                            },
                        )
                    }
                },
                dismissButton = {
                    TextButton(
                        onClick = {
                            if (reviewValid()) {
                                onlyReview = null
                            }
                        },
                        enabled = uploadIdle(rendered, parent, chooser),
                    ) { Text("Close") }
                },
            )
        }
    }
    // The evidence dialog is shown only while its pair is the stored decision for this presenter,
    // generation, access and actor, and the record still holds the same evidence object.
    evidenceDecision?.let { (current, decision) ->
        if (parent.presentation == presenter &&
            currentNativeBoardUploadReview(
                current,
                evidenceDecision?.first,
                presenter,
                mounted(),
                parent.visible,
                parent.generation,
                parent.access,
            ) &&
            parent.authority?.actorId == current.command.source.source.actorId &&
            upload.evidence == decision
        ) {
            // Every action of this dialog requires the record's command and evidence to be
            // unchanged and the captured generation and access to still match.
            AlertDialog(
                onDismissRequest = {
                    if (
                        rendered() &&
                        uploadIdle(rendered, parent, chooser) &&
                        upload.command == current.command &&
                        upload.evidence == decision &&
                        current.generation == parent.generation &&
                        current.access == parent.access
                    ) {
                        evidenceDecision = null
                    }
                },
                title = { Text("Release preserved evidence and restart source") },
                text = {
                    LazyColumn {
                        item {
                            // For example, expected version 3 with activity 5 and files 2, against
                            // actual version 4 with activity 6 and files 3 and two files, yields
                            // two comparison lines ending "Files: 2".
                            Text(
                                buildString {
                                    append(decision.reason)
                                    append('\n')
                                    decision.loadedAt?.let { append("Loaded ").append(it).appendLine() }
                                    decision.source?.let {
                                        append("Expected version ").append(it.version)
                                        append(" activity ").append(it.activityRevision)
                                        append(", files ").append(it.filesRevision)
                                        append(".\n")
                                    }
                                    append("Actual version ").append(decision.actual.source.version)
                                    append(" activity ").append(decision.actual.source.activityRevision)
                                    append(", files ").append(decision.actual.source.filesRevision)
                                    // Null actual files are reported as 0.
                                    append(". Files: ").append(decision.actual.files?.size ?: 0).appendLine()
                                    decision.diagnostic?.let { append(it).appendLine() }
                                    append("This locally discards:")
                                },
                            )
                        }
                        // Each file in the actual snapshot is listed with AttachmentRow after the
                        // "This locally discards:" line.
                        val files = decision.actual.files.orEmpty()
                        items(files) { file -> AttachmentRow(file) }
                        item {
                            Text("Only local tracking and preserved diagnostics are released.")
                        }
                    }
                },
                confirmButton = {
                    TextButton(
                        onClick = {
                            if (
                                rendered() &&
                                uploadIdle(rendered, parent, chooser) &&
                                upload.command == current.command &&
                                upload.evidence == decision &&
                                current.generation == parent.generation &&
                                current.access == parent.access
                            ) {
                                // The api copy is forgotten only after upload.acknowledged accepts
                                // the command, and the dialog then closes; otherwise it stays open
                                // with a mismatch message.
                                if (upload.acknowledged(current.command)) {
                                    api.forgetNativeBoardUpload(current.command)
                                    evidenceDecision = null
                                    parent.setError(
                                        "Local upload tracking and preserved diagnostics were released. " +
                                            "Intentionally open Original.",
                                    )
                                } else {
                                    parent.setError("The preserved diagnostic no longer matched. Nothing was discarded.")
                                }
                            }
                        },
                        enabled = rendered() &&
                            uploadIdle(rendered, parent, chooser) &&
                            upload.command == current.command &&
                            upload.evidence == decision &&
                            current.generation == parent.generation &&
                            current.access == parent.access,
                    ) { Text("Discard upload and begin new original read") }
                },
                dismissButton = {
                    TextButton(
                        onClick = {
                            if (
                                rendered() &&
                                uploadIdle(rendered, parent, chooser) &&
                                upload.command == current.command &&
                                upload.evidence == decision &&
                                current.generation == parent.generation &&
                                current.access == parent.access
                            ) {
                                evidenceDecision = null
                            }
                        },
                        enabled = uploadIdle(rendered, parent, chooser),
                    ) { Text("Keep evidence and hold") }
                },
            )
        }
    }
}

/**
 * Idle means rendered, authorized, fresh, neither loading nor busy, and no picker session open.
 * Almost every control in the panel requires this.
 */
private fun uploadIdle(
    rendered: () -> Boolean,
    parent: NativeBoardAttachmentsState,
    chooser: NativeBoardUploadChooser?,
): Boolean = rendered() && parent.authority != null && parent.fresh && !parent.loading && !parent.busy && chooser == null
