/*
 * Holds one calendar event from the API; apiId strips the "ce_" prefix from id and returns ids
 * lacking it unchanged.
 */
package ch.forwardslash.android.data

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import org.json.JSONObject

data class CalendarEvent(
    val id: String,
    val title: String,
    val type: String,
    val startsAt: String,
    val endsAt: String?,
    val timezone: String?,
    val sequence: Int,
    val readOnly: Boolean,
    val capabilities: Set<String>,
    val recurrenceRule: String?,
    val status: String? = null
) {
    val apiId: String
        get() = id.removePrefix("ce_")
}

/*
 * Builds and reads the JSON for calendar meetings: default times for a new meeting, a parser that
 * turns a response into a sorted list of CalendarEvent values, a localized date formatter, and
 * payload builders for create, update, delete and respond. The update, delete and respond builders
 * check the event's readOnly flag and the capability strings that the parser kept. Bad input to a
 * builder throws from require or Instant.parse instead of returning null.
 */
/**
 * Starts one hour from now, drops seconds and nanoseconds, rounds the minute up to the next
 * quarter hour, and lasts 30 minutes; for example, 10:07:30 becomes 11:15 to 11:45.
 */
internal fun defaultCalendarMeetingTimes(now: Instant, zoneId: ZoneId): Pair<Instant, Instant> {
    val rounded = now.plusSeconds(3_600).atZone(zoneId).withSecond(0).withNano(0)
    // Minute 53 rounds to 60, and minute 0 stays 0.
    val roundedMinute = rounded.minute.let { minute -> ((minute + 14) / 15) * 15 }
    // Adding the rounded minutes to the top of the hour lets 60 roll over into the next hour,
    // where withMinute(60) would throw.
    val start = rounded.withMinute(0)
        .plusMinutes(roundedMinute.toLong())
        .toInstant()
    return start to start.plusSeconds(30 * 60)
}

/**
 * Takes the items array from "data" if present, otherwise from the root. Returns null for a null
 * root, for a missing array, or when any item is not an object or lacks a non-blank id, title,
 * type or start, so a single bad item discards the whole list.
 */
internal fun parseCalendarEvents(root: JSONObject?): List<CalendarEvent>? {
    val data = root?.let { it.optJSONObject("data") ?: it } ?: return null
    val array = data.optJSONArray("items") ?: return null
    val capabilities = setOf("event.update", "event.delete", "event.respond")
    return buildList {
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: return null
            val id = item.optString("id").takeIf(String::isNotBlank) ?: return null
            val title = item.optString("title").takeIf(String::isNotBlank) ?: return null
            val type = item.optString("type").takeIf(String::isNotBlank) ?: return null
            // Reads "at" first, then falls back to "startsAt" and then "starts_at" when the
            // earlier key is absent.
            val startsAt = item.optString("at", item.optString("startsAt", item.optString("starts_at")))
                .takeIf(String::isNotBlank) ?: return null
            val capabilityItems = item.optJSONArray("capabilities")
            val eventCapabilities = buildSet {
                if (capabilityItems != null) {
                    for (capabilityIndex in 0 until capabilityItems.length()) {
                        val capability = capabilityItems.optString(capabilityIndex)
                        // Unknown capability strings are dropped, so the payload builders only
                        // ever see these three.
                        if (capability in capabilities) add(capability)
                    }
                }
            }
            add(
                CalendarEvent(
                    id = id,
                    title = title,
                    type = type,
                    startsAt = startsAt,
                    endsAt = item.optString("endsAt", item.optString("ends_at")).takeIf(String::isNotBlank),
                    timezone = item.optString("timezone").takeIf(String::isNotBlank),
                    sequence = item.optInt("sequence", 0).coerceAtLeast(0),
                    readOnly = item.optBoolean("readOnly", false),
                    capabilities = eventCapabilities,
                    recurrenceRule = item.optString("recurrenceRule", item.optString("recurrence_rule"))
                        .takeIf(String::isNotBlank),
                    status = item.optString("status").takeIf(String::isNotBlank)
                )
            )
        }
    }.sortedBy { runCatching { Instant.parse(it.startsAt) }.getOrDefault(Instant.MAX) }
}

/**
 * Returns null instead of throwing when the string is not an ISO-8601 instant.
 */
internal fun formatCalendarEventDate(
    instant: String,
    zoneId: ZoneId = ZoneId.systemDefault(),
    locale: Locale = Locale.getDefault()
): String? = runCatching {
    DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
        .withLocale(locale)
        .format(Instant.parse(instant).atZone(zoneId))
}.getOrNull()

internal fun calendarEventCreatePayload(
    title: String,
    startsAt: String,
    endsAt: String,
    timezone: String
): JSONObject {
    val cleanTitle = title.trim()
    require(cleanTitle.length in 1..300) { "Meeting title must contain 1 to 300 characters." }
    // A start or end string that does not parse throws from Instant.parse before the comparison
    // runs.
    require(Instant.parse(startsAt) < Instant.parse(endsAt)) { "Meeting end must be after its start." }
    // The zone ID must be at most 100 characters long and must resolve through ZoneId.of.
    require(timezone.length <= 100 && runCatching { ZoneId.of(timezone) }.isSuccess) { "Choose a valid time zone." }
    return JSONObject()
        .put("title", cleanTitle)
        .put("startsAt", startsAt)
        .put("endsAt", endsAt)
        .put("timezone", timezone)
        .put("allDay", false)
}

/**
 * Sends only the fields that differ from the event. Times are compared as instants, so another
 * spelling of the same moment counts as unchanged, and endsAt is always sent when the event had
 * none.
 */
internal fun calendarEventUpdatePayload(
    event: CalendarEvent,
    title: String,
    startsAt: String,
    endsAt: String
): JSONObject {
    require(!event.readOnly && "event.update" in event.capabilities) { "This event cannot be edited." }
    val cleanTitle = title.trim()
    require(cleanTitle.length in 1..300) { "Meeting title must contain 1 to 300 characters." }
    val start = Instant.parse(startsAt)
    val end = Instant.parse(endsAt)
    require(start < end) { "Meeting end must be after its start." }
    val patch = JSONObject()
    if (cleanTitle != event.title) patch.put("title", cleanTitle)
    if (start != Instant.parse(event.startsAt)) patch.put("startsAt", startsAt)
    if (event.endsAt == null || end != Instant.parse(event.endsAt)) patch.put("endsAt", endsAt)
    // This check runs before expectedSequence is added, because that key would otherwise keep the
    // patch from ever being empty.
    require(patch.length() > 0) { "Change at least one event field before saving." }
    patch.put("expectedSequence", event.sequence)
    // Recurring events add recurrenceScope set to this_event, and other events omit the key.
    if (!event.recurrenceRule.isNullOrBlank()) patch.put("recurrenceScope", "this_event")
    return patch
}

/**
 * Uses the same readOnly and capability check as updates, and the body holds only the sequence
 * and, for recurring events, the scope.
 */
internal fun calendarEventDeletePayload(event: CalendarEvent): JSONObject {
    require(!event.readOnly && "event.delete" in event.capabilities) { "This event cannot be deleted." }
    return JSONObject().put("expectedSequence", event.sequence).apply {
        if (!event.recurrenceRule.isNullOrBlank()) put("recurrenceScope", "this_event")
    }
}

/**
 * Needs only the respond capability, not readOnly being false, and the response must be one of
 * these three values.
 */
internal fun calendarEventResponsePayload(event: CalendarEvent, response: String): JSONObject {
    require("event.respond" in event.capabilities && response in setOf("accepted", "tentative", "declined")) {
        "This event cannot accept that response."
    }
    return JSONObject().put("response", response)
}
