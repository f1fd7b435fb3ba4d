/*
 * Immutable snapshot of one calendar event with its organizer reference, attendee list, sync state
 * and permission flags.
 */
package ch.forwardslash.android.data

/**
 * Generated equals compares all fields, attendees included, so any attendee change makes two
 * details unequal.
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
    val syncConflict: Boolean,
    val linkedMeetingId: String?,
    val canUpdate: Boolean,
    val canCancel: Boolean,
    val canRespond: Boolean,
)
