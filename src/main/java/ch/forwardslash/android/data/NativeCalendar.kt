/*
 * Turns server calendar responses into checked value types, builds edit, cancel and create bodies,
 * and checks their results. An event detail read by parseNativeCalendarDetail is the baseline for
 * nativeCalendarEditBody or nativeCalendarCancelBody. captureNativeCalendarCommand then freezes
 * the body and context into a NativeCalendarCommand. nativeCalendarRequest checks that command and
 * also builds its PageRequest, so capture and sending apply the same rules.
 * parseNativeCalendarReceipt rebuilds the payload from the command and requires the server's echo
 * to match it. The generation helpers at the end decide whether a late response still belongs to
 * the visible screen.
 */
package ch.forwardslash.android.data

import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.util.UUID
import org.json.JSONObject

/**
 * Holds the organizer of a detail; parsing runs the id through calendarId, and the name may be
 * null.
 */
data class NativeCalendarRef(val id: String, val name: String?)

data class NativeCalendarAttendee(
    val name: String?,
    val email: String?,
    val role: String?,
    val response: String?,
    val organizer: Boolean,
)

/**
 * from and to are the requested wire dates, at most 62 days apart. items is sorted by start
 * instant.
 */
data class NativeCalendarWindow(
    val from: String,
    val to: String,
    val items: List<CalendarEvent>,
    val timezone: String,
    val partial: Boolean,
)

/**
 * startsAt and endsAt only need to parse as instants here; nativeCalendarCreateBody rewrites them
 * into Instant.toString form.
 */
data class NativeCalendarDraft(
    val title: String,
    val startsAt: String,
    val endsAt: String,
    val timezone: String,
)

/**
 * key is drawn once when the command is built, and copy() keeps it, so one command keeps one key
 * across retries. payload holds the JSON body as text, so equality between commands compares that
 * text.
 */
data class NativeCalendarCommand(
    val action: String,
    val workspaceId: String,
    val actorId: String,
    val original: NativeCalendarDetail?,
    val from: String,
    val to: String,
    val payload: String,
    val key: String = UUID.randomUUID().toString(),
)

data class NativeCalendarReceipt(val id: String)

/**
 * Records a follow-up read made after a command; isNativeCalendarEvidence decides whether it fits
 * that command.
 */
data class NativeCalendarEvidence(
    val status: Int,
    val errorCode: String?,
    val command: NativeCalendarCommand,
    val actorId: String,
    val detail: NativeCalendarDetail? = null,
    val window: NativeCalendarWindow? = null,
    val id: String? = null,
)

/**
 * Caps the id at 200 characters and then runs it through teamItemSegment, discarding that result.
 * The value comes back unchanged, so callers can chain or use it as a pure check.
 */
private fun calendarId(value: String): String {
    require(value.length <= 200)
    teamItemSegment(value)
    return value
}

/**
 * Checks the id, then builds the single-event path from it.
 */
fun nativeCalendarPath(id: String) = "/api/calendar/events/${teamItemSegment(calendarId(id))}"

// The key must be present; an explicit JSON null maps to null, anything else must be a string.
private fun calendarText(json: JSONObject, key: String): String? {
    require(json.has(key))
    // A number or boolean under the key fails with the key name as the message.
    return if (json.isNull(key)) null else json.opt(key) as? String ?: error(key)
}

// Accepts only finite, whole, non-negative numbers that fit in an Int.
private fun calendarSequence(value: Any?): Int {
    val number = value as? Number ?: error("sequence")
    val source = number.toDouble()
    // Traced through: 3 and 3.0 pass. 3.5 fails because toLong gives 3. -1 fails, and so does
    // 2147483648. NaN and infinity fail the abs bound.
    require(kotlin.math.abs(source) <= Double.MAX_VALUE && source >= 0 && source <= Int.MAX_VALUE && source == number.toLong().toDouble())
    return number.toInt()
}

/**
 * Throws on text that is not an ISO instant; every time check in this file goes through here.
 */
private fun calendarInstant(value: String) = Instant.parse(value)

/**
 * Requires a literal trailing Z as well as a parseable instant, and returns the original text so
 * the wire form is sent as received.
 */
private fun calendarWireDate(value: String): String {
    require(value.endsWith("Z"))
    calendarInstant(value)
    return value
}

/**
 * Compares instants rather than text, so the same moment written with or without fractional
 * seconds counts as equal.
 */
private fun sameCalendarTime(a: String, b: String) = calendarInstant(a) == calendarInstant(b)

/**
 * Both ends must be Z wire dates, the end must be strictly after the start, and the span may be at
 * most 62 days. Exactly 62 days passes; one second more throws.
 */
fun validateNativeCalendarWindow(from: String, to: String) {
    val start = calendarInstant(calendarWireDate(from))
    val end = calendarInstant(calendarWireDate(to))
    require(end > start && Duration.between(start, end) <= Duration.ofDays(62))
}

/**
 * runCatching turns every failed require, cast or missing JSON key into a null result. Any
 * malformed field therefore rejects the whole detail.
 */
fun parseNativeCalendarDetail(response: ApiResponse, id: String): NativeCalendarDetail? = runCatching {
    calendarId(id)
    // ok must be boolean true; the string "true" does not match.
    require(response.isSuccess && response.body?.opt("ok") == true)
    val item = response.body!!.getJSONObject("data").getJSONObject("event")
    require(item.opt("id") == id)
    val starts = item["startsAt"] as String
    val ends = item["endsAt"] as String
    require(calendarInstant(ends) > calendarInstant(starts))
    val caps = item.getJSONObject("capabilities")
    val sync = item.getJSONObject("sync")
    // An explicit null organizer gives null. A missing key reaches getJSONObject and throws, so
    // the key must always be present.
    val organizer = when {
        item.has("organizer") && item.isNull("organizer") -> null
        else -> {
            val value = item.getJSONObject("organizer")
            NativeCalendarRef(calendarId(value.getString("id")), calendarText(value, "name"))
        }
    }
    val attendeeList = item.getJSONArray("attendees")
    val attendees = List(attendeeList.length()) { index ->
        val value = attendeeList.getJSONObject(index)
        // Each attendee needs all four text keys, and organizer must be a real boolean.
        NativeCalendarAttendee(calendarText(value, "name"), calendarText(value, "email"), calendarText(value, "role"), calendarText(value, "response"), value["organizer"] as Boolean)
    }
    NativeCalendarDetail(
        id,
        calendarId(item.getString("calendarId")),
        calendarText(item, "title"),
        calendarText(item, "description"),
        calendarText(item, "location"),
        calendarText(item, "joinUrl"),
        starts,
        ends,
        calendarText(item, "timezone"),
        item["allDay"] as Boolean,
        calendarText(item, "status"),
        calendarText(item, "privacy"),
        calendarSequence(item.opt("sequence")),
        calendarText(item, "recurrenceRule"),
        organizer,
        attendees,
        calendarText(item, "provider"),
        calendarText(sync, "status"),
        sync["conflict"] as Boolean,
        calendarText(item, "linkedMeetingId")?.also(::calendarId),
        caps["canUpdate"] as Boolean,
        caps["canCancel"] as Boolean,
        caps["canRespond"] as Boolean,
    )
}.getOrNull()

/**
 * Checks the requested range first, so a bad from or to gives null before the body is read. Any
 * bad item rejects the whole window.
 */
fun parseNativeCalendarWindow(response: ApiResponse, from: String, to: String): NativeCalendarWindow? = runCatching {
    validateNativeCalendarWindow(from, to)
    require(response.isSuccess && response.body?.opt("ok") == true)
    val data = response.body!!.getJSONObject("data")
    val array = data.getJSONArray("items")
    val parsed = List(array.length()) { index ->
        val item = array.getJSONObject(index)
        val id = calendarId(item.getString("id"))
        val type = item["type"] as String
        require(type in setOf("task", "call", "meeting", "campaign"))
        val at = item["at"] as String
        calendarInstant(at)
        // Native calendar events carry the "ce_" prefix and are always meetings.
        val native = id.startsWith("ce_")
        if (native) {
            require(type == "meeting")
            // The id after the ce_ prefix must also pass calendarId.
            calendarId(id.removePrefix("ce_"))
        }
        // Native items must carry a string endsAt. For other items it is optional, and a
        // non-string value counts as absent.
        val end = if (native) item["endsAt"] as String else item.opt("endsAt") as? String
        if (end != null) require(calendarInstant(end) > calendarInstant(at))
        val capabilities = if (native) {
            val value = item.getJSONArray("capabilities")
            // Keeps only the three known capability strings and drops unknown ones; a non-string
            // element throws.
            List(value.length()) { value[it] as String }.filter { it in setOf("event.update", "event.delete", "event.respond") }.toSet()
        } else {
            emptySet()
        }
        // Non-native items get sequence 0, readOnly true, no capabilities and no recurrence rule.
        CalendarEvent(
            id,
            item["title"] as String,
            type,
            at,
            end,
            item.opt("timezone") as? String,
            if (native) calendarSequence(item.opt("sequence")) else 0,
            if (native) item["readOnly"] as Boolean else true,
            capabilities,
            if (native) calendarText(item, "recurrenceRule") else null,
        )
    }
    // A repeated id anywhere in the list rejects the window.
    require(parsed.map { it.id }.distinct().size == parsed.size)
    // The sort is stable, so items with equal starts keep the server's order. The window's
    // timezone and partial flag are required.
    NativeCalendarWindow(from, to, parsed.sortedBy { calendarInstant(it.startsAt) }, data["timezone"] as String, data["partial"] as Boolean)
}.getOrNull()

/**
 * Instant.toString always ends in Z, so the times pass the wire-date check in
 * nativeCalendarRequest.
 */
fun nativeCalendarCreateBody(draft: NativeCalendarDraft) = calendarEventCreatePayload(
    draft.title,
    calendarInstant(draft.startsAt).toString(),
    calendarInstant(draft.endsAt).toString(),
    draft.timezone,
)

/**
 * Sends only the changed fields plus the sequence the baseline was read at. For example, moving
 * only the end gives a body with expectedSequence and endsAt.
 */
fun nativeCalendarEditBody(original: NativeCalendarDetail, title: String, startsAt: String, endsAt: String, recurrenceScope: String): JSONObject {
    require(original.canUpdate && original.sequence < Int.MAX_VALUE)
    val start = calendarInstant(startsAt)
    val end = calendarInstant(endsAt)
    require(end > start)
    val body = JSONObject().put("expectedSequence", original.sequence)
    // A null original title counts as empty, so leaving an untitled event's title blank is not a
    // change.
    if (title != (original.title ?: "")) {
        // Only native events may be renamed; for other providers, a title change throws with the
        // given message.
        require(original.provider == "native") { "Provider event edits here support moving times only." }
        title.trim().also {
            require(it.isNotEmpty() && it.length <= 300)
            body.put("title", it)
        }
    }
    // Times are compared as instants, and changed ones are written in Instant.toString form.
    if (start != calendarInstant(original.startsAt)) body.put("startsAt", start.toString())
    if (end != calendarInstant(original.endsAt)) body.put("endsAt", end.toString())
    // expectedSequence is always the one key present, so a length of 1 means nothing changed and
    // the call throws.
    require(body.length() > 1) { "Change at least one event field before saving." }
    // The scope is sent only when the baseline has a recurrence rule; otherwise the argument is
    // ignored.
    if (!original.recurrenceRule.isNullOrBlank()) {
        require(recurrenceScope in setOf("this_event", "future", "series"))
        body.put("recurrenceScope", recurrenceScope)
    }
    return body
}

/**
 * Carries only the baseline sequence and, for recurring events, the checked scope.
 */
fun nativeCalendarCancelBody(original: NativeCalendarDetail, recurrenceScope: String): JSONObject {
    require(original.canCancel && original.sequence < Int.MAX_VALUE)
    val body = JSONObject().put("expectedSequence", original.sequence)
    if (!original.recurrenceRule.isNullOrBlank()) {
        require(recurrenceScope in setOf("this_event", "future", "series"))
        body.put("recurrenceScope", recurrenceScope)
    }
    return body
}

fun captureNativeCalendarCommand(action: String, workspaceId: String, actorId: String, original: NativeCalendarDetail?, from: String, to: String, body: JSONObject): NativeCalendarCommand? {
    // The baseline is copied with a rebuilt attendee list, and the body is frozen as text. Later
    // changes to either object cannot alter the command.
    val command = NativeCalendarCommand(action, workspaceId, actorId, original?.copy(attendees = original.attendees.map { it.copy() }), from, to, body.toString())
    // Validates the captured command before it is handed out.
    nativeCalendarRequest(command)
    return command
}

/**
 * Checks every part of the command before choosing the method and path. The same checks run at
 * capture, at send and when reading the receipt.
 */
fun nativeCalendarRequest(command: NativeCalendarCommand): PageRequest {
    calendarId(command.workspaceId)
    calendarId(command.actorId)
    // The key must parse as a UUID.
    UUID.fromString(command.key)
    validateNativeCalendarWindow(command.from, command.to)
    val payload = JSONObject(command.payload)
    val original = command.original
    when (command.action) {
        "create" -> {
            require(original == null)
            // The create key set must match exactly; an extra or missing key fails.
            require(payload.keys().asSequence().toSet() == setOf("title", "startsAt", "endsAt", "timezone", "allDay"))
            (payload.get("title") as? String).also {
                require(it != null && it == it.trim() && it.length in 1..300)
            }
            payload.getString("startsAt").also(::calendarWireDate)
            payload.getString("endsAt").also(::calendarWireDate)
            require(calendarInstant(payload.getString("endsAt")) > calendarInstant(payload.getString("startsAt")))
            (payload.get("timezone") as? String).also {
                require(it != null && it.length in 1..100)
            }
            ZoneId.of(payload.getString("timezone"))
            // allDay must be the boolean false.
            require(payload.get("allDay") == false)
        }
        "edit", "cancel" -> {
            requireNotNull(original)
            calendarId(original.id)
            calendarId(original.calendarId)
            require(if (command.action == "edit") original.canUpdate else original.canCancel)
            // expectedSequence must be a valid sequence equal to the baseline's.
            require(original.sequence < Int.MAX_VALUE && calendarSequence(payload.opt("expectedSequence")) == original.sequence)
            val allowed = if (command.action == "edit") {
                setOf("title", "startsAt", "endsAt", "expectedSequence", "recurrenceScope")
            } else {
                setOf("expectedSequence", "recurrenceScope")
            }
            val fields = payload.keys().asSequence().toSet()
            require(fields.all(allowed::contains))
            if (payload.has("title")) (payload.get("title") as? String).also {
                require(original.provider == "native" && it != null && it.length in 1..300 && it == it.trim())
            }
            listOf("startsAt", "endsAt").forEach { key ->
                if (payload.has(key)) calendarWireDate(payload.getString(key))
            }
            if (command.action == "edit") {
                require(fields.any { it in setOf("title", "startsAt", "endsAt") })
                // Fields left out of the payload fall back to the baseline. An edit that sends
                // only an endsAt earlier than the original start is rejected.
                require(calendarInstant(payload.optString("endsAt", original.endsAt)) > calendarInstant(payload.optString("startsAt", original.startsAt)))
            }
            // recurrenceScope is required for recurring events and forbidden for the rest.
            if (!original.recurrenceRule.isNullOrBlank()) require(payload.opt("recurrenceScope") in setOf("this_event", "future", "series"))
            else require(!payload.has("recurrenceScope"))
        }
        "respond" -> {
            requireNotNull(original)
            calendarId(original.id)
            // A response payload has exactly one key, holding one of three values.
            require(original.canRespond && payload.keys().asSequence().toSet() == setOf("response") && payload.opt("response") in setOf("accepted", "declined", "tentative"))
        }
        else -> error("Unsupported calendar action")
    }
    // create and respond use POST.
    val method = when (command.action) { "edit" -> "PATCH"; "cancel" -> "DELETE"; else -> "POST" }
    // create goes to the collection path, edit and cancel to the event path, and respond to the
    // event path plus /respond.
    val path = original?.let { nativeCalendarPath(it.id) + if (command.action == "respond") "/respond" else "" } ?: "/api/calendar/events"
    return PageRequest(method, path, payload)
}

/**
 * Only create commands expose their key for replay; other actions return null.
 */
fun nativeCalendarReplayKey(command: NativeCalendarCommand): String? {
    val key = command.key
    return if (command.action == "create") key else null
}

/**
 * Whole-value equality, so a change to any field, including the attendee list or its order, breaks
 * the baseline.
 */
fun sameNativeCalendarBaseline(original: NativeCalendarDetail, actual: NativeCalendarDetail) = original == actual

fun parseNativeCalendarReceipt(response: ApiResponse, command: NativeCalendarCommand): NativeCalendarReceipt? = runCatching {
    // Rebuilding the request rechecks the command; a bad command yields null instead of a receipt.
    val payload = nativeCalendarRequest(command).payload!!
    require(response.isSuccess && response.body?.opt("ok") == true)
    val data = response.body!!.getJSONObject("data")
    val original = command.original
    if (command.action == "respond") {
        requireNotNull(original)
        require(data.opt("eventId") == original.id && data.opt("response") == payload.opt("response") && data.has("notification"))
        // The notification key must exist and be either null or an object.
        if (!data.isNull("notification")) require(data.opt("notification") is JSONObject)
        // Inside the inline runCatching, this return leaves the function with the receipt.
        return NativeCalendarReceipt(original.id)
    }
    val item = data.getJSONObject("event")
    val id = calendarId(item.getString("id"))
    // The echoed tenantId must equal the command's workspace.
    require(item.opt("tenantId") == command.workspaceId)
    calendarId(item.getString("calendarId"))
    val sequence = calendarSequence(item.opt("sequence"))
    val authority = item["authority"] as String
    require(authority in setOf("native", "provider", "invitation"))
    val startsAt = item["startsAt"] as String
    val endsAt = item["endsAt"] as String
    require(calendarInstant(endsAt) > calendarInstant(startsAt))
    val allDay = item["allDay"] as Boolean
    if (command.action == "create") {
        // A new event must be native, at sequence 0, owned by the actor, private and confirmed,
        // and must echo the title, times, timezone and allDay false.
        require(authority == "native" && sequence == 0 && item.opt("organizerUserId") == command.actorId && item.opt("privacy") == "private" && item.opt("status") == "confirmed")
        require(item.opt("title") == payload.opt("title") && sameCalendarTime(startsAt, payload.getString("startsAt")) && sameCalendarTime(endsAt, payload.getString("endsAt")) && item.opt("timezone") == payload.opt("timezone") && item.opt("allDay") == false)
        // These keys must be present and set to null.
        listOf("description", "location", "recurrenceRule", "tombstonedAt").forEach { require(item.has(it) && item.isNull(it)) }
        // Only the array type of deliveries is checked; its contents are not read.
        data.getJSONArray("deliveries")
    } else {
        requireNotNull(original)
        require(id == original.id && item.opt("calendarId") == original.calendarId)
        if (authority == "native") {
            data.getJSONArray("deliveries")
            if (command.action == "cancel") {
                // A duplicate cancel may report the unchanged sequence.
                val expected = original.sequence.toLong() + if (data["duplicate"] as Boolean) 0 else 1
                require(sequence.toLong() >= expected)
            } else {
                require(sequence.toLong() >= original.sequence + 1L)
            }
        } else {
            // Non-native events must report reconciled true and exactly one sequence step.
            require(data.opt("reconciled") == true && sequence.toLong() == original.sequence + 1L)
        }
        if (command.action == "cancel") require(item.opt("status") == "cancelled")
        else {
            // Edits must leave the event confirmed or tentative and not tombstoned.
            require(item.opt("status") in setOf("confirmed", "tentative") && item.has("tombstonedAt") && item.isNull("tombstonedAt"))
            // Only fields the payload changed are compared with the echo.
            if (payload.has("title")) require(item.opt("title") == payload.opt("title"))
            listOf("startsAt", "endsAt").forEach { key ->
                if (payload.has(key)) require(sameCalendarTime(item.getString(key), payload.getString(key)))
            }
        }
    }
    NativeCalendarReceipt(id)
}.getOrNull()

/**
 * The target is the given id, or else the baseline's id. With a target, the evidence must be a
 * detail read: 200 with a matching detail, or 404 with none, and no window. Without a target, as
 * for a create with no id, it must be a 200 window read over the command's own range.
 */
fun isNativeCalendarEvidence(command: NativeCalendarCommand, evidence: NativeCalendarEvidence, id: String? = null) =
    evidence.command == command && evidence.actorId == command.actorId && evidence.id == id && ((id ?: command.original?.id)?.let { target ->
        evidence.window == null && ((evidence.status == 200 && evidence.detail?.id == target) || (evidence.status == 404 && evidence.detail == null))
    } ?: (evidence.status == 200 && evidence.detail == null && evidence.window?.from == command.from && evidence.window?.to == command.to))

/**
 * Recovery always keeps the command. Otherwise 401, 403 and 429 drop it, as does 400 with
 * validation_error in any case. For example, 500 keeps it, and 400 with a null error code keeps it
 * too.
 */
fun retainNativeCalendarCommand(status: Int, errorCode: String?, recovering: Boolean) =
    recovering || (status !in setOf(401, 403, 429) && (status != 400 || !errorCode.equals("validation_error", true)))

/**
 * The review must be for this very command and still match the screen's current stamps.
 */
fun currentNativeCalendarReview(review: NativeCalendarReview, command: NativeCalendarCommand, visible: Boolean, generation: Long, access: Long) =
    review.command == command && currentNativeCalendarResponse(visible, generation, review.generation, access, review.accessGeneration)

/**
 * The editor counts as current only while it is open and its revision matches the captured one.
 */
fun currentNativeCalendarEditor(revision: Long, captured: Long, open: Boolean) = open && revision == captured

/**
 * The screen must be visible, and both the generation and the access stamp must still match.
 */
fun currentNativeCalendarResponse(visible: Boolean, generation: Long, stamp: Long, access: Long, expectedAccess: Long) =
    visible && generation == stamp && access == expectedAccess
