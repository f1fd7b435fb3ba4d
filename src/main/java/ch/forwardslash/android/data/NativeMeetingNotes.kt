/*
 * Holds one meeting's notes record: optional agenda, notes and summary text, decision and action
 * lists, and timestamps kept as strings.
 */
package ch.forwardslash.android.data

import java.net.URLEncoder
import java.time.Instant
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

data class NativeMeetingNotes(val id: String, val workspaceId: String, val meetingId: String, val agenda: String?, val notes: String?, val summary: String?, val decisions: List<String>, val actions: List<NativeMeetingAction>, val updatedBy: String?, val createdAt: String, val updatedAt: String, val summarisedAt: String?)

/*
 * Parses a meeting's notes from JSON responses into a snapshot, turns an edited draft into a
 * minimal save body, and captures save, summary or tasks commands against that snapshot. Every
 * parser runs inside runCatching, so any failed require, cast or JSON lookup makes it return null
 * instead of throwing. A command is checked when it is captured, and checked again whenever
 * nativeMeetingNotesRequest rebuilds it, which also happens while receipts and task candidates are
 * parsed. Receipts and task evidence must then match the command's workspace, actor and meeting
 * ids, and the small current helpers at the end compare generation counters to tell a current
 * response from an old one.
 */
/**
 * Returns the value unchanged so callers can check an id inline. The value must be at most 200
 * characters, and teamItemSegment is also called on it, with its result dropped, so that call
 * serves only as a check.
 */
private fun notesId(value: String): String {
    require(value.length <= 200)
    teamItemSegment(value)
    return value
}

/**
 * The id passes through notesId first, so an id longer than 200 characters throws before any path
 * is built.
 */
internal fun nativeMeetingPath(id: String): String =
    "/api/meetings/${teamItemSegment(notesId(id))}"

internal fun nativeMeetingNotesPath(id: String): String =
    "${nativeMeetingPath(id)}/notes"

/**
 * Only meeting events whose id starts with m_ map to a native meeting. The prefix is stripped and
 * the rest is checked, so "m_42" gives "42", and a remainder that fails the check gives null
 * instead of throwing.
 */
internal fun nativeCalendarMeetingId(event: CalendarEvent): String? =
    (if (event.type == "meeting") event.id else null)?.takeIf { it.startsWith("m_") }
        ?.removePrefix("m_")?.runCatching(::notesId)?.getOrNull()

/**
 * A required key must be present but may hold JSON null, while an optional key may also be
 * missing. A missing key or a null value gives null, and a value that is not a string throws with
 * the key as the message.
 */
private fun notesText(obj: JSONObject, key: String, optional: Boolean = false): String? {
    require(optional || obj.has(key))
    return if (!obj.has(key) || obj.isNull(key)) null else obj.opt(key) as? String ?: error(key)
}

/**
 * The value only has to parse as an ISO-8601 instant. The original string is returned, not a
 * normalised form.
 */
private fun notesDate(obj: JSONObject, key: String): String? {
    val value = notesText(obj, key) ?: return null
    Instant.parse(value)
    return value
}

/**
 * Reads nullable text and, when it is present, runs it through the id check.
 */
private fun notesRef(obj: JSONObject, key: String): String? =
    notesText(obj, key)?.also(::notesId)

/**
 * The title must be a string or the cast throws. due_date must be present as a key but may be
 * null. The last argument records whether the assignee key was present at all.
 */
private fun notesAction(row: JSONObject) = NativeMeetingAction(
    row["title"] as String, notesText(row, "assignee", true),
    notesText(row, "due_date"), row.has("assignee"),
)

private fun notesActions(rows: JSONArray) = (0 until rows.length()).map { index ->
    val row = rows.getJSONObject(index)
    notesAction(row)
}

/**
 * Any element that is not a string makes the cast throw, and that rejects the whole array.
 */
private fun notesStrings(rows: JSONArray) = (0 until rows.length()).map { rows[it] as String }

/**
 * Accepts only a success response whose body has ok set to boolean true. A missing data object
 * then throws.
 */
private fun notesData(response: ApiResponse): JSONObject {
    require(response.isSuccess && response.body?.opt("ok") == true)
    return response.body!!.getJSONObject("data")
}

internal fun parseNativeMeetingNotes(
    response: ApiResponse,
    workspaceId: String,
    meetingId: String,
): NativeMeetingNotes? = runCatching {
    // The arguments are checked first, so a bad id returns null the same way a bad response does.
    notesId(workspaceId); notesId(meetingId)
    val notes = notesData(response).getJSONObject("notes")
    // opt returns raw JSON values, so the notes must carry exactly these string ids for this
    // workspace and meeting.
    require(notes.opt("tenant_id") == workspaceId && notes.opt("meeting_id") == meetingId)
    // created_at and updated_at must be present and non-null, while summarised_at may be null. The
    // decisions and action_items arrays are both required.
    NativeMeetingNotes(
        id = notesId(notes["id"] as String), workspaceId = workspaceId, meetingId = meetingId,
        agenda = notesText(notes, "agenda_md"), notes = notesText(notes, "notes_md"),
        summary = notesText(notes, "summary"),
        decisions = notesStrings(notes.getJSONArray("decisions")),
        actions = notesActions(notes.getJSONArray("action_items")),
        updatedBy = notesRef(notes, "updated_by"),
        createdAt = requireNotNull(notesDate(notes, "created_at")),
        updatedAt = requireNotNull(notesDate(notes, "updated_at")),
        summarisedAt = notesDate(notes, "summarised_at"),
    )
}.getOrNull()

internal fun parseNativeNotesMeeting(
    response: ApiResponse,
    workspaceId: String,
    meetingId: String,
): NativeNotesMeeting? = runCatching {
    notesId(workspaceId); notesId(meetingId)
    val meeting = notesData(response).getJSONObject("meeting")
    // The meeting object uses the camel-case tenantId key, while the notes object uses tenant_id.
    require(meeting.opt("id") == meetingId && meeting.opt("tenantId") == workspaceId)
    NativeNotesMeeting(
        id = meetingId, workspaceId = workspaceId, title = notesText(meeting, "title"),
        location = notesText(meeting, "location"), startsAt = notesDate(meeting, "starts_at"),
        endsAt = notesDate(meeting, "ends_at"), companyId = notesRef(meeting, "company_id"),
        contactId = notesRef(meeting, "contact_id"), userId = notesRef(meeting, "user_id"),
        status = notesText(meeting, "status"), outcome = notesText(meeting, "outcome"),
        legacyNotes = notesText(meeting, "notes"),
    )
}.getOrNull()

internal fun nativeMeetingNotesSnapshot(
    meeting: ApiResponse,
    notes: ApiResponse,
    workspaceId: String,
    actorId: String,
    meetingId: String,
): NativeMeetingNotesSnapshot? = runCatching {
    notesId(actorId); notesId(workspaceId); notesId(meetingId)
    val meetingValue = parseNativeNotesMeeting(meeting, workspaceId, meetingId)
    val notesValue = parseNativeMeetingNotes(notes, workspaceId, meetingId)
    // Either both responses parse, or both are 404. In the 404 case the snapshot holds a null
    // meeting and null notes. One side present and the other missing, or any other status, gives
    // null.
    require((meetingValue != null && notesValue != null) || (meeting.status == 404 && notes.status == 404))
    NativeMeetingNotesSnapshot(workspaceId, actorId, meetingId, meetingValue, notesValue)
}.getOrNull()

// Audit fields are ignored when comparing note content.
private fun NativeMeetingNotes.stable() =
    copy(updatedBy = null, createdAt = "", updatedAt = "", summarisedAt = null)

/**
 * Compares with data-class equality after the audit fields are blanked, so every content field
 * must match, including the order of actions and decisions.
 */
internal fun sameNativeMeetingNotes(original: NativeMeetingNotes, actual: NativeMeetingNotes): Boolean =
    original.stable() == actual.stable()

internal fun sameNativeMeetingNotesSource(
    command: NativeMeetingNotesCommand,
    actual: NativeMeetingNotesSnapshot,
): Boolean {
    val source = command.source
    // The whole meeting must equal the captured one, audit fields included. Notes are compared
    // without audit fields, and a snapshot with no notes on either side never matches.
    return source.workspaceId == actual.workspaceId && source.actorId == actual.actorId &&
        source.meetingId == actual.meetingId && source.meeting == actual.meeting &&
        source.notes != null && actual.notes != null && sameNativeMeetingNotes(source.notes, actual.notes)
}

/**
 * A draft with no captured meeting never matches.
 */
internal fun nativeMeetingNotesDraftMatches(
    draft: NativeMeetingNotesDraft,
    actual: NativeMeetingNotesSnapshot,
): Boolean = draft.originalMeeting != null && draft.originalMeeting == actual.meeting &&
    actual.notes != null && sameNativeMeetingNotes(draft.original, actual.notes)

/**
 * Accepts either a full ISO instant with a zone or a bare ISO local date.
 */
private fun validNotesDue(value: String): Boolean = value.runCatching {
    Instant.parse(this)
}.isSuccess || runCatching { LocalDate.parse(value) }.isSuccess

private fun validateNotesAction(action: NativeMeetingAction): NativeMeetingAction {
    val title = action.title.trim()
    val assignee = action.assignee?.trim()
    val due = action.dueDate?.trim()
    // Lengths are measured after trimming. The title must be 1 to 1,000 characters, and a blank
    // assignee is allowed.
    require(title.isNotEmpty() && title.length <= 1_000 && (assignee?.length ?: 0) <= 200 &&
        (due == null || validNotesDue(due))) {
        "Use a nonempty action title, an assignee note up to 200 characters, and an ISO date or date-time."
    }
    // Returns the trimmed copy. validateNotesFields compares this copy with the input, so an
    // untrimmed value counts as invalid there.
    return action.copy(title = title, assignee = assignee, dueDate = due)
}

private fun validateNotesFields(body: JSONObject) {
    val keys = body.keys().asSequence().toSet()
    // The body needs at least one key, and every key must be one of the five editable fields, so
    // an edit with no changes is rejected.
    require(keys.isNotEmpty() && keys.all {
        it in setOf("agenda_md", "notes_md", "summary", "decisions", "action_items")
    })
    // A null text field counts as length zero.
    listOf("agenda_md" to 200_000, "notes_md" to 200_000, "summary" to 50_000).forEach { (key, max) ->
        if (body.has(key)) require((notesText(body, key)?.length ?: 0) <= max)
    }
    // At most 100 decisions, each nonblank, already trimmed and up to 1,000 characters.
    if (body.has("decisions")) require(notesStrings(body.getJSONArray("decisions")).let {
        it.size <= 100 && it.all { value -> value.isNotBlank() && value == value.trim() && value.length <= 1_000 }
    })
    if (body.has("action_items")) {
        val rows = body.getJSONArray("action_items")
        require(rows.length() <= 100)
        (0 until rows.length()).forEach { index ->
            val row = rows.getJSONObject(index)
            // Rows may hold only title, assignee and due_date.
            require(row.keys().asSequence().all { it in setOf("title", "assignee", "due_date") })
            // Each row must already equal its trimmed form, so a padded title, assignee or due
            // date is rejected here rather than trimmed.
            require(validateNotesAction(notesAction(row)) == notesAction(row))
        }
    }
}

internal fun nativeMeetingNotesEditBody(draft: NativeMeetingNotesDraft): JSONObject {
    val body = JSONObject()
    // Only text fields that differ from the original are sent, and a null original counts as empty
    // text. So leaving an absent field empty sends nothing, while clearing an existing field sends
    // an empty string.
    listOf(
        Triple("agenda_md", draft.agenda, draft.original.agenda ?: ""),
        Triple("notes_md", draft.notes, draft.original.notes ?: ""),
        Triple("summary", draft.summary, draft.original.summary ?: ""),
    ).forEach { (key, value, original) -> if (value != original) body.put(key, value) }
    // Decisions are compared before trimming and trimmed when sent. The later check still rejects
    // entries that are blank once trimmed.
    if (draft.decisions != draft.original.decisions) {
        body.put("decisions", JSONArray(draft.decisions.map(String::trim)))
    }
    if (draft.actions != draft.original.actions) {
        // validateNotesAction throws for an invalid action, so a bad draft stops here with its
        // message for the user.
        body.put("action_items", JSONArray(draft.actions.map { validateNotesAction(it).json() }))
    }
    // If nothing changed, the body is empty and this check throws, so an empty save is never
    // built.
    validateNotesFields(body)
    return body
}

internal fun captureNativeMeetingNotes(
    action: String,
    source: NativeMeetingNotesSnapshot,
    body: JSONObject? = null,
    selected: List<Int> = emptyList(),
): NativeMeetingNotesCommand {
    val meeting = source.meeting
    val notes = source.notes
    // Both the meeting and the notes must be loaded and must agree with the snapshot's meeting and
    // workspace ids.
    require(meeting != null && notes != null && meeting.id == source.meetingId &&
        meeting.workspaceId == source.workspaceId && notes.meetingId == source.meetingId &&
        notes.workspaceId == source.workspaceId)
    // Fresh lists and copies of each action go into the command, so later changes to the source
    // lists leave the captured command as it was.
    val captured = source.copy(notes = notes.copy(
        decisions = notes.decisions.toList(), actions = notes.actions.map(NativeMeetingAction::copy),
    ))
    val payload = when (action) {
        "save" -> requireNotNull(body).also(::validateNotesFields)
        "summary" -> {
            // Joining with a newline means the check fails only when the agenda and the notes are
            // both blank or null.
            require(((notes.agenda ?: "") + "\n" + (notes.notes ?: "")).isNotBlank()) {
                "Save agenda or notes before generating a proposal."
            }
            null
        }
        "tasks" -> {
            // The indexes must be nonempty, distinct, at most 100 and within the saved actions.
            // With three saved actions, [0, 2] passes, while [2, 2] and [3] fail.
            require(selected.isNotEmpty() && selected.size <= 100 &&
                selected.distinct().size == selected.size &&
                selected.all { it in notes.actions.indices }) { "Select saved action items." }
            JSONObject().put("action_items", JSONArray(selected.map {
                validateNotesAction(notes.actions[it]).json()
            }))
        }
        else -> error("Unsupported meeting notes action.")
    }
    // Building the request here makes a command that could never be sent fail at capture time. The
    // payload is stored as a JSON string.
    return NativeMeetingNotesCommand(action, captured, payload?.toString()).also(::nativeMeetingNotesRequest)
}

/**
 * Rebuilds the request from the command alone and repeats the capture checks, so any command that
 * fails them is rejected before it is sent.
 */
internal fun nativeMeetingNotesRequest(command: NativeMeetingNotesCommand): PageRequest {
    val source = command.source
    notesId(source.workspaceId); notesId(source.actorId)
    validateIdempotencyKey(command.key)
    val meeting = source.meeting
    val notes = source.notes
    require(meeting != null && notes != null && meeting.id == source.meetingId &&
        meeting.workspaceId == source.workspaceId && notes.meetingId == source.meetingId &&
        notes.workspaceId == source.workspaceId)
    // The stored payload string is parsed back into JSON, and a malformed string throws.
    val body = command.payload?.let(::JSONObject)
    val (method, suffix) = when (command.action) {
        "save" -> {
            requireNotNull(body)
            validateNotesFields(body)
            "PUT" to ""
        }
        "summary" -> {
            require(body == null && ((notes.agenda ?: "") + "\n" + (notes.notes ?: "")).isNotBlank())
            "POST" to "/summarise"
        }
        "tasks" -> {
            require(body != null && body.keys().asSequence().toSet() == setOf("action_items"))
            validateNotesFields(body)
            val expected = notesActions(body.getJSONArray("action_items"))
            require(expected.isNotEmpty())
            // Each expected action must match a separate saved action that passes validation, and
            // removing matches one at a time enforces this. With saved actions A, A, B, a payload
            // of A, A passes, while A, A, A fails.
            val available = notes.actions.mapNotNull { runCatching { validateNotesAction(it) }.getOrNull() }.toMutableList()
            expected.forEach { require(available.remove(it)) { "Tasks must use the captured saved actions." } }
            "POST" to "/action_items/create_tasks"
        }
        else -> error("Unsupported meeting notes action.")
    }
    // Save is a PUT to the notes path itself, while summary and tasks are POSTs to sub-paths of
    // it.
    return PageRequest(
        method, "${nativeMeetingNotesPath(source.meetingId)}$suffix", body,
    )
}

/**
 * Validation makes a proposal throw if it has overlong text, bad decisions or untrimmed actions.
 */
internal fun nativeMeetingProposalBody(proposal: NativeMeetingProposal): JSONObject =
    JSONObject().put("summary", proposal.summary).put("decisions", JSONArray(proposal.decisions))
        .put("action_items", JSONArray(proposal.actions.map(NativeMeetingAction::json))).also(::validateNotesFields)

/**
 * Compares nested JSON deeply, ignoring key order. Leaf values compare with equals, so the Integer
 * 1 and the Double 1.0 differ, and so do a string and a number.
 */
private fun sameNotesJson(expected: Any?, actual: Any?): Boolean = when (expected) {
    is JSONObject -> actual is JSONObject && expected.keys().asSequence().toSet() ==
        actual.keys().asSequence().toSet() &&
        expected.keys().asSequence().all { sameNotesJson(expected.opt(it), actual.opt(it)) }
    is JSONArray -> actual is JSONArray && expected.length() == actual.length() &&
        (0 until expected.length()).all { sameNotesJson(expected.opt(it), actual.opt(it)) }
    else -> expected == actual
}

internal fun parseNativeMeetingNotesReceipt(
    response: ApiResponse,
    command: NativeMeetingNotesCommand,
): NativeMeetingNotesReceipt? = runCatching {
    // Rebuilding the request checks the command again and gives back the sent payload to compare
    // with the response.
    val request = nativeMeetingNotesRequest(command)
    val data = notesData(response)
    val source = command.source
    when (command.action) {
        "save" -> {
            val notes = requireNotNull(parseNativeMeetingNotes(response, source.workspaceId, source.meetingId))
            // The response must show the same notes record, with the actor as its last editor.
            require(notes.id == source.notes!!.id && notes.updatedBy == source.actorId)
            val saved = data.getJSONObject("notes")
            val payload = requireNotNull(request.payload)
            // Every field that was sent must come back with the same value. Fields that were not
            // sent are not checked.
            require(payload.keys().asSequence().all { sameNotesJson(payload.opt(it), saved.opt(it)) })
            NativeMeetingNotesReceipt("save")
        }
        "summary" -> {
            // stream_id is checked as an id but not kept.
            notesId(data["stream_id"] as String)
            val draft = data.getJSONObject("draft")
            val proposal = NativeMeetingProposal(
                draft["summary"] as String, notesStrings(draft.getJSONArray("decisions")),
                notesActions(draft.getJSONArray("action_items")),
            )
            require(proposal.summary.isNotBlank() && proposal.summary == proposal.summary.trim())
            // Called only for its checks; the body it returns is discarded.
            nativeMeetingProposalBody(proposal)
            NativeMeetingNotesReceipt("summary", proposal = proposal)
        }
        "tasks" -> {
            val ids = notesStrings(data.getJSONArray("task_ids"))
            // There must be one distinct task id for each action item that was requested.
            require(ids.size == request.payload!!.getJSONArray("action_items").length() &&
                ids.distinct().size == ids.size)
            ids.forEach(::notesId)
            NativeMeetingNotesReceipt("tasks", taskIds = ids)
        }
        else -> error("Unsupported meeting notes action.")
    }
}.getOrNull()

/**
 * The query asks for up to 200 tasks and adds the meeting's company and contact as filters when
 * they are set, URL-encoding each value.
 */
internal fun nativeMeetingTaskCandidatesPath(command: NativeMeetingNotesCommand): String {
    require(command.action == "tasks")
    nativeMeetingNotesRequest(command)
    val meeting = requireNotNull(command.source.meeting)
    val params = mutableListOf("limit=200")
    meeting.companyId?.let { params += "companyId=${URLEncoder.encode(it, Charsets.UTF_8.name())}" }
    meeting.contactId?.let { params += "contact_id=${URLEncoder.encode(it, Charsets.UTF_8.name())}" }
    return "/api/tasks?${params.joinToString("&")}"
}

internal fun parseNativeMeetingTaskCandidates(
    response: ApiResponse,
    command: NativeMeetingNotesCommand,
): NativeMeetingTaskEvidence? = runCatching {
    nativeMeetingTaskCandidatesPath(command)
    val data = notesData(response)
    val items = data.getJSONArray("items")
    // More items than the requested limit rejects the whole page.
    require(items.length() <= 200)
    val meeting = requireNotNull(command.source.meeting)
    val candidates = (0 until items.length()).map { index ->
        val task = items.getJSONObject(index)
        // Every returned task, not only the ones kept below, must belong to the workspace and the
        // meeting's company and contact. Otherwise the result is null.
        require(task.opt("tenantId") == command.source.workspaceId &&
            (meeting.companyId == null || task.opt("companyId") == meeting.companyId) &&
            (meeting.contactId == null || task.opt("contactId") == meeting.contactId))
        NativeMeetingTaskCandidate(
            id = notesId(task["id"] as String), text = notesText(task, "text"),
            sourceMeetingId = notesRef(task, "sourceMeetingId"), createdBy = notesRef(task, "createdBy"),
            completedAt = notesDate(task, "completedAt"),
        )
    }
    require(candidates.map(NativeMeetingTaskCandidate::id).distinct().size == candidates.size)
    // A nonblank nextCursor means more tasks exist, and this is reported as a limited result.
    val cursor = notesText(data, "nextCursor")
    require(cursor == null || cursor.isNotBlank())
    NativeMeetingTaskEvidence(
        false,
        candidates = candidates.filter {
            it.sourceMeetingId == command.source.meetingId && it.createdBy == command.source.actorId
        },
        limited = cursor != null,
    )
}.getOrNull()

internal fun parseNativeMeetingKnownTask(
    response: ApiResponse,
    id: String,
    command: NativeMeetingNotesCommand,
): InboxTaskRecord? = runCatching {
    notesId(id)
    val task = notesData(response).getJSONObject("task")
    // The parsed task must carry the requested id and come from this meeting and actor.
    parseInboxTaskRecord(task).also {
        require(it.id == id && it.sourceMeetingId == command.source.meetingId &&
            it.createdBy == command.source.actorId)
    }
}.getOrNull()

internal fun isNativeMeetingNotesEvidence(
    command: NativeMeetingNotesCommand,
    actual: NativeMeetingNotesEvidence?,
    receipt: NativeMeetingNotesReceipt? = null,
): Boolean {
    // The evidence must be for exactly this command, using data-class equality.
    if (actual == null || actual.command != command) return false
    val source = command.source
    val snapshot = actual.snapshot
    // The meeting and the notes must be both present or both absent, matching the 404 case that
    // nativeMeetingNotesSnapshot produces.
    if (snapshot.workspaceId != source.workspaceId || snapshot.actorId != source.actorId ||
        snapshot.meetingId != source.meetingId || (snapshot.meeting == null) != (snapshot.notes == null))
        return false
    snapshot.meeting?.let { if (it.id != source.meetingId || it.workspaceId != source.workspaceId) return false }
    snapshot.notes?.let { if (it.meetingId != source.meetingId || it.workspaceId != source.workspaceId) return false }
    // Commands other than tasks only need a matching snapshot.
    if (command.action != "tasks") return true
    val tasks = actual.tasks ?: return false
    if (receipt != null) {
        // With a tasks receipt, the evidence must come from a complete lookup by known ids and
        // hold no leftover candidates.
        if (receipt.action != "tasks" || !tasks.knownIds || tasks.limited || tasks.candidates.isNotEmpty()) return false
        val ids = tasks.items.map(InboxTaskRecord::id)
        // The item ids must equal the receipt ids as a set and in count, and every item must come
        // from this meeting and actor.
        return ids.toSet() == receipt.taskIds.toSet() && ids.size == receipt.taskIds.size &&
            tasks.items.all { it.sourceMeetingId == source.meetingId && it.createdBy == source.actorId }
    }
    // Without a receipt, the evidence must come from the candidate search rather than a known-id
    // lookup and hold at most 200 unique candidates for this meeting and actor.
    if (tasks.knownIds || tasks.items.isNotEmpty() || tasks.candidates.size > 200) return false
    return tasks.candidates.map(NativeMeetingTaskCandidate::id).distinct().size == tasks.candidates.size &&
        tasks.candidates.all { it.sourceMeetingId == source.meetingId && it.createdBy == source.actorId }
}

/**
 * Keeps a failed command whenever recovering is true. Otherwise it is dropped on 401, 403 or 429,
 * and on 400 only when the code equals validation_error ignoring case. So 400 with
 * VALIDATION_ERROR drops it, while 400 with any other code, or 500, keeps it.
 */
internal fun retainNativeMeetingNotesCommand(
    status: Int,
    code: String?,
    recovering: Boolean,
): Boolean = recovering || (status !in setOf(401, 403, 429) &&
    (status != 400 || code?.equals("validation_error", true) != true))

/**
 * Reloads only when a reload is queued, nothing is busy, and the response check still holds.
 */
internal fun reloadNativeMeetingNotes(
    queued: Boolean,
    busy: Boolean,
    visible: Boolean,
    generation: Long,
    stamp: Long,
    access: Long,
    capturedAccess: Long,
): Boolean = queued && !busy && currentNativeMeetingNotesResponse(
    visible, generation, stamp, access, capturedAccess,
)

/**
 * The review must be non-null, equal to the current one, and stamped with both the current
 * generation and the current access generation while visible.
 */
internal fun currentNativeMeetingNotesReview(
    review: NativeMeetingNotesReview?,
    current: NativeMeetingNotesReview?,
    visible: Boolean,
    generation: Long,
    access: Long,
): Boolean = review != null && review == current && visible &&
    review.generation == generation && review.accessGeneration == access

/**
 * Equal revisions mean nothing has changed since the picker state was captured.
 */
internal fun currentNativeMeetingActionPicker(
    revision: Long,
    captured: Long,
    active: Boolean,
): Boolean = active && revision == captured

/**
 * The editor counts as current only while it is open and its revision has not moved since capture.
 */
internal fun currentNativeMeetingNotesEditor(
    revision: Long,
    captured: Long,
    open: Boolean,
): Boolean = open && revision == captured

/**
 * A response is current only while the screen is visible and neither the generation nor the access
 * counter has changed since it was stamped.
 */
internal fun currentNativeMeetingNotesResponse(
    visible: Boolean,
    generation: Long,
    stamp: Long,
    access: Long,
    capturedAccess: Long,
): Boolean = visible && generation == stamp && access == capturedAccess
