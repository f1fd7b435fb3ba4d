/*
 * Reads native call evidence for a workspace through the API and reports failures into
 * NativeCallState. readEvidence drives the flow: it fetches the current user, confirms membership
 * through member, then fetches one call or a call list, routes the response through applySource,
 * and parses it into a NativeCallEvidence. After every network await it compares the state's
 * visibility and generation counters with the values the caller captured, and drops the result
 * when they no longer match. The MutableState helpers only read or write the held value.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeCallCommand
import ch.forwardslash.android.data.NativeCallDetail
import ch.forwardslash.android.data.NativeCallEvidence
import ch.forwardslash.android.data.NativeCallPage
import ch.forwardslash.android.data.NativeCallReview
import ch.forwardslash.android.data.currentNativeCallResponse
import ch.forwardslash.android.data.isNativeCallEvidence
import ch.forwardslash.android.data.parseNativeCallPage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ch.forwardslash.android.data.NativeCallRow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ch.forwardslash.android.data.NativeCallCreateDraft
import ch.forwardslash.android.data.nativeCallEditBody
import org.json.JSONObject
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.text.format.DateFormat
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.platform.LocalContext
import ch.forwardslash.android.data.nativeCallCreateBody
import java.time.LocalDate
import java.time.ZoneId
import ch.forwardslash.android.data.taskDueAtInstant
import java.time.Instant
import java.time.LocalDateTime
import kotlin.Pair

// Small state accessors, the access check, the membership and source
// handling, and the suspending routine that reads call evidence from the API.

private fun readReview(state: MutableState<NativeCallReview>): NativeCallReview {
    return state.value
}

private fun readReviewEvidence(
    state: MutableState<Pair<NativeCallReview, NativeCallEvidence>?>,
): Pair<NativeCallReview, NativeCallEvidence>? {
    return state.value
}

private fun readFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readDetail(state: MutableState<NativeCallDetail?>): NativeCallDetail? {
    return state.value
}

/**
 * This reads the same kind of Boolean state as readFlag, and writeSecondFlag mirrors writeFlag;
 * which flag is meant depends only on the state passed in.
 */
private fun readSecondFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeSecondFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun current(
    state: NativeCallState,
    expectedGeneration: Long,
    expectedAccessGeneration: Long,
): Boolean {
    // Passes visibility and both generation pairs to currentNativeCallResponse, so callers capture
    // the generations before a request and check them after it returns.
    return currentNativeCallResponse(
        state.visible,
        state.generation,
        expectedGeneration,
        state.accessGeneration,
        expectedAccessGeneration,
    )
}

internal fun member(
    onUnauthorized: () -> Unit,
    state: NativeCallState,
    workspace: String,
    response: ApiResponse,
    expectedActorId: String? = null,
): String? {
    // A 401 triggers onUnauthorized but does not return early, so the response still goes to
    // membership.
    if (response.status == 401) {
        onUnauthorized()
    }
    return state.membership(response, workspace, expectedActorId)
}

internal fun source(
    onUnauthorized: () -> Unit,
    state: NativeCallState,
    response: ApiResponse,
) {
    // As in member, a 401 notifies without returning, so source receives every response. A 403
    // also records an error but does not abort the caller.
    if (response.status == 401) {
        onUnauthorized()
    }
    state.source(response)
    if (response.status == 403) {
        state.error = response.message ?: "Access to this workspace source could not be confirmed."
    }
}

// Confirms the acting member, then reads either the original call or its logging scope.
private suspend fun NativeCallState.readEvidence(
    workspace: String,
    api: ForwardslashApi,
    onUnauthorized: () -> Unit,
    command: NativeCallCommand,
    originalId: String? = null,
    expectedGeneration: Long,
    expectedAccessGeneration: Long,
): NativeCallEvidence? {
    // The IO call suspends, and by the time it returns the screen may be hidden or its generations
    // bumped, hence the check on the next line.
    val profile = withContext(Dispatchers.IO) { api.currentUser() }
    val accessCurrent = current(this, expectedGeneration, expectedAccessGeneration)
    if (!accessCurrent) return null
    val actorId = member(
        onUnauthorized,
        this,
        workspace,
        profile,
        command.actorId,
    )
    // Any mismatch ends the read with the profile's message or a default error. This includes a
    // null result from member when command.actorId is set.
    if (actorId != command.actorId) {
        error = profile.message
            ?: "The original workspace membership could not be confirmed."
        return null
    }
    // An explicit originalId takes precedence over the command's original. With neither, the
    // logging scope is listed instead of one call.
    val detailId = originalId ?: command.original?.id
    val response = withContext(Dispatchers.IO) {
        if (detailId == null) {
            api.listNativeCalls(command = command)
        } else {
            api.getNativeCall(detailId)
        }
    }
    // Checked again after the second request and before any state is touched, so a stale response
    // never reaches applySource or setError.
    val currentResponse = current(
            this,
            expectedGeneration,
            expectedAccessGeneration,
        )
    if (!currentResponse) return null
    source(onUnauthorized, this, response)
    val detail: NativeCallDetail?
    val page: NativeCallPage?
    if (detailId == null) {
        // parseNativeCallPage receives the workspace and command as well as the response. A null
        // page sets an error and yields no evidence.
        page = parseNativeCallPage(response, workspace, command)
        detail = null
        if (page == null) {
            error = response.message
                ?: "The original logging scope could not be read."
            return null
        }
    } else {
        page = null
        detail = detailRead(response, detailId)
        // A 404 is not treated as an error here: it falls through and produces evidence with a
        // null detail and status 404. Any other failed read sets an error.
        if (detail == null && response.status != 404) {
            error = response.message
                ?: "The original call could not be read."
            return null
        }
    }
    // originalDetailId records originalId as passed, so it is null when the id came from
    // command.original.
    val evidence = NativeCallEvidence(
        command = command,
        actorId = actorId,
        id = originalId,
        status = response.status,
        detail = detail,
        page = page,
    )
    // Evidence that fails isNativeCallEvidence is returned as null without setting an error,
    // unlike the earlier failure paths.
    return evidence.takeIf { isNativeCallEvidence(command, it, originalId) }
}

/*
 * Drives loading for the native calls screen: one entry point checks the visibility, busy and
 * loading flags, snapshots the state's generations and query, then runs network reads on the IO
 * dispatcher inside the given scope. Before any list or detail read, it either confirms workspace
 * membership or, when a read or pending command is outstanding, obtains evidence for it. Each
 * result is applied only while current() still accepts the snapshotted generations, so stale
 * responses are dropped. Calls made during a load set a queued flag, and the finally block replays
 * one non-append load once the running one ends.
 */
// Reads the call list or a single call in a background coroutine and applies the result to the
// screen state. A request made while another one is loading is queued and run afterwards.
internal fun load(
    state: NativeCallState,
    scope: CoroutineScope,
    queued: MutableState<Boolean>,
    review: MutableState<NativeCallReview?>,
    release: MutableState<Pair<NativeCallReview, NativeCallEvidence>?>,
    requestedId: String?,
    workspaceId: String,
    api: ForwardslashApi,
    onSessionExpired: () -> Unit,
    append: Boolean = false,
) {
    // Appending is also refused while state.blocked is set, but a plain reload is not.
    if (!state.visible || state.busy || (append && state.blocked)) return
    if (state.loading) {
        // Append requests are dropped rather than queued, because the replay in the finally block
        // always reloads from the first page.
        if (!append) queued.value = true
        return
    }
    // These snapshots let the later checks tell whether the state changed while the coroutine was
    // suspended.
    val generation = state.generation
    val accessGeneration = state.accessGeneration
    val requiredRead = state.requiredRead
    val pending = state.pending
    // An append with no nextCursor returns here, before loading or any other state is touched.
    val cursor = if (append) state.nextCursor ?: return else null
    val query = Triple(state.query, state.direction, state.filterState)
    state.loading = true
    state.fresh = false
    state.error = null
    // Any review or release held from earlier data is cleared before the request starts.
    review.value = null
    release.value = null
    scope.launch {
        try {
            // With no read required and nothing pending, only membership is checked and no
            // evidence is produced. Otherwise readEvidence must return evidence, or the load
            // stops.
            val confirmedEvidence = if (requiredRead == null && pending == null) {
                val profile = withContext(Dispatchers.IO) { api.currentUser() }
                if (!current(state, generation, accessGeneration)) return@launch
                if (member(onSessionExpired, state, workspaceId, profile) == null)
                {
                    state.error =
                        profile.message ?: "Workspace membership could not be confirmed."
                    return@launch
                }
                null
            } else {
                val read = requiredRead
                state.readEvidence(
                    workspaceId,
                    api,
                    onSessionExpired,
                    requireNotNull(read?.command ?: pending),
                    read?.id,
                    generation,
                    accessGeneration,
                ) ?: return@launch
            }
            confirmedEvidence?.let { evidence ->
                if (!current(state, generation, accessGeneration)) return@launch
                val read = requiredRead
                // Evidence for a pending command is stored only if state.pending is still the
                // command that was read.
                if (read != null) state.completeRead(read, evidence)
                else if (state.pending == pending) state.evidence = evidence
            }
            if (requestedId != null) {
                // When the requested call is the one the read was about, its separate detail fetch
                // is skipped.
                val primaryId = requiredRead?.id ?: (requiredRead?.command?.original ?: pending?.original)?.id
                if (primaryId != requestedId) {
                    val source = withContext(Dispatchers.IO) { api.getNativeCall(requestedId) }
                    if (!current(state, generation, accessGeneration)) return@launch
                    source(onSessionExpired, state, source)
                    if (state.detailRead(source, requestedId) == null) {
                        state.error =
                            source.message ?: "This call could not be read."
                        return@launch
                    }
                }
            } else {
                val source = withContext(Dispatchers.IO) {
                    api.listNativeCalls(
                        cursor = cursor,
                        query = query.first,
                        direction = query.second,
                        state = query.third,
                    )
                }
                if (!current(state, generation, accessGeneration)) return@launch
                source(onSessionExpired, state, source)
                // The query and cursor are compared again after source(), so a page fetched for an
                // old search or an already consumed cursor is discarded.
                if (
                    !current(state, generation, accessGeneration) ||
                    query != Triple(state.query, state.direction, state.filterState) ||
                    (append && cursor != state.nextCursor)
                ) return@launch
                val page = parseNativeCallPage(source, workspaceId) ?: run {
                    state.error = source.message ?: "Calls could not be read."
                    return@launch
                }
                // For example, if cursor c2 returns nextCursor c2, another append would request
                // the same page again, so paging stops with an error.
                if (append && page.nextCursor == cursor) {
                    state.error = "Call paging did not advance. Refresh this list."
                    return@launch
                }
                // distinctBy keeps the first row for each id, so rows [a, b] plus page [b, c] give
                // [a, b, c] with the earlier b.
                state.rows = if (append) (state.rows + page.rows).distinctBy(NativeCallRow::id)
                else page.rows
                state.nextCursor = page.nextCursor
            }
            if (!current(state, generation, accessGeneration)) return@launch
            state.fresh = true
        } finally {
            // finally runs on every early return and on exceptions, so loading is always cleared.
            state.loading = false
            if (
                queued.value &&
                !state.busy &&
                current(state, generation, accessGeneration)
            ) {
                queued.value = false
                // The replay reuses requestedId and workspaceId and runs with append left false.
                load(
                    state,
                    scope,
                    queued,
                    review,
                    release,
                    requestedId,
                    workspaceId,
                    api,
                    onSessionExpired,
                )
            }
        }
    }
}

/*
 * Shows an edit dialog for a native call and holds small helpers for native-call state. The editor
 * keeps the outcome and note text in Compose state tied to the given detail. On every
 * recomposition it rebuilds the request body with nativeCallEditBody, and Review sends that
 * JSONObject to onReview only when the build succeeds. Other helpers start a create draft only
 * when the screen is idle, or pass an edit capture on to capture with the "edit" kind.
 */
// Applies a new create draft only while the screen is current and nothing else is pending.
private fun setCreateDraftIfIdle(key1: Long, key2: Long, state: NativeCallState, draft: NativeCallCreateDraft) {
    // A stale key pair leaves the state untouched, even if the screen would otherwise be idle.
    if (current(state, key1, key2)) {
        // All four flags must be clear; for example, with busy true the draft is dropped silently.
        if (!state.blocked && state.draft == null && !state.busy && !state.loading) {
            state.createDraft = draft
        }
    }
}

private fun captureFromEdit(detail: NativeCallDetail, state: NativeCallState, s: String, blocked: MutableState<NativeCallReview?>, createDraft: MutableState<Boolean>, mutation: MutableState<NativeCallDetail?>, changes: JSONObject) {
    nativeCallsScreenCapture(state, "edit", blocked, createDraft, mutation, s, detail, changes)
}

private fun outcomeOf(outcome: MutableState<String>): String {
    return outcome.value
}

private fun noteOf(note: MutableState<String>): String {
    return note.value
}

@Composable
internal fun NativeCallEditEditor(detail: NativeCallDetail, enabled: Boolean, onClose: () -> Unit, onReview: (JSONObject) -> Unit) {
    // Keying remember on detail resets both fields when a different detail arrives; a null outcome
    // or note starts as an empty string.
    val outcome = remember(detail) { mutableStateOf(detail.outcome ?: "") }
    val note = remember(detail) { mutableStateOf(detail.note ?: "") }
    // Any exception from building the body becomes a failed Result instead of breaking
    // composition, and it is re-evaluated after each keystroke.
    val body = runCatching { nativeCallEditBody(detail, outcomeOf(outcome), noteOf(note)) }
    AlertDialog(
        onDismissRequest = onClose,
        title = {
            Text("Edit native call")
        },
        text = {
            Column(modifier = Modifier.heightIn(max = 450.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                Text("Only changed values are sent with original version ${detail.version}. Empty changed fields clear the saved value.")
                OutlinedTextField(value = outcomeOf(outcome), onValueChange = { value: String ->
                    outcome.value = value
                }, enabled = enabled, label = {
                    Text("Outcome")
                })
                OutlinedTextField(value = noteOf(note), onValueChange = { value: String ->
                    note.value = value
                }, enabled = enabled, label = {
                    Text("Note")
                })
                // Only a non-null message is shown; a failure without a message still disables
                // Review but displays no text.
                body.exceptionOrNull()?.message?.let { error ->
                    Text(error)
                }
            }
        },
        modifier = Modifier,
        confirmButton = {
            TextButton(onClick = {
                body.getOrNull()?.let(onReview)
            }, modifier = Modifier, enabled = enabled && body.isSuccess) {
                Text("Review")
            }
        },
        dismissButton = {
            TextButton(onClick = onClose, modifier = Modifier) {
                Text("Cancel")
            }
        }
    )
}

/*
 * Renders a dialog for building a manual call record from a NativeCallCreateDraft and handing the
 * resulting JSON body to onReview. The caller owns the draft: every field edit and picker choice
 * builds a copy and sends it through onChange, and the dialog redraws from whatever draft comes
 * back. On each recomposition the draft is run through nativeCallCreateBody, and a thrown
 * exception disables review and shows its message. A separate remembered date error is handed to
 * setTime and also blocks review until the started-at text is edited.
 */
/**
 * The editor keeps no field state of its own apart from dateError, so if onChange does not feed
 * the new draft back, typed text and picker choices are not shown.
 */
@Composable
internal fun NativeCallCreateEditor(
    draft: NativeCallCreateDraft,
    enabled: Boolean,
    onChange: (NativeCallCreateDraft) -> Unit,
    onClose: () -> Unit,
    onReview: (JSONObject) -> Unit,
) {
    val context = LocalContext.current
    val zone = ZoneId.systemDefault()
    // This is not remembered, so it is rebuilt from the current draft on every recomposition. A
    // throw becomes a failed Result instead of crashing the dialog, and the message of that
    // failure is shown at the bottom of the form.
    val body = runCatching { nativeCallCreateBody(draft) }
    val dateError = remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton({ body.getOrNull()?.let(onReview) }, enabled = enabled && body.isSuccess && dateError.value == null) { Text("Review request") }
        },
        dismissButton = { TextButton(onClose) { Text("Close form") } },
        title = { Text("New local display record") },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 470.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("This saves a manual record only. Draft fields survive closing this form in the current workspace session.")
                Row {
                    // The empty string is a real choice, labelled as the default outbound
                    // direction, not a missing value. It is stored in draft.direction just like
                    // "out" and "in".
                    listOf("" to "Default outbound", "out" to "Outbound", "in" to "Inbound").forEach { (value, label) ->
                        TextButton({ onChange(draft.copy(direction = value)) }, enabled = enabled) {
                            DirectionOptionLabel(draft, value, label)(this)
                        }
                    }
                }
                OutlinedTextField(draft.toNumber, { onChange(draft.copy(toNumber = it)) }, label = { Text("To number — required") }, enabled = enabled)
                OutlinedTextField(draft.fromNumber, { onChange(draft.copy(fromNumber = it)) }, label = { Text("From number — optional") }, enabled = enabled)
                OutlinedTextField(draft.companyId, { onChange(draft.copy(companyId = it)) }, label = { Text("Company ID — optional") }, enabled = enabled)
                OutlinedTextField(draft.contactId, { onChange(draft.copy(contactId = it)) }, label = { Text("Contact ID — optional") }, enabled = enabled)
                OutlinedTextField(draft.outcome, { onChange(draft.copy(outcome = it)) }, label = { Text("Outcome — optional") }, enabled = enabled)
                OutlinedTextField(draft.duration, { onChange(draft.copy(duration = it)) }, label = { Text("Duration seconds — optional") }, enabled = enabled)
                OutlinedTextField(draft.note, { onChange(draft.copy(note = it)) }, label = { Text("Note / label — optional") }, enabled = enabled)
                // Typing here resets dateError, so manual text entry is the way out of a picker
                // error.
                OutlinedTextField(draft.startedAt, { onChange(draft.copy(startedAt = it)); dateError.value = null }, label = { Text("Started date/time — optional") }, enabled = enabled)
                Text("Date/time picker uses ${zone.id}; entered ISO offsets are converted to UTC for the API.", style = MaterialTheme.typography.bodySmall)
                Row {
                    // The dialog opens on localDateTime(draft, zone), so it starts from whatever
                    // the draft currently holds. Picking a date keeps that time of day.
                    TextButton(onClick = {
                        val current = localStartTime(draft, zone)
                        DatePickerDialog(
                            context,
                            { _, year, month, day ->
                                val updated = LocalDate.of(year, month + 1, day).atTime(current.toLocalTime())
                                setDraftTime(zone, onChange, draft, dateError, updated)
                            },
                            current.year, current.monthValue - 1, current.dayOfMonth,
                        ).show()
                    }, enabled = enabled) { Text("Pick date") }
                    TextButton(onClick = {
                        val current = localStartTime(draft, zone)
                        TimePickerDialog(
                            context,
                            { _, hour, minute ->
                                val updated = current.withHour(hour).withMinute(minute).withSecond(0).withNano(0)
                                setDraftTime(zone, onChange, draft, dateError, updated)
                            },
                            current.hour, current.minute, DateFormat.is24HourFormat(context),
                        ).show()
                    }, enabled = enabled) { Text("Pick time") }
                }
                // The date error and the body error are separate checks, so both messages can
                // appear at once.
                dateError.value?.let { Text(it) }
                body.exceptionOrNull()?.message?.let { Text(it) }
            }
        },
    )
}

/*
 * Helpers that read and write Compose state holders for a native-call screen, and convert the
 * draft's start instant to and from local wall-clock time. setDraftTime turns a picked local time
 * back into an instant, records or clears a time error, and replaces the draft only when that
 * conversion succeeds.
 */
/**
 * Reading value during composition subscribes the caller to later changes.
 */
private fun readText(value: MutableState<String>): String = value.value

// Falls back to the current local time when the draft start time cannot be parsed.
private fun localStartTime(
    draft: NativeCallCreateDraft,
    zoneId: ZoneId,
): LocalDateTime = runCatching {
    // Instant.parse accepts ISO-8601 UTC text, and the zone decides the wall-clock reading.
    Instant.parse(draft.startedAt).atZone(zoneId).toLocalDateTime()
}.getOrDefault(LocalDateTime.now())

private fun setDraftTime(
    zoneId: ZoneId?,
    setDraft: (NativeCallCreateDraft) -> Unit,
    draft: NativeCallCreateDraft,
    errorState: MutableState<String?>,
    value: LocalDateTime,
) {
    val instant = taskDueAtInstant(
        value,
        zoneId!!,
    )
    // Null is treated as a local time skipped by a daylight-saving gap.
    if (instant == null) {
        setTimeError(errorState, "That local time does not exist because clocks move forward.")
    } else {
        setTimeError(errorState, null)
        // copy keeps every other draft field and swaps in the new instant string.
        setDraft(
            draft.copy(
                startedAt = instant,
            ),
        )
    }
}

private fun setReview(
    state: MutableState<NativeCallReview?>,
    value: NativeCallReview?,
) {
    // Assigning value notifies every composable that read this state.
    state.value = value
}

private fun setReviewPair(
    state: MutableState<Pair<NativeCallReview, NativeCallEvidence>?>,
    value: Pair<NativeCallReview, NativeCallEvidence>?,
) {
    state.value = value
}

internal fun setDetail(
    state: MutableState<NativeCallDetail?>,
    value: NativeCallDetail?,
) {
    state.value = value
}

private fun setEditText(
    state: MutableState<String>,
    value: String,
) {
    state.value = value
}

private fun setEditValue(
    state: MutableState<String?>,
    value: String?,
) {
    state.value = value
}

private fun setTimeError(
    state: MutableState<String?>,
    value: String?,
) {
    state.value = value
}
