/*
 * Repeats cut from NativeCalendar.kt: the build uses the standalone declarations these repeat.
 */
package ch.forwardslash.android.data

import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.util.UUID
import org.json.JSONObject

/**
 * Holds the server's view of one event. startsAt and endsAt keep the server's text, and parsing
 * requires the end to be strictly after the start. sameNativeCalendarBaseline compares whole
 * values, so every field, including attendee order, counts as a difference.
 */
data class NativeCalendarDetail(
    val id: String,
    val calendarId: String,
    val title: String?,
    val description: String?,
    val location: String?,
    val joinUrl: String?,
    val startsAt: String,
    val endsAt: String,
    val timezone: String?,
    val allDay: Boolean,
    val status: String?,
    val privacy: String?,
    val sequence: Int,
    val recurrenceRule: String?,
    val organizer: NativeCalendarRef?,
    val attendees: List<NativeCalendarAttendee>,
    val provider: String?,
    val syncStatus: String?,
    val conflict: Boolean,
    val linkedMeetingId: String?,
    val canUpdate: Boolean,
    val canCancel: Boolean,
    val canRespond: Boolean,
)

/**
 * generation and accessGeneration are the stamps taken when the review was made;
 * currentNativeCalendarReview compares them with the current values.
 */
data class NativeCalendarReview(
    val command: NativeCalendarCommand,
    val receipt: NativeCalendarReceipt?,
    val evidence: NativeCalendarEvidence?,
    val retryable: Boolean,
    val generation: Long = 0,
    val accessGeneration: Long = 0,
)
