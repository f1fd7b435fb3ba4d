/*
 * Holds target form input as text; only the date range must be supplied, and the other fields
 * default.
 */
package ch.forwardslash.android.data

data class CrmTargetDraft(
    val name: String = "",
    val objective: String = "",
    val metric: String = "meetings_booked",
    val goalValue: String = "",
    val rangeStart: String,
    val rangeEnd: String,
    val ownerId: String = "",
    val links: List<TargetLinkInput> = emptyList(),
)
