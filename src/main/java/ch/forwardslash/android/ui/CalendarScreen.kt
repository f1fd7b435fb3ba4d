/*
 * The native calendar: the agenda of the state's bounded window, one event's detail (join its
 * meeting, edit, cancel, respond), and the create, edit and cancel forms. Like the other native
 * screens it shares one NativeCalendarState: every change is captured as a command, confirmed in
 * a review dialog, written once after the membership and baseline are read again, and followed by
 * a required read. An unresolved request can be recovered or, after fresh evidence, released.
 */
package ch.forwardslash.android.ui

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.text.format.DateFormat
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import ch.forwardslash.android.data.CalendarEvent
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeCalendarCommand
import ch.forwardslash.android.data.NativeCalendarDetail
import ch.forwardslash.android.data.NativeCalendarDraft
import ch.forwardslash.android.data.NativeCalendarEvidence
import ch.forwardslash.android.data.NativeCalendarReview
import ch.forwardslash.android.data.captureNativeCalendarCommand
import ch.forwardslash.android.data.currentNativeCalendarResponse
import ch.forwardslash.android.data.formatCalendarEventDate
import ch.forwardslash.android.data.currentNativeCalendarReview
import ch.forwardslash.android.data.isNativeCalendarEvidence
import ch.forwardslash.android.data.nativeCalendarCancelBody
import ch.forwardslash.android.data.nativeCalendarCreateBody
import ch.forwardslash.android.data.nativeCalendarEditBody
import ch.forwardslash.android.data.nativeCalendarMeetingId
import ch.forwardslash.android.data.parseNativeCalendarReceipt
import ch.forwardslash.android.data.parseNativeCalendarWindow
import ch.forwardslash.android.data.retainNativeCalendarCommand
import ch.forwardslash.android.data.sameNativeCalendarBaseline
import ch.forwardslash.android.data.taskDueAtInstant
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** onOpenMeeting receives a native meeting id: an event's linked meeting, or an agenda meeting. */
@Composable
fun CalendarScreen(
    api: ForwardslashApi,
    workspaceId: String,
    state: NativeCalendarState,
    onSessionExpired: () -> Unit,
    modifier: Modifier = Modifier,
    onOpenMeeting: (String) -> Unit = {},
) {
    // Loads and writes launch in this scope, so leaving the composition cancels them; their
    // finally blocks still clear loading or busy.
    val scope = rememberCoroutineScope()
    val owner = LocalLifecycleOwner.current
    // Set when a load is asked for while one is running. The running load's finally block and the
    // LaunchedEffect below both read it, so several requests during one load become a single
    // follow-up load.
    val queued = remember { mutableStateOf(false) }
    val review = remember { mutableStateOf<NativeCalendarReview?>(null) }
    val releaseReview = remember { mutableStateOf<Pair<NativeCalendarReview, NativeCalendarEvidence>?>(null) }
    // Keys the remembered create and edit drafts below. Incrementing it drops whatever was typed,
    // so the next time a form opens it is seeded again from state or from the event.
    val editorRevision = remember { mutableStateOf(0L) }
    val creating = remember { mutableStateOf(false) }
    val editor = remember { mutableStateOf<NativeCalendarDetail?>(null) }
    val cancelling = remember { mutableStateOf<NativeCalendarDetail?>(null) }
    val preview = remember { mutableStateOf<CalendarEvent?>(null) }
    // Keyed on owner and state, so a new owner or state object runs this again. Bumping generation
    // on entry makes any load or write started under an earlier generation fail its current()
    // check, and clearing fresh blocks capture and first writes until a full load succeeds.
    DisposableEffect(owner, state) {
        state.generation++
        state.visible = true
        state.fresh = false
        // A lifecycle replays the events up to its current state to a newly added observer, so a
        // screen composed while started gets ON_START, and with it a load, as soon as the observer
        // is added.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> {
                    state.visible = true
                    loadCalendar(state, scope, queued, review, releaseReview, api, onSessionExpired, workspaceId)
                }
                // On stop, the generation is bumped, so responses that arrive while the screen is
                // stopped are dropped and the open forms close.
                Lifecycle.Event.ON_STOP -> hideCalendarEditor(state, review, releaseReview, editorRevision, creating, editor, cancelling, preview)
                else -> Unit
            }
        }
        owner.lifecycle.addObserver(observer)
        // The value returned here is the effect's dispose result, and it receives the same
        // observer and holders.
        CalendarScreenDisposable(owner, observer, state, review, releaseReview, editorRevision, creating, editor, cancelling, preview)
    }
    // Runs again whenever generation, requiredRead, busy or queued changes. For example, when a
    // write finishes, busy goes from true to false and this effect loads again, which is what
    // carries out a required read after a write.
    LaunchedEffect(api, workspaceId, state.generation, state.requiredRead, state.busy, queued.value) {
        if (state.visible && !state.busy && !state.loading) {
            // Cleared first because this load covers the queued request. The key change relaunches
            // the effect, but by then loading is true and the condition fails.
            queued.value = false
            loadCalendar(state, scope, queued, review, releaseReview, api, onSessionExpired, workspaceId)
        }
    }
    // A change of access closes every dialog and form built from data read under the old access;
    // the event preview is left open.
    LaunchedEffect(state.accessGeneration) {
        review.value = null
        releaseReview.value = null
        creating.value = false
        editor.value = null
        cancelling.value = null
    }
    // Gates the form buttons. It requires a fresh read and no draft, so only one draft can exist
    // at a time and it is always captured against current data.
    val idle = state.visible && state.fresh && state.authorized && !state.loading && !state.busy && !state.blocked && state.draft == null
    // Agenda rows are listed only while no event is selected.
    val items = state.window?.items.orEmpty().takeIf { state.selectedId == null }.orEmpty()
    LazyColumn(modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Text("Calendar", style = MaterialTheme.typography.titleLarge)
            CalendarScreenItemContent(state, idle, scope, api, onSessionExpired, workspaceId, editorRevision, creating, queued, review,
                releaseReview, onOpenMeeting, editor, cancelling)(this)
        }
        // Keyed by event id, so rows keep their identity when a reload reorders or replaces the
        // window.
        items(items.size, key = { items[it].id }) { index ->
            CalendarEventItemContent(items, state, scope, api, onSessionExpired, workspaceId, queued, review, releaseReview, preview)(this, index)
        }
    }
    preview.value?.let { event ->
        val meetingId = nativeCalendarMeetingId(event)
        // The confirm button appears only when the event maps to a meeting id. The body
        // capitalizes the type's first character, so a type of "meeting" reads "Meeting", followed
        // by the formatted start.
        AlertDialog(
            onDismissRequest = { preview.value = null },
            confirmButton = {
                if (meetingId != null) TextButton(onClick = { preview.value = null; onOpenMeeting(meetingId) }) { Text("Open meeting") }
            },
            dismissButton = { TextButton(onClick = { preview.value = null }) { Text("Close") } },
            title = { Text(event.title) },
            text = { Text("${event.type.replaceFirstChar { it.uppercase() }} · ${formatCalendarEventDate(event.startsAt)}") },
        )
    }
    if (creating.value) {
        // Seeded from the last reviewed create draft, else blank in the device zone. It is keyed
        // on editorRevision, so it is rebuilt after a capture or a stop.
        val draft = remember(editorRevision.value) { mutableStateOf(state.createDraft ?: NativeCalendarDraft("", "", "", ZoneId.systemDefault().id)) }
        NativeCalendarEditor(draft, "New meeting", idle, { creating.value = false }) {
            // Stored before capture, so even if capture refuses, the values typed here seed the
            // next opening of the form.
            state.createDraft = it
            capture(state, workspaceId, review, editorRevision, creating, editor, cancelling, "create", null, nativeCalendarCreateBody(it))
        }
    }
    editor.value?.let { original ->
        val draft = remember(editorRevision.value, original) {
            mutableStateOf(NativeCalendarDraft(original.title.orEmpty(), original.startsAt, original.endsAt, original.timezone ?: ZoneId.systemDefault().id))
        }
        NativeCalendarEditor(draft, "Edit meeting", idle, { editor.value = null }) {
            // The "this_event" scope matches the notice that changes apply to this event only.
            capture(state, workspaceId, review, editorRevision, creating, editor, cancelling, "edit", original,
                nativeCalendarEditBody(original, it.title, it.startsAt, it.endsAt, "this_event"))
        }
    }
    // Confirming only captures a draft. A successful capture closes this dialog by clearing
    // cancelling; a refused one leaves it open.
    cancelling.value?.let { original ->
        AlertDialog(
            onDismissRequest = { cancelling.value = null },
            confirmButton = {
                TextButton(enabled = idle, onClick = {
                    capture(state, workspaceId, review, editorRevision, creating, editor, cancelling, "cancel", original,
                        nativeCalendarCancelBody(original, "this_event"))
                }) { Text("Review cancellation") }
            },
            dismissButton = { TextButton(onClick = { cancelling.value = null }) { Text("Keep meeting") } },
            title = { Text("Cancel ${original.title ?: "this meeting"}?") },
            text = { Text("Attendees are told once the cancellation is written. Recurring events cancel this event only.") },
        )
    }
    review.value?.let { captured ->
        val command = captured.command
        // A review opened by Recover carries the pending command itself, so comparing with
        // state.pending is what marks it as a recovery.
        val recovering = state.pending == command
        // The review must still match the current visibility, generation and access it was made
        // under, and nothing may be loading or writing. A review left over from a stale read
        // therefore cannot be confirmed.
        val current = currentNativeCalendarReview(captured, command, state.visible, state.generation, state.accessGeneration) &&
            review.value == captured && !state.loading && !state.busy
        // The review is cleared before write starts, so a second click cannot start a second
        // write.
        AlertDialog(
            onDismissRequest = { review.value = null },
            confirmButton = {
                TextButton(enabled = current, onClick = {
                    review.value = null
                    write(state, scope, review, releaseReview, api, onSessionExpired, workspaceId, command, recovering)
                }) { Text(if (recovering) "Recover" else "Confirm") }
            },
            dismissButton = { TextButton(onClick = { review.value = null }) { Text("Cancel") } },
            title = { Text(if (recovering) "Recover original calendar request?" else "Confirm calendar ${command.action}?") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The sequence is shown because a first write reads the event again and
                    // refuses to send when its baseline no longer matches.
                    Text(command.original?.let { "${it.title ?: "Event"} · sequence ${it.sequence}" } ?: "New meeting")
                    Text(command.payload, style = MaterialTheme.typography.bodySmall)
                    Text("The membership and the event's sequence are checked again before the first write.")
                }
            },
        )
    }
    // The button state is worked out at composition, but the click checks fresh and evidence again
    // because a load may have replaced them since. The dialog closes whether or not the hold is
    // released.
    releaseReview.value?.let { (captured, evidence) ->
        AlertDialog(
            onDismissRequest = { releaseReview.value = null },
            confirmButton = {
                TextButton(
                    enabled = state.fresh && state.evidence == evidence && state.pending == captured.command && !state.loading && !state.busy,
                    onClick = {
                        if (state.fresh && state.evidence == evidence) state.release(captured.command, evidence)
                        releaseReview.value = null
                    },
                ) { Text("Release hold") }
            },
            dismissButton = { TextButton(onClick = { releaseReview.value = null }) { Text("Cancel") } },
            title = { Text("Release local hold?") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Which lines appear depends on the evidence: an event detail, a 404 absence,
                    // or an agenda window for a command with no original event.
                    evidence.detail?.let { Text("Fresh event ${it.id} · sequence ${it.sequence} · ${it.status ?: "Status unavailable"}") }
                    if (evidence.status == 404) Text("The original event is absent in this fresh read. Absence does not acknowledge a change.")
                    evidence.window?.let { Text("Fresh window: ${it.items.size} events. This does not prove the original request applied.") }
                    Text("This only releases the local hold. It does not cancel or resend the request.")
                }
            },
        )
    }
}

/** Title, start and end of a meeting, picked on the device's calendar and clock in its zone. */
@Composable
private fun NativeCalendarEditor(
    draft: MutableState<NativeCalendarDraft>,
    title: String,
    enabled: Boolean,
    onClose: () -> Unit,
    onReview: (NativeCalendarDraft) -> Unit,
) {
    // Needed to show the platform date and time pickers.
    val context = LocalContext.current
    val error = remember { mutableStateOf<String?>(null) }
    fun pick(start: Boolean) {
        val zone = ZoneId.systemDefault()
        // A new draft has an empty or unparsable time, so the pickers then start from the current
        // time in the device zone.
        val current = runCatching { Instant.parse(if (start) draft.value.startsAt else draft.value.endsAt).atZone(zone) }
            .getOrElse { Instant.now().atZone(zone) }
        // The platform date picker counts months from 0. March goes in as 2 and comes back as 2,
        // and month + 1 turns it into 3 for LocalDateTime.
        DatePickerDialog(context, { _, year, month, day ->
            TimePickerDialog(context, { _, hour, minute ->
                val picked = taskDueAtInstant(current.toLocalDateTime().withYear(year).withMonth(month + 1).withDayOfMonth(day)
                    .withHour(hour).withMinute(minute).withSecond(0).withNano(0), zone)
                // A null result is treated as a wall-clock time skipped by a forward clock change,
                // and the draft stays as it was.
                if (picked == null) error.value = "That local time does not exist because clocks move forward."
                else { error.value = null; draft.value = if (start) draft.value.copy(startsAt = picked) else draft.value.copy(endsAt = picked) }
            }, current.hour, current.minute, DateFormat.is24HourFormat(context)).show()
        }, current.year, current.monthValue - 1, current.dayOfMonth).show()
    }
    // Errors thrown while the request body is built (inside onReview) are shown as a banner
    // instead of escaping the click, and the form stays open.
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(enabled = enabled, onClick = {
                runCatching { onReview(draft.value) }.onFailure { error.value = it.message ?: "Check the meeting details." }
            }) { Text("Review meeting") }
        },
        dismissButton = { TextButton(onClick = onClose) { Text("Close form") } },
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Any edit clears the last error.
                OutlinedTextField(draft.value.title, { draft.value = draft.value.copy(title = it); error.value = null },
                    Modifier.fillMaxWidth(), enabled = enabled, label = { Text("Title") }, singleLine = true)
                Row { TextButton(onClick = { pick(true) }, enabled = enabled) { NativeCalendarStartsLabel(draft) } }
                Row { TextButton(onClick = { pick(false) }, enabled = enabled) { NativeCalendarEndsLabel(draft) } }
                // The zone is shown but cannot be changed in this form.
                Text("Time zone ${draft.value.timezone}", style = MaterialTheme.typography.bodySmall)
                error.value?.let { FsBanner(it, true) }
            }
        },
    )
}

/** The unresolved request: recover it with its captured body, or check its outcome to release the hold. */
@Composable
internal fun ColumnScope.PendingCommandContent(
    pending: NativeCalendarCommand,
    state: NativeCalendarState,
    review: MutableState<NativeCalendarReview?>,
    releaseReview: MutableState<Pair<NativeCalendarReview, NativeCalendarEvidence>?>,
) {
    Text("Original ${pending.action} request is unresolved", style = MaterialTheme.typography.titleSmall)
    Text(pending.original?.title ?: "New meeting")
    // Recover builds a review of the pending command with the current generations. CalendarScreen
    // then sees that it equals state.pending and resends it as captured.
    TextButton(
        onClick = { review.value = NativeCalendarReview(pending, state.generation, state.accessGeneration) },
        enabled = state.visible && !state.loading && !state.busy,
    ) { Text("Recover") }
    // Evidence comes from the last load. Check status is enabled only after a fresh read whose
    // evidence isNativeCalendarEvidence accepts for this request.
    val evidence = state.evidence
    TextButton(
        onClick = { evidence?.let { releaseReview.value = NativeCalendarReview(pending, state.generation, state.accessGeneration) to it } },
        enabled = state.visible && state.fresh && !state.loading && !state.busy && evidence != null && isNativeCalendarEvidence(pending, evidence),
    ) { Text("Check status") }
}

@Composable
internal fun DraftSaveLabel(draft: NativeCalendarCommand) = Text("Review ${draft.action} draft")

/**
 * Matches the "this_event" scope that the edit and cancel bodies send.
 */
@Composable
internal fun NativeCalendarScopeNotice() = Text("Changes here apply to this event only.", style = MaterialTheme.typography.bodySmall)

@Composable
internal fun joinMeetingLabel() = Text("Join meeting")

@Composable
internal fun editLabel() = Text("Edit")

@Composable
internal fun cancelLabel() = Text("Cancel meeting")

/**
 * Capitalizes only the first character, so "accept" reads "Accept".
 */
@Composable
internal fun responseLabel(value: String) = Text(value.replaceFirstChar { it.uppercase() })

/** Hides the screen: later results are dropped and every open dialog and form closes. */
internal fun hideCalendarEditor(
    state: NativeCalendarState,
    review: MutableState<NativeCalendarReview?>,
    releaseReview: MutableState<Pair<NativeCalendarReview, NativeCalendarEvidence>?>,
    editorRevision: MutableState<Long>,
    creating: MutableState<Boolean>,
    editor: MutableState<NativeCalendarDetail?>,
    cancelling: MutableState<NativeCalendarDetail?>,
    preview: MutableState<CalendarEvent?>,
) {
    // Loads and writes still in flight fail their current() check after this bump, so nothing they
    // return is applied while the screen is hidden.
    state.generation++
    state.visible = false
    state.fresh = false
    review.value = null
    releaseReview.value = null
    // Throws away unsaved form input, so forms reopen from state or from the event.
    editorRevision.value++
    creating.value = false
    editor.value = null
    cancelling.value = null
    preview.value = null
}

/**
 * Compares the live visibility, generation and access with the values snapshotted when the work
 * started.
 */
private fun current(state: NativeCalendarState, generation: Long, access: Long) =
    currentNativeCalendarResponse(state.visible, state.generation, generation, state.accessGeneration, access)

/**
 * A 401 starts session expiry, but the response still goes to membership, whose result (an actor
 * id or null) decides what happens next.
 */
private fun member(onSessionExpired: () -> Unit, state: NativeCalendarState, workspaceId: String, response: ch.forwardslash.android.data.ApiResponse, actor: String? = null): String? {
    if (response.status == 401) onSessionExpired()
    return state.membership(response, workspaceId, actor)
}

/**
 * As in member, a 401 starts session expiry before state reads the response.
 */
private fun source(onSessionExpired: () -> Unit, state: NativeCalendarState, response: ch.forwardslash.android.data.ApiResponse) {
    if (response.status == 401) onSessionExpired()
    state.source(response)
}

/**
 * Confirms the membership (or reads the evidence a required read or pending request needs), then
 * the agenda window and the selected event. A call made while loading is queued for afterwards.
 */
internal fun loadCalendar(
    state: NativeCalendarState,
    scope: CoroutineScope,
    queued: MutableState<Boolean>,
    review: MutableState<NativeCalendarReview?>,
    releaseReview: MutableState<Pair<NativeCalendarReview, NativeCalendarEvidence>?>,
    api: ForwardslashApi,
    onSessionExpired: () -> Unit,
    workspaceId: String,
) {
    // Hidden or writing screens do not load. When busy clears, the LaunchedEffect keyed on busy
    // starts the load.
    if (!state.visible || state.busy) return
    if (state.loading) {
        queued.value = true
        return
    }
    // Snapshots taken before launch. Results are judged against these, not against values that
    // change while the load runs.
    val generation = state.generation
    val access = state.accessGeneration
    val need = state.requiredRead
    val pending = state.pending
    val selected = state.selectedId
    // Open reviews close because they were confirmed against the previous read.
    state.loading = true
    state.fresh = false
    state.error = null
    review.value = null
    releaseReview.value = null
    scope.launch {
        try {
            val profile = withContext(Dispatchers.IO) { api.currentUser() }
            if (!current(state, generation, access)) return@launch
            // A required read's command takes priority over the pending request.
            val command = need?.command ?: pending
            // The command's actor is passed, so membership is checked for the actor who captured
            // the request.
            val actor = member(onSessionExpired, state, workspaceId, profile, command?.actorId) ?: run {
                state.error = profile.message ?: "Workspace membership could not be confirmed."
                return@launch
            }
            if (command != null) {
                val id = need?.id
                // The required read's own id wins, then the original event. A create has neither,
                // so the agenda window is listed instead.
                val target = id ?: command.original?.id
                val read = withContext(Dispatchers.IO) {
                    if (target != null) loadDetail(api, target) else listNativeCalendarEvents(api, command)
                }
                if (!current(state, generation, access)) return@launch
                source(onSessionExpired, state, read)
                // Detail is set only when there is an event target, and the window only when there
                // is none.
                val evidence = NativeCalendarEvidence(read.status, read.errorCode, command, actor,
                    detail = target?.let { state.detailRead(read, it) },
                    window = if (target == null) parseNativeCalendarWindow(read, command.from, command.to) else null, id = id)
                if (!isNativeCalendarEvidence(command, evidence, id)) {
                    state.error = read.message ?: "The original event or window could not be read."
                    return@launch
                }
                // Evidence for the pending request is stored only if that request did not change
                // while this read ran.
                if (need != null) state.completeRead(need, evidence) else if (state.pending == pending) state.evidence = evidence
            }
            val response = withContext(Dispatchers.IO) { listEvents(api, state) }
            if (!current(state, generation, access)) return@launch
            source(onSessionExpired, state, response)
            // The window is parsed against the state's current range, not the command's.
            state.window = parseNativeCalendarWindow(response, state.from, state.to) ?: run {
                state.error = response.message ?: "The calendar could not be read."
                return@launch
            }
            // The selection snapshotted at launch is read, so a later selection waits for the next
            // load.
            if (selected != null) {
                val detail = withContext(Dispatchers.IO) { loadDetail(api, selected) }
                if (!current(state, generation, access)) return@launch
                source(onSessionExpired, state, detail)
                if (state.detailRead(detail, selected) == null) {
                    state.error = detail.message ?: "This event could not be read."
                    return@launch
                }
            }
            // Reached only when every step succeeded. Any early return leaves fresh false, which
            // blocks capture and first writes.
            state.fresh = true
        } finally {
            // Runs on early returns and on cancellation too, so loading never stays set; a queued
            // request then starts its load.
            state.loading = false
            if (queued.value) {
                queued.value = false
                loadCalendar(state, scope, queued, review, releaseReview, api, onSessionExpired, workspaceId)
            }
        }
    }
}

/** Turns a form's body into the one draft under review; nothing is sent here. */
internal fun capture(
    state: NativeCalendarState,
    workspaceId: String,
    review: MutableState<NativeCalendarReview?>,
    editorRevision: MutableState<Long>,
    creating: MutableState<Boolean>,
    editor: MutableState<NativeCalendarDetail?>,
    cancelling: MutableState<NativeCalendarDetail?>,
    action: String,
    original: NativeCalendarDetail?,
    body: JSONObject,
) {
    // Refused unless the screen is idle and has no draft, so a second capture cannot replace a
    // draft under review.
    if (!state.visible || !state.fresh || state.loading || state.busy || state.blocked || state.draft != null) return
    val actorId = state.actorId ?: return
    // A null command leaves the form open with its input.
    val command = captureNativeCalendarCommand(action, workspaceId, actorId, original, state.from, state.to, body) ?: return
    // Becomes the one draft, and write on a first attempt sends only this exact command.
    state.draft = command
    review.value = NativeCalendarReview(command, state.generation, state.accessGeneration)
    editorRevision.value++
    creating.value = false
    editor.value = null
    cancelling.value = null
}

/**
 * Sends one reviewed command: the membership and, on a first attempt, the unchanged event are
 * confirmed before it is captured and sent; a recovery resends the pending command as captured.
 */
private fun write(
    state: NativeCalendarState,
    scope: CoroutineScope,
    review: MutableState<NativeCalendarReview?>,
    releaseReview: MutableState<Pair<NativeCalendarReview, NativeCalendarEvidence>?>,
    api: ForwardslashApi,
    onSessionExpired: () -> Unit,
    workspaceId: String,
    command: NativeCalendarCommand,
    recovering: Boolean,
) {
    // A recovery needs only the pending command to be unchanged. A first attempt also needs a
    // fresh read, no block, and the command to still be the draft.
    if (!state.visible || state.busy || state.loading) return
    if (recovering) {
        if (state.pending != command) return
    } else if (!state.fresh || state.blocked || state.draft != command) return
    val generation = state.generation
    val access = state.accessGeneration
    // Setting busy closes reviews and blocks loads and captures until the finally block.
    state.busy = true
    state.fresh = false
    state.error = null
    review.value = null
    releaseReview.value = null
    scope.launch {
        try {
            val profile = withContext(Dispatchers.IO) { api.currentUser() }
            if (!current(state, generation, access)) return@launch
            // The membership must resolve to exactly the command's actor; any other result cancels
            // the attempt before anything is sent.
            if (member(onSessionExpired, state, workspaceId, profile, command.actorId) != command.actorId) {
                state.error = profile.message ?: "The original membership could not be confirmed. This attempt was not sent."
                return@launch
            }
            // Only first attempts read the event again, and a create has no original to read.
            if (!recovering) {
                command.original?.let { original ->
                    val read = withContext(Dispatchers.IO) { loadNativeCalendarEvent(api, command) }
                    if (!current(state, generation, access)) return@launch
                    source(onSessionExpired, state, read)
                    val actual = state.detailRead(read, original.id)
                    if (actual == null || !sameNativeCalendarBaseline(original, actual)) {
                        state.error = read.message ?: "The event changed or could not be confirmed. This attempt was not sent."
                        return@launch
                    }
                }
                // Reached only after every check passes, and before the send. Recoveries skip it
                // because their command is already the pending one.
                state.capture(command)
            }
            val response = withContext(Dispatchers.IO) { executeNativeCalendar(api, command) }
            if (!current(state, generation, access)) return@launch
            source(onSessionExpired, state, response)
            // Success needs both a parsed receipt and the state's acknowledgement of it for this
            // command.
            val receipt = parseNativeCalendarReceipt(response, command)
            if (receipt != null && state.acknowledge(command, receipt)) {
                state.notice = when (command.action) {
                    "create" -> "Meeting created."
                    "cancel" -> "Meeting cancelled."
                    "respond" -> "Response sent."
                    else -> "Meeting changes saved."
                }
            } else {
                // When retainNativeCalendarCommand returns false for this status and error code,
                // the command is rejected; otherwise it stays held and the error says so.
                if (!retainNativeCalendarCommand(response.status, response.errorCode, recovering)) state.rejectInitial(command)
                state.error = response.message ?: "The original request could not be confirmed. Its captured body remains held."
            }
        } finally {
            // Clearing busy changes a key of the LaunchedEffect, which then loads again, carrying
            // out any required read.
            state.busy = false
        }
    }
}
