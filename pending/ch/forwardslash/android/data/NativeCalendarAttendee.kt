/*
 * Immutable attendee record; all fields but organizer may be null.
 */
package ch.forwardslash.android.data

data class NativeCalendarAttendee(
    val name: String?,
    val email: String?,
    val role: String?,
    val response: String?,
    val organizer: Boolean,
)
