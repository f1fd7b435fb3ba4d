/*
 * Renders the controls for one meeting's native notes. These are a banner when a separate read is
 * required, a card for an unresolved pending meeting request, review and discard buttons for a
 * meeting draft, the snapshot and follow-up cards, an inline editor, and two confirmation dialogs.
 * Everything reads and writes the shared NativeMeetingNotesState, while local state holds the open
 * review, the open release review with its evidence, the open editor kind and an editor revision
 * counter. Each action captures state.generation and state.accessGeneration when it opens and is
 * honoured only while `current` or currentNativeMeetingReview still accepts those stamps. So a
 * generation change, an access change or a visibility change invalidates it.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeMeetingEvidence
import ch.forwardslash.android.data.NativeMeetingNotesSnapshot
import ch.forwardslash.android.data.NativeMeetingReview
import ch.forwardslash.android.data.currentNativeMeetingReview
import ch.forwardslash.android.data.isNativeMeetingEvidence
import kotlinx.coroutines.launch
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.ui.platform.LocalContext
import ch.forwardslash.android.data.NativeMeetingEditDraft
import ch.forwardslash.android.data.NativeMeetingOutcomeDraft
import ch.forwardslash.android.data.nativeMeetingOutcomeBody
import ch.forwardslash.android.data.nativeMeetingUpdateBody
import java.time.ZoneId
import org.json.JSONObject
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.text.format.DateFormat
import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.currentNativeMeetingActionPicker
import ch.forwardslash.android.data.taskDueAtInstant
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime

/**
 * `current` is asked whether a captured generation and access generation pair is still live, and
 * every callback below consults it before touching state. readSnapshot is suspending and is only
 * called from a coroutine on scope.
 */
@Composable
fun NativeMeetingControls(
    api: ForwardslashApi,
    workspaceId: String,
    id: String,
    state: NativeMeetingNotesState,
    current: (Long, Long) -> Boolean,
    member: (ApiResponse, String) -> String?,
    source: (ApiResponse, String) -> Unit,
    readSnapshot: suspend (String, String, Long, Long) -> NativeMeetingNotesSnapshot?,
    reload: () -> Unit,
) {
    // Coroutines launched from the review dialog's confirm button run in this scope, so they are
    // cancelled when these controls leave composition.
    val scope = rememberCoroutineScope()
    // Holds the command under review together with the generation stamps taken when the dialog was
    // opened; null means no review dialog is shown.
    val review = remember { mutableStateOf<NativeMeetingReview?>(null) }
    // Pairs the pending command's review token with the evidence shown when the release dialog
    // opened. Confirming later requires state.meetingEvidence to still equal that exact evidence.
    val releaseReview = remember { mutableStateOf<Pair<NativeMeetingReview, NativeMeetingEvidence>?>(null) }
    // Kind of editor that is open, passed on to beginMeetingEdit; null means no editor is
    // composed.
    val editor = remember { mutableStateOf<String?>(null) }
    // An editor session captures this value when it opens and stops acting once it differs. For
    // example, opened at 3, a close makes it 4, and any late callback from that session sees 4 !=
    // 3 and does nothing.
    val editorRevision = remember { mutableStateOf(0L) }

    // Closing the editor also moves to a new revision, so callbacks of the old editor stop matching.
    fun close() {
        editorRevision.value++
        editor.value = null
    }
    // Runs on first composition and on any change of generation, access generation or visibility.
    // It drops every open dialog and editor, because their captured stamps no longer describe the
    // current data.
    LaunchedEffect(state.generation, state.accessGeneration, state.visible) {
        review.value = null
        releaseReview.value = null
        close()
    }
    // Only entering loading clears the dialogs and editor; when loading ends this effect does
    // nothing.
    LaunchedEffect(state.loading) {
        if (state.loading) {
            review.value = null
            releaseReview.value = null
            close()
        }
    }
    when {
        // The banner is only informational: it is shown whenever a required read is recorded, but
        // it does not by itself hide the controls below.
        state.meetingRequiredRead != null ->
            FsBanner(
                "The original actual meeting and notes require a separately begun read. " +
                    "An acknowledged follow-up also requires its actual actor/creator, null " +
                    "meeting source, title, due-time and related-record read; 404 keeps this " +
                    "requirement.",
            )
    }
    // Read once into a local so it smart-casts and so the draft row below sees the same value as
    // this card.
    val pending = state.meetingPending
    if (pending != null) {
        FsCard {
            Column {
                Text(
                    "Original CRM meeting ${pending.action} remains unresolved: " +
                        pending.source.meetingId,
                )
                Text(
                    "Its supported key and exact captured body survive navigation. Notes " +
                        "and other meeting writes remain blocked.",
                )
                // Opening a replay review does not require state.fresh, unlike reviewing a draft
                // or a release; the stamps are captured at click time.
                TextButton(
                    onClick = { review.value = NativeMeetingReview(pending, state.generation, state.accessGeneration) },
                    enabled =
                        state.visible &&
                            !state.loading &&
                            !state.busy,
                ) { Text("Review exact replay") }
                // The release button appears only when the stored evidence belongs to this pending
                // command according to isNativeMeetingEvidence. It additionally needs fresh data
                // to be enabled.
                state.meetingEvidence?.takeIf { isNativeMeetingEvidence(pending, it) }?.let { evidence ->
                    TextButton(
                        onClick = {
                            releaseReview.value =
                                NativeMeetingReview(pending, state.generation, state.accessGeneration) to evidence
                        },
                        enabled =
                            state.visible &&
                                state.fresh &&
                                !state.loading &&
                                !state.busy,
                    ) { Text("Review safe release") }
                }
            }
        }
    }
    // Draft controls are hidden while a pending request exists, so a new draft cannot be reviewed
    // alongside an unresolved one.
    state.meetingDraft?.takeIf { pending == null }?.let { draft ->
        Row {
            // Reviewing a draft needs visible, fresh, unblocked, idle state; the same conditions
            // are checked again inside the dialog.
            TextButton(
                onClick = {
                    review.value =
                        NativeMeetingReview(
                            draft,
                            state.generation,
                            state.accessGeneration,
                        )
                },
                enabled =
                    state.visible &&
                        state.fresh &&
                        !state.blocked &&
                        !state.loading &&
                        !state.busy,
            ) { Text("Review original meeting ${draft.action}") }
            // Discard writes straight into the shared state and, unlike review, needs neither
            // visibility nor fresh data.
            TextButton(
                onClick = { state.meetingDraft = null },
                enabled =
                    !state.blocked &&
                        !state.loading &&
                        !state.busy,
            ) { Text("Discard") }
        }
    }
    // The snapshot card and the follow-up card nested in it render only when this id's snapshot
    // has both meeting and notes; if either is missing nothing is drawn here.
    state.snapshots[id]?.takeIf { it.meeting != null && it.notes != null }?.let { snapshot ->
        val meeting = requireNotNull(snapshot.meeting)
        FsCard {
            // Receives the editor, revision and review holders so it can open an editor or a
            // review from inside the card.
            MeetingSnapshotCard(
                big = meeting,
                state = state,
                id = id,
                snapshot = snapshot,
                workspaceId = workspaceId,
                editorRevision = editorRevision,
                editor = editor,
                review = review,
            )
        }
        state.followUps[id]?.let { followUp ->
            FsCard {
                Column {
                    Text("Verified follow-up task ${followUp.id}")
                    Text(followUp.text ?: "Untitled")
                    // Assignee falls back from name to id, and absent company, person, due and
                    // completion values show as "None" or "No".
                    Text(
                        "Actor assignee ${followUp.assignee?.name ?: followUp.assignee?.id} · " +
                            "creator ${followUp.createdBy}" +
                            "\nSource meeting ID is null for this canonical follow-up path. " +
                            "Company ${followUp.company?.id ?: "None"} · person " +
                            "${followUp.contact?.id ?: "None"}" +
                            "\nDue ${followUp.dueAt ?: "None"} · completed " +
                            "${followUp.completedAt ?: "No"}",
                    )
                }
            }
        }
    }
    // The editor is composed only while a kind is set. Clearing editor.value removes it together
    // with its key group.
    editor.value?.let { kind ->
        val stamp = state.generation
        val access = state.accessGeneration
        val instance = editorRevision.value
        // Each editor session gets its own group, keyed by the revision it was opened with.
        key(instance) {
            // All four conditions must hold. If the user switched editor kind or the revision
            // moved on, callbacks from this session are ignored even if they still fire.
            fun active(): Boolean =
                state.visible &&
                    current(stamp, access) &&
                    editorRevision.value == instance &&
                    editor.value == kind
            // Callbacks in order are save edit, save outcome, cancel and begin review. The state
            // update methods return Boolean, and the editor closes only on true, so a refused
            // update leaves it open with its input.
            NativeMeetingEditor(
                kind,
                state.meetingEdits[id],
                state.meetingOutcomes[id],
                ::active,
                { draft -> onEdit(state, id, current, stamp, access, instance, kind, editorRevision, editor, draft) },
                { outcome -> onOutcome(state, id, current, stamp, access, instance, kind, editorRevision, editor, outcome) },
                // Cancel skips the visibility check that active() has, so a session can still
                // close itself while the screen is hidden.
                { onClose(current, stamp, access, instance, kind, editorRevision, editor) },
                // Capturing stores the meeting draft, opens its review stamped with the current
                // generations and closes the editor.
                { reviewed, json ->
                    if (active()) onCapture(kind, current, stamp, access, instance, editorRevision, editor, state, workspaceId, id, review, reviewed, json)
                },
            )
        }
    }
    // Local copy so the confirm coroutine can later compare it with review.value and detect that
    // the dialog was replaced or closed.
    val reviewValue = review.value
    if (reviewValue != null) {
        val reviewCommand = reviewValue.command
        // True when the command under review is the unresolved pending request (a replay), false
        // when it is a new draft.
        val release = state.meetingPending == reviewCommand
        // Both the captured review and the live review.value are passed in, together with
        // visibility and the current generations, before the loading and busy checks.
        val valid =
            currentNativeMeetingReview(
                reviewValue,
                review.value,
                state.visible,
                state.generation,
                state.accessGeneration,
            ) &&
                !state.loading &&
                !state.busy &&
                if (release) {
                    state.meetingPending == reviewCommand
                } else {
                    // A draft review stays valid only while the data is fresh and unblocked, no
                    // other draft is held in state.draft, and the stored meeting draft is still
                    // the reviewed command.
                    state.fresh &&
                        !state.blocked &&
                        state.draft == null &&
                        state.meetingDraft == reviewCommand
                }
        // The dialog stays composed while review.value is non-null; dismissing only clears it and
        // changes nothing in the shared state.
        AlertDialog(
            onDismissRequest = { review.value = null },
            title = { Text("Review actual meeting ${reviewCommand.action}") },
            text = {
                Column(
                    modifier = Modifier.heightIn(max = 450.dp).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(
                        "Original actual meeting ${reviewCommand.source.meetingId}: " +
                            (reviewCommand.source.meeting?.title ?: "Untitled"),
                    )
                    // A null payload means a body-less delete, so the cancellation text is shown
                    // instead.
                    Text(
                        reviewCommand.payload ?: "DELETE without a body: cancel the actual CRM meeting.",
                    )
                    Text(
                        "Cancellation may synchronize a provider calendar. A time move " +
                            "also records outcome Rescheduled and status Scheduled. A " +
                            "calendar synchronization failure is reported separately from " +
                            "the saved meeting.",
                    )
                    // A plain substring test on the payload text decides whether the follow-up
                    // warning appears.
                    if (reviewCommand.payload?.contains("follow_up_task") == true) {
                        Text(
                            "This follow-up is assigned to the acting member; its " +
                                "sourceMeetingId is null. A new repeated request can create " +
                                "duplicates.",
                        )
                    }
                    // The explanation differs for a replay of the pending request and a new draft,
                    // matching the two branches of valid.
                    Text(
                        if (release) {
                            "Only original membership is rechecked. The original key/body are replayed unchanged; every refusal retains the earlier uncertainty."
                        } else {
                            "Actual membership, original meeting and meaningful saved notes are rechecked. The server has no atomic meeting version or revision guard."
                        },
                    )
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        // write rechecks the membership and (unless replaying) the source before
                        // sending, and clears the review and the editor itself.
                        write(state, scope, review, releaseReview, editorRevision, editor, current, member, readSnapshot, source, api,
                            reviewCommand, release)
                    },
                    enabled = valid,
                ) { Text("Send exact request") }
            },
            dismissButton = { TextButton(onClick = { review.value = null }) { Text("Keep reviewing") } },
        )
    }
    // The release dialog is shown while a token and evidence pair is held; the pair fixes both the
    // command and the evidence the user is looking at.
    releaseReview.value?.let { pair ->
        val token = pair.first
        val actual = pair.second
        // Release additionally requires the pending command to be unchanged and the evidence to be
        // the same object content that was captured, so a refreshed read forces a new review.
        val valid =
            currentNativeMeetingReview(
                token,
                releaseReview.value?.first,
                state.visible,
                state.generation,
                state.accessGeneration,
            ) &&
                state.meetingPending == token.command &&
                state.meetingEvidence == actual &&
                state.fresh &&
                !state.loading &&
                !state.busy
        AlertDialog(
            onDismissRequest = { releaseReview.value = null },
            title = { Text("Safely release outcome-unresolved meeting request") },
            text = {
                Column(
                    modifier = Modifier.heightIn(max = 450.dp).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text("Original ${token.command.action}: ${token.command.source.meetingId}")
                    Text(token.command.payload ?: "Cancel without a body")
                    // A null meeting shows the absence message. Notes below are still rendered
                    // independently if present.
                    if (actual.snapshot.meeting == null) {
                        Text("Both actual meeting and notes GET returned 404. Absence proves neither success nor failure.")
                    } else {
                        actual.snapshot.meeting?.let { meeting ->
                            Text(
                                "Current ${meeting.id}: ${meeting.title ?: "Untitled"}\n" +
                                    "${meeting.startsAt ?: "No time"} – ${meeting.endsAt ?: "No end"}\n" +
                                    "Location ${meeting.location ?: "None"} · status ${meeting.status ?: "None"} · outcome ${meeting.outcome ?: "None"}\n" +
                                    "Legacy note ${meeting.legacyNotes ?: "None"}",
                            )
                        }
                    }
                    // Decisions and saved actions are listed one per line from the evidence
                    // snapshot, with missing assignee or due date shown as "None".
                    actual.snapshot.notes?.let { notes ->
                        Text(
                            "Current agenda ${notes.agenda ?: "None"}\n" +
                                "Current detailed notes ${notes.notes ?: "None"}\n" +
                                "Current summary ${notes.summary ?: "None"}",
                        )
                        notes.decisions.forEach { Text("Decision: $it") }
                        notes.actions.forEach {
                            Text("Saved action: ${it.title} · ${it.assignee ?: "None"} · ${it.dueDate ?: "None"}")
                        }
                    }
                    // When candidates is null the whole candidate section is omitted; an empty
                    // list still shows the explanatory texts.
                    actual.candidates?.let { candidates ->
                        Text(
                            "Current original actor-assigned task candidates, with original " +
                                "company/person filters when supplied; up to 200 open and " +
                                "completed tasks. Only original creator/null-source candidates " +
                                "are shown.",
                        )
                        candidates.forEach {
                            Text("${it.id} · ${it.text ?: "Untitled"} · completed ${it.completedAt ?: "No"}")
                        }
                        // Set by the evidence when more candidates exist beyond the returned page.
                        if (actual.limited) Text("More candidates exist beyond this page.")
                        Text("These tasks cannot be identified as this original request. Presence and absence are not acknowledgement.")
                    }
                    Text(
                        "Release only local tracking. The original request may still finish. This sends no cancellation, replay or rollback; a separately begun actual source read is required before Notes or meeting writes.",
                    )
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (
                            currentNativeMeetingReview(
                                token,
                                releaseReview.value?.first,
                                state.visible,
                                state.generation,
                                state.accessGeneration,
                            ) &&
                            state.meetingEvidence == actual &&
                            state.releaseMeeting(token.command, actual)
                        ) {
                            // Reached only when the review token and evidence still match and
                            // releaseMeeting returns true. Thanks to short-circuiting,
                            // releaseMeeting is never called with stale evidence, and a false
                            // return keeps the dialog open.
                            releaseReview.value = null
                            // After local tracking is released, reload is asked for new data so
                            // the pending card and evidence disappear from the next state.
                            reload()
                        }
                    },
                    enabled = valid,
                ) { Text("Clear local evidence only") }
            },
            dismissButton = {
                TextButton(onClick = { releaseReview.value = null }) { Text("Keep evidence") }
            },
        )
    }
}

/*
 * Shows a modal dialog for one of two edits, chosen by the kind string: a CRM meeting update
 * (title, location, start and end times) or a meeting outcome (outcome choice, notes, status
 * override, follow-up title and due date). The dialog keeps its own copies of both drafts in
 * remembered state. Every field change goes through nativeMeetingEditUpdate or
 * nativeMeetingOutcomeUpdate, together with the active check, the parent callback and a shared
 * revision counter. On each recomposition the dialog rebuilds a JSON request body from the current
 * local draft, and the save button passes a snapshot of both drafts plus that body to onSubmit.
 */
/**
 * Any kind other than "update" is treated as outcome editing. Only the draft matching the kind is
 * edited or sent. If that draft is null, no fields are shown and saving stays disabled.
 */
@Composable
private fun NativeMeetingEditor(
    kind: String,
    draft: NativeMeetingEditDraft?,
    outcome: NativeMeetingOutcomeDraft?,
    active: () -> Boolean,
    onEdit: (NativeMeetingEditDraft) -> Unit,
    onOutcome: (NativeMeetingOutcomeDraft) -> Unit,
    onClose: () -> Unit,
    onSubmit: (NativeMeetingNotesSnapshot, JSONObject) -> Unit,
) {
    val context = LocalContext.current
    // The zone is captured once and used both by the pickers and by the zone id shown in the help
    // text, so the two always agree.
    val zone = remember { ZoneId.systemDefault() }
    // The local copy is seeded from the parameter only on first composition, because remember has
    // no keys. Later changes to draft or outcome passed by the caller do not replace what the
    // dialog holds.
    val localEdit = remember {
        mutableStateOf(draft)
    }
    val localOutcome = remember {
        mutableStateOf(outcome)
    }
    // The error state is handed to every date-time picker call, and any non-null value is shown as
    // a banner at the bottom of the dialog.
    val error = remember {
        mutableStateOf<String?>(null)
    }
    // The counter starts at 0 and is passed to every update helper and picker call, so they all
    // share one instance for the dialog's lifetime.
    val revision = remember {
        mutableStateOf(0L)
    }
    // Null when the current draft cannot be turned into a request body.
    val body = runCatching {
        // requireNotNull throws when the chosen draft is missing, and runCatching turns that, or
        // any exception from the body builders, into a null body instead of a crash.
        if (kind == "update") {
            nativeMeetingUpdateBody(requireNotNull(localEdit.value))
        } else {
            nativeMeetingOutcomeBody(requireNotNull(localOutcome.value))
        }
    }.getOrNull()
    // The ok flag gates both the save button and the warning text near the end of the column.
    val ok = body != null
    // Tapping outside and pressing Close both call onClose. The body!! in the confirm action is
    // reached only while the button is enabled, which requires ok, so body is non-null there.
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { NativeMeetingEditorButton(body, active, onSubmit, kind, localEdit, localOutcome) },
        dismissButton = {
            TextButton(onClick = onClose) {
                Text("Close")
            }
        },
        title = {
            Text(if (kind == "update") "Edit actual CRM meeting" else "Record actual meeting outcome")
        },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 500.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (kind == "update") {
                    val currentEdit = localEdit.value
                    if (currentEdit != null) {
                        // Each change copies this draft with one field replaced, so other fields
                        // keep their shown values. For example, typing "A" as the title while the
                        // location is "Room 1" yields a draft with title "A" and location "Room
                        // 1".
                        val e = currentEdit
                        OutlinedTextField(
                            value = e.title,
                            onValueChange = {
                                updateEditDraft(active, onEdit, revision, localEdit, e.copy(title = it))
                            },
                            label = {
                                Text("Title")
                            }
                        )
                        OutlinedTextField(
                            value = e.location,
                            onValueChange = {
                                updateEditDraft(active, onEdit, revision, localEdit, e.copy(location = it))
                            },
                            label = {
                                Text("Location / URL")
                            }
                        )
                        // The picker starts from the current startsAt value, and the picked value
                        // is written back through the same update helper as the text fields. The
                        // button is enabled only while active() is true.
                        TextButton(
                            onClick = {
                                pickDateTime(context, e.startsAt, zone, active, revision, error) {
                                    updateEditDraft(active, onEdit, revision, localEdit, e.copy(startsAt = it))
                                }
                            },
                            enabled = active()
                        ) {
                            // An empty startsAt shows the placeholder instead of a blank value.
                            Text("Start: ${e.startsAt.ifEmpty { "Select local date/time" }}")
                        }
                        TextButton(
                            onClick = {
                                pickDateTime(context, e.endsAt, zone, active, revision, error) {
                                    updateEditDraft(active, onEdit, revision, localEdit, e.copy(endsAt = it))
                                }
                            },
                            enabled = active()
                        ) {
                            Text("End: ${e.endsAt.ifEmpty { "Select local date/time" }}")
                        }
                        Text("Picker zone ${zone.id}; times are sent as UTC. Changing a time also records Rescheduled/Scheduled. Untouched historical title/location values survive.")
                    }
                } else {
                    val currentOutcome = localOutcome.value
                    if (currentOutcome != null) {
                        val o = currentOutcome
                        Text("Outcome")
                        // A radio button is selected when o.outcome equals its literal. Clicking
                        // one copies the draft with that literal.
                        listOf("held", "no_show", "rescheduled").forEach {
                            Row {
                                RadioButton(
                                    selected = o.outcome == it,
                                    onClick = {
                                        updateOutcomeDraft(active, onOutcome, revision, localOutcome, o.copy(outcome = it))
                                    }
                                )
                                // Underscores become spaces for display only, so "no_show" shows
                                // as "no show" while the stored value keeps the underscore.
                                Text(it.replace('_', ' '))
                            }
                        }
                        OutlinedTextField(
                            value = o.notes,
                            onValueChange = {
                                updateOutcomeDraft(active, onOutcome, revision, localOutcome, o.copy(notes = it))
                            },
                            label = {
                                Text("Result notes")
                            }
                        )
                        Text("Status override")
                        // The empty string is a real option meaning no override, and its label at
                        // 166 reads as the server default.
                        listOf("", "scheduled", "completed", "cancelled", "no_show").forEach {
                            Row {
                                RadioButton(
                                    selected = o.status == it,
                                    onClick = {
                                        updateOutcomeDraft(active, onOutcome, revision, localOutcome, o.copy(status = it))
                                    }
                                )
                                Text(it.ifEmpty {
                                    "Server default for chosen outcome"
                                })
                            }
                        }
                        OutlinedTextField(
                            value = o.followUp,
                            onValueChange = {
                                updateOutcomeDraft(active, onOutcome, revision, localOutcome, o.copy(followUp = it))
                            },
                            label = {
                                Text("Assigned follow-up title")
                            }
                        )
                        // The due date uses the same picker path as the meeting times, starting
                        // from the current dueAt.
                        TextButton(
                            onClick = {
                                pickDateTime(context, o.dueAt, zone, active, revision, error) {
                                    updateOutcomeDraft(active, onOutcome, revision, localOutcome, o.copy(dueAt = it))
                                }
                            },
                            enabled = active()
                        ) {
                            Text("Due: ${o.dueAt.ifEmpty { "Optional" }}")
                        }
                        // Clearing sets dueAt to "", which the Due label above then renders as
                        // "Optional".
                        TextButton(
                            onClick = {
                                updateOutcomeDraft(active, onOutcome, revision, localOutcome, o.copy(dueAt = ""))
                            },
                            enabled = active()
                        ) {
                            Text("No due date")
                        }
                        Text("Follow-up is assigned to the acting member, with sourceMeetingId null. It differs from tasks created from detailed note action items.")
                    }
                }
                // The warning is shown whenever body is null, and that also happens when the draft
                // for the chosen kind is null.
                if (!ok) {
                    Text("Review changed fields, ordered times and optional follow-up values within the server limits.")
                }
                error.value?.let {
                    FsBanner(it, true)
                }
            }
        }
    )
}

/*
 * Helpers for a meeting editing screen that read and write Compose MutableState holders and run a
 * two-step native date-then-time picker. Draft updates run a caller-supplied guard, then bump a
 * revision counter before storing and publishing the new draft. pickDateTime records that counter
 * when it opens and checks it again in each dialog callback, so a pick made after the draft moved
 * on is dropped.
 */
fun readEditDraft(state: MutableState<NativeMeetingEditDraft>) = state.value

fun readOutcomeDraft(state: MutableState<NativeMeetingOutcomeDraft>) = state.value

private fun readText(state: MutableState<String>) = state.value

private fun readRevision(state: MutableState<Long>) = state.value

/**
 * Does nothing when apply returns false. Otherwise the revision is bumped before the store and the
 * callback, so a picker that captured the earlier number sees a different value once the new draft
 * is visible.
 */
private fun updateEditDraft(
    apply: () -> Boolean,
    onDraftChange: (NativeMeetingEditDraft) -> Unit,
    draftRevision: MutableState<Long>,
    draft: MutableState<NativeMeetingEditDraft?>,
    value: NativeMeetingEditDraft,
) {
    if (apply()) {
        draftRevision.value += 1
        draft.value = value
        onDraftChange(value)
    }
}

/**
 * Same guard, bump, store and notify order as updateEditDraft, applied to outcome drafts.
 */
private fun updateOutcomeDraft(
    apply: () -> Boolean,
    onDraftChange: (NativeMeetingOutcomeDraft) -> Unit,
    draftRevision: MutableState<Long>,
    draft: MutableState<NativeMeetingOutcomeDraft?>,
    value: NativeMeetingOutcomeDraft,
) {
    if (apply()) {
        draftRevision.value += 1
        draft.value = value
        onDraftChange(value)
    }
}

private fun pickDateTime(
    context: Context,
    text: String,
    zone: ZoneId,
    open: () -> Boolean,
    draftRevision: MutableState<Long>,
    onError: MutableState<String?>,
    onPicked: (String) -> Unit,
) {
    // This is the revision at open time. Both dialog callbacks pass it, together with the live
    // revision and open(), to currentNativeMeetingActionPicker.
    val revision = readRevision(draftRevision)
    val parsed = runCatching { Instant.parse(text).atZone(zone) }
    // If the text is not an ISO-8601 instant, for example when it is empty, the dialogs start at
    // the current time in the zone.
    val initial = parsed.getOrElse { Instant.now().atZone(zone) }
    DatePickerDialog(
        context,
        { _, year, month, day ->
            if (!currentNativeMeetingActionPicker(readRevision(draftRevision), revision, open())) return@DatePickerDialog
            // DatePickerDialog months are zero-based, so March arrives as 2 and becomes 3 here.
            // The initial month below undoes this with monthValue - 1.
            val date = LocalDate.of(year, month + 1, day)
            TimePickerDialog(
                context,
                { _, hour, minute ->
                    if (!currentNativeMeetingActionPicker(readRevision(draftRevision), revision, open())) return@TimePickerDialog
                    val dateTime = LocalDateTime.of(date, LocalTime.of(hour, minute))
                    // A null result is reported as a local time that does not exist in the zone,
                    // such as one skipped by a daylight-saving jump. Otherwise the error is
                    // cleared and the resulting string goes to onPicked.
                    val instant = taskDueAtInstant(dateTime, zone)
                    if (instant == null) onError.value = "This local time does not exist in ${zone.id}."
                    else {
                        onError.value = null
                        onPicked(instant)
                    }
                },
                initial.hour,
                initial.minute,
                DateFormat.is24HourFormat(context),
            ).show()
        },
        initial.year,
        initial.monthValue - 1,
        initial.dayOfMonth,
    ).show()
}

internal fun setReview(state: MutableState<NativeMeetingReview?>, value: NativeMeetingReview?) {
    state.value = value
}

/**
 * Passing null clears the review and evidence pair together.
 */
internal fun setReviewPair(state: MutableState<Pair<NativeMeetingReview, NativeMeetingEvidence>?>, value: Pair<NativeMeetingReview, NativeMeetingEvidence>?) {
    state.value = value
}

private fun setText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setEditDraft(state: MutableState<NativeMeetingEditDraft>, value: NativeMeetingEditDraft) {
    state.value = value
}

private fun setOutcomeDraft(state: MutableState<NativeMeetingOutcomeDraft>, value: NativeMeetingOutcomeDraft) {
    state.value = value
}

private fun setError(state: MutableState<String>, value: String) {
    state.value = value
}
