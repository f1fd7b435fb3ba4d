/*
 * Turns meeting edit and outcome drafts into validated PATCH or DELETE requests, then checks the
 * server's reply and any follow-up task against what was sent. The draft builders emit only
 * changed fields. captureNativeMeeting snapshots the source and runs nativeMeetingRequest, which
 * re-checks every payload rule. Every later parser calls nativeMeetingRequest again to recover the
 * body, so the captured command stays the single reference. Parsers wrap their work in runCatching
 * and return null or false on any mismatch or malformed JSON.
 */
package ch.forwardslash.android.data

import java.net.URLEncoder
import java.time.Instant
import org.json.JSONObject
import kotlin.text.Charsets

/**
 * Requires the key to exist, so an absent key throws while an explicit JSON null yields null; a
 * non-string value fails the cast.
 */
private fun meetingText(json: JSONObject, key: String): String? {
    require(json.has(key))
    return if (json.isNull(key)) null else json.get(key) as String
}

/**
 * The result of teamItemSegment is discarded, so the call acts only through any exception it
 * throws; the value is returned unchanged.
 */
private fun meetingIdentity(value: String): String {
    require(value.length <= 200)
    teamItemSegment(value)
    return value
}

/**
 * Normalizes a timestamp to Instant's UTC text ending in Z, dropping for example a zero .000
 * fraction; callers compare a string with this form to prove it is already canonical.
 */
private fun meetingUTC(value: String) = Instant.parse(value).toString()

fun nativeMeetingUpdateBody(draft: NativeMeetingEditDraft): JSONObject {
    val source = requireNotNull(draft.source.meeting)
    val body = JSONObject().put("action", "update")
    // Fields are compared untrimmed against the source, with null treated as empty, and only
    // differing ones are sent, stored trimmed.
    if (draft.title != (source.title ?: "")) {
        val value = draft.title.trim()
        require(value.isNotEmpty() && value.length <= 200)
        body.put("title", value)
    }
    if (draft.location != (source.location ?: "")) {
        val value = draft.location.trim()
        require(value.length <= 2000)
        body.put("location", value)
    }
    // A time is sent only when its text differs and it names a different instant, so another
    // spelling of the same moment is skipped; an empty draft over a set source throws in
    // Instant.parse.
    listOf(
        Triple("starts_at", draft.startsAt, source.startsAt),
        Triple("ends_at", draft.endsAt, source.endsAt)
    ).forEach { (field, draftValue, sourceValue) ->
        if (draftValue != (sourceValue ?: "") &&
            (sourceValue == null || Instant.parse(draftValue) != Instant.parse(sourceValue))
        ) body.put(field, meetingUTC(draftValue))
    }
    // The order check merges changed times with the source's, so moving only the start past the
    // unchanged end fails; if only one time changed, a missing source value for the other fails
    // through requireNotNull.
    if (body.has("starts_at") || body.has("ends_at")) require(
        Instant.parse(if (body.has("starts_at")) body.getString("starts_at") else requireNotNull(source.startsAt))
            < Instant.parse(if (body.has("ends_at")) body.getString("ends_at") else requireNotNull(source.endsAt))
    ) { "Choose an end after the start." }
    // The body always holds action, so a length of 1 means nothing changed.
    require(body.length() > 1) { "Change a meeting field before saving." }
    return body
}

fun nativeMeetingOutcomeBody(draft: NativeMeetingOutcomeDraft): JSONObject {
    val source = requireNotNull(draft.source.meeting)
    require(draft.outcome in setOf("held", "no_show", "rescheduled"))
    // An empty status is allowed here and means no status key is sent.
    require(draft.status in setOf("", "scheduled", "completed", "cancelled", "no_show"))
    val body = JSONObject().put("action", "outcome").put("outcome", draft.outcome)
    // Notes are diffed against legacyNotes, with null as empty, and sent trimmed.
    if (draft.notes != (source.legacyNotes ?: "")) {
        val value = draft.notes.trim()
        require(value.length <= 4000)
        body.put("notes", value)
    }
    if (draft.status.isNotEmpty()) body.put("status", draft.status)
    // A follow-up task is sent only for non-blank text; its due time is optional but cannot be
    // given without text.
    if (draft.followUp.isNotBlank()) {
        val text = draft.followUp.trim()
        require(text.length <= 1000)
        val task = JSONObject().put("text", text)
        if (draft.dueAt.isNotBlank()) task.put("due_at", meetingUTC(draft.dueAt))
        body.put("follow_up_task", task)
    } else require(draft.dueAt.isBlank()) { "Enter the follow-up task before choosing its due time." }
    return body
}

/**
 * Copies the decisions list and each action, so later changes to those lists in the caller's
 * snapshot do not reach the command. It then validates through nativeMeetingRequest, which throws
 * on a bad command, and drops the resulting PageRequest.
 */
fun captureNativeMeeting(
    action: String,
    source: NativeMeetingNotesSnapshot,
    body: JSONObject? = null
) = NativeMeetingCommand(
    action,
    source.copy(notes = source.notes?.copy(decisions = source.notes.decisions.toList(), actions = source.notes.actions.map { it.copy() })),
    body?.toString()
).also { nativeMeetingRequest(it) }

/**
 * Validates a command from scratch and maps it to a request: cancel becomes DELETE with no body,
 * while update and outcome become PATCH with the payload re-parsed from its string. Reply parsers
 * call it again to obtain the sent body.
 */
fun nativeMeetingRequest(command: NativeMeetingCommand): PageRequest {
    meetingIdentity(command.source.workspaceId)
    meetingIdentity(command.source.actorId)
    validateIdempotencyKey(command.key)
    val meeting = requireNotNull(command.source.meeting)
    val notes = requireNotNull(command.source.notes)
    require(meeting.id == command.source.meetingId && meeting.workspaceId == command.source.workspaceId &&
        notes.meetingId == command.source.meetingId && notes.workspaceId == command.source.workspaceId)
    val body = command.payload?.let(::JSONObject)
    when (command.action) {
        "cancel" -> require(body == null)
        "update", "outcome" -> {
            // The body's action must echo the command's, and any key outside the allowed set
            // fails.
            require(body?.opt("action") == command.action)
            val keys = if (command.action == "update") {
                setOf("action", "title", "location", "starts_at", "ends_at")
            } else setOf("action", "outcome", "notes", "status", "follow_up_task")
            require(body?.keys()?.asSequence()?.all(keys::contains) == true)
            if (command.action == "update") {
                requireNotNull(body)
                require(body.length() > 1)
                // Accepts only canonical UTC text: a value must end in Z and equal its own
                // meetingUTC form, which the builders always produce.
                fun utc(field: String) = (body.get(field) as String).also { value ->
                    require(value.endsWith("Z") && meetingUTC(value) == value)
                }
                // Text fields must already be trimmed, matching what the builders store.
                if (body.has("title")) (body.get("title") as String).let { value ->
                    require(value.isNotBlank() && value == value.trim() && value.length <= 200)
                }
                if (body.has("location")) (body.get("location") as String).let { value ->
                    require(value == value.trim() && value.length <= 2000)
                }
                listOf("starts_at", "ends_at").forEach { field -> if (body.has(field)) utc(field) }
                // Same start-before-end rule as the builder, with the snapshot meeting supplying
                // the unchanged side.
                if (body.has("starts_at") || body.has("ends_at")) require(
                    Instant.parse(if (body.has("starts_at")) body.getString("starts_at") else requireNotNull(meeting.startsAt)) <
                        Instant.parse(if (body.has("ends_at")) body.getString("ends_at") else requireNotNull(meeting.endsAt))
                )
            } else {
                requireNotNull(body)
                // An empty status is rejected here, since the builder omits the key rather than
                // sending it.
                require(body.opt("outcome") in setOf("held", "no_show", "rescheduled"))
                if (body.has("notes")) (body.get("notes") as String).let { value ->
                    require(value == value.trim() && value.length <= 4000)
                }
                if (body.has("status")) require(body.opt("status") in setOf("scheduled", "completed", "cancelled", "no_show"))
                if (body.has("follow_up_task")) {
                    val task = body.getJSONObject("follow_up_task")
                    require(task.keys().asSequence().all { it in setOf("text", "due_at") })
                    (task.get("text") as String).let { text ->
                        require(text.isNotBlank() && text == text.trim() && text.length <= 1000)
                    }
                    if (task.has("due_at")) (task.get("due_at") as String).let { due ->
                        require(due.endsWith("Z") && meetingUTC(due) == due)
                    }
                }
            }
        }
        else -> error("Unsupported actual meeting action.")
    }
    return PageRequest(
        method = if (command.action == "cancel") "DELETE" else "PATCH",
        path = nativeMeetingPath(command.source.meetingId),
        payload = body
    )
}

/**
 * Meetings are compared by equality and notes through sameNativeMeetingNotes; the result is false
 * whenever either side has no notes.
 */
fun sameNativeMeetingSource(
    command: NativeMeetingCommand,
    actual: NativeMeetingNotesSnapshot
) = command.source.workspaceId == actual.workspaceId &&
    command.source.actorId == actual.actorId &&
    command.source.meetingId == actual.meetingId &&
    command.source.meeting == actual.meeting &&
    command.source.notes != null &&
    actual.notes != null &&
    sameNativeMeetingNotes(command.source.notes, actual.notes)

/**
 * Any thrown error, including a failed cast or missing JSON key, makes the result null, so a
 * rejected reply and a malformed one look the same to callers.
 */
fun parseNativeMeetingReceipt(response: ApiResponse, command: NativeMeetingCommand) = runCatching {
    val body = nativeMeetingRequest(command).payload
    val payload = response.body
    // ok must be the boolean true; a string or number fails.
    require(payload != null && response.isSuccess && payload.opt("ok") == true)
    val data = payload.getJSONObject("data")
    val meeting = requireNotNull(parseNativeNotesMeeting(
        response,
        command.source.workspaceId,
        command.source.meetingId
    ))
    val source = requireNotNull(command.source.meeting)
    // The action must leave the meeting's company, contact and user unchanged.
    require(
        meeting.companyId == source.companyId &&
            meeting.contactId == source.contactId &&
            meeting.userId == source.userId
    )
    val sync = data.get("calendar_sync") as String
    require(sync in setOf("synced", "failed", "skipped"))
    val remote = data.getJSONObject("meeting")
    when (command.action) {
        "cancel" -> require(meeting.status == "cancelled")
        "update" -> {
            requireNotNull(body)
            // Text fields must echo exactly, but times are compared as instants, so a reply
            // spelling the same moment another way still matches.
            listOf("title", "location").forEach { field ->
                require(!body.has(field) || remote.opt(field) == body.opt(field))
            }
            listOf("starts_at", "ends_at").forEach { field ->
                require(
                    !body.has(field) ||
                        Instant.parse(remote.get(field) as String) ==
                        Instant.parse(body.get(field) as String)
                )
            }
            // Moving a time must leave the meeting scheduled with outcome rescheduled; any other
            // update must keep status and outcome as they were.
            if (body.has("starts_at") || body.has("ends_at")) {
                require(
                    meeting.status == "scheduled" &&
                        meeting.outcome == "rescheduled"
                )
            } else require(
                meeting.status == source.status &&
                    meeting.outcome == source.outcome
            )
        }
        "outcome" -> {
            requireNotNull(body)
            val outcome = body.getString("outcome")
            // Without an explicit status, the expected one follows the outcome: held gives
            // completed, no_show gives no_show and rescheduled gives scheduled.
            val expectedStatus = if (body.has("status")) body.getString("status")
            else when (outcome) {
                "held" -> "completed"
                "no_show" -> "no_show"
                else -> "scheduled"
            }
            require(meeting.outcome == outcome)
            // Notes must equal the sent text or, when none was sent, the source's legacyNotes.
            require(
                meeting.status == expectedStatus &&
                    meeting.legacyNotes == (
                        if (body.has("notes")) body.getString("notes") else source.legacyNotes
                    )
            )
        }
    }
    // For update and outcome, the follow_up_task_id key must be present even when null.
    val task = if (command.action == "cancel") null else meetingText(data, "follow_up_task_id")?.also(::meetingIdentity)
    // An id must come back exactly when a follow-up task was sent, so an update reply carrying a
    // task id fails.
    require((task != null) == (body?.has("follow_up_task") == true))
    NativeMeetingReceipt(command.action, sync, task)
}.getOrNull()

fun parseNativeMeetingFollowUp(
    response: ApiResponse,
    id: String,
    command: NativeMeetingCommand
) = runCatching {
    val payload = response.body
    require(response.isSuccess && payload != null && payload.opt("ok") == true)
    val task = payload.getJSONObject("data").getJSONObject("task").let(::parseInboxTaskRecord)
    require(nativeMeetingFollowUpMatches(task, id, command))
    task
}.getOrNull()

fun nativeMeetingFollowUpMatches(
    task: InboxTaskRecord,
    id: String,
    command: NativeMeetingCommand
) = runCatching {
    val body = requireNotNull(nativeMeetingRequest(command).payload).getJSONObject("follow_up_task")
    val meeting = requireNotNull(command.source.meeting)
    require(
        task.id == id &&
            task.createdBy == command.source.actorId &&
            task.assignee?.id == command.source.actorId &&
            task.kind == "todo" &&
            task.sourceMeetingId == null &&
            task.company?.id == meeting.companyId &&
            task.contact?.id == meeting.contactId &&
            task.text == body.getString("text") &&
            if (body.has("due_at")) {
                task.dueAt?.let(Instant::parse) == Instant.parse(body.getString("due_at"))
            } else task.dueAt == null
    )
    true
}.getOrDefault(false)

/**
 * Throws unless the command is valid and carries a follow-up task; company and contact filters are
 * added only when the meeting has them, form-encoded as UTF-8.
 */
fun nativeMeetingFollowUpCandidatesPath(command: NativeMeetingCommand): String {
    requireNotNull(nativeMeetingRequest(command).payload).getJSONObject("follow_up_task")
    val meeting = requireNotNull(command.source.meeting)
    return "/api/tasks?" + buildList {
        add("limit=200")
        add("assignee=${URLEncoder.encode(command.source.actorId, Charsets.UTF_8.name())}")
        meeting.companyId?.let { add("companyId=${URLEncoder.encode(it, Charsets.UTF_8.name())}") }
        meeting.contactId?.let { add("contact_id=${URLEncoder.encode(it, Charsets.UTF_8.name())}") }
    }.joinToString("&")
}

fun parseNativeMeetingFollowUpCandidates(
    response: ApiResponse,
    command: NativeMeetingCommand
) = runCatching {
    // Called only for its check, which throws when the command has no follow-up task.
    nativeMeetingFollowUpCandidatesPath(command)
    val payload = response.body
    require(response.isSuccess && payload != null && payload.opt("ok") == true)
    val data = payload.getJSONObject("data")
    val list = data.getJSONArray("items")
    // The cap of 200 matches the limit sent in the query.
    require(list.length() <= 200)
    val meeting = requireNotNull(command.source.meeting)
    val seen = mutableSetOf<String>()
    val candidates = (0 until list.length()).map { index ->
        val item = list.getJSONObject(index)
        val id = meetingIdentity(item.get("id") as String)
        // A duplicate id makes seen.add return false and rejects the whole list; company and
        // contact are checked only when the meeting has them.
        require(
            seen.add(id) &&
                item.opt("tenantId") == command.source.workspaceId &&
                item.opt("assigneeId") == command.source.actorId &&
                (meeting.companyId == null || item.opt("companyId") == meeting.companyId) &&
                (meeting.contactId == null || item.opt("contactId") == meeting.contactId)
        )
        // completedAt is parsed only to reject bad timestamps and is kept as text.
        NativeMeetingTaskCandidate(
            id = id,
            text = meetingText(item, "text"),
            sourceMeetingId = meetingText(item, "sourceMeetingId"),
            createdBy = meetingText(item, "createdBy"),
            completedAt = meetingText(item, "completedAt")?.also { Instant.parse(it) }
        )
    }
    // Tasks created by someone else or already tied to a meeting are dropped rather than failing
    // the parse.
    val eligible = candidates.filter {
        it.createdBy == command.source.actorId && it.sourceMeetingId == null
    }
    val nextCursor = meetingText(data, "nextCursor")
    // nextCursor must be present; a non-null cursor must be non-blank and becomes the has-more
    // flag in the returned pair.
    require(nextCursor == null || nextCursor.isNotBlank())
    eligible to (nextCursor != null)
}.getOrNull()

/**
 * Accepts stored evidence only for this exact command and ids, with a snapshot whose meeting and
 * notes are both present or both absent. Each one that is present must match the meeting and
 * workspace; an absent one passes through != false.
 */
fun isNativeMeetingEvidence(
    command: NativeMeetingCommand,
    actual: NativeMeetingEvidence?,
    receipt: NativeMeetingReceipt? = null
) = actual != null &&
    actual.command == command &&
    actual.snapshot.workspaceId == command.source.workspaceId &&
    actual.snapshot.actorId == command.source.actorId &&
    actual.snapshot.meetingId == command.source.meetingId &&
    (actual.snapshot.meeting != null) == (actual.snapshot.notes != null) &&
    actual.snapshot.meeting?.let {
        it.id == command.source.meetingId && it.workspaceId == command.source.workspaceId
    } != false &&
    actual.snapshot.notes?.let {
        it.meetingId == command.source.meetingId && it.workspaceId == command.source.workspaceId
    } != false &&
    if (receipt?.taskId != null) {
        actual.task != null &&
            actual.candidates == null &&
            nativeMeetingFollowUpMatches(actual.task, receipt.taskId, command)
    } else if (
        command.payload?.let { JSONObject(it).has("follow_up_task") } == true &&
        receipt == null
    ) {
        val candidates = actual.candidates
        candidates != null &&
            candidates.size <= 200 &&
            candidates.map { it.id }.distinct().size == candidates.size &&
            candidates.all { it.createdBy == command.source.actorId && it.sourceMeetingId == null } &&
            actual.task == null
    } else actual.task == null && actual.candidates == null

/**
 * The review is current only when the token equals the actual one, is visible, and its generation
 * and access generation equal the given counters; a null token is never current.
 */
fun currentNativeMeetingReview(
    token: NativeMeetingReview?,
    actual: NativeMeetingReview?,
    visible: Boolean,
    generation: Long,
    access: Long
) = token != null &&
    token == actual &&
    visible &&
    token.generation == generation &&
    token.accessGeneration == access
