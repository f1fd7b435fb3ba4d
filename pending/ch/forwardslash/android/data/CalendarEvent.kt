/*
 * Holds one calendar event from the API; apiId strips the "ce_" prefix from id and returns ids
 * lacking it unchanged.
 */
package ch.forwardslash.android.data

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
