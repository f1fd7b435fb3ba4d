/*
 * Seeds an editable outcome draft from a snapshot; notes copy the meeting's legacyNotes, or stay
 * empty when either is null, while status, follow-up and due date start empty.
 */
package ch.forwardslash.android.data

data class NativeMeetingOutcomeDraft(
    val source: NativeMeetingNotesSnapshot,
    // Only known outcomes are carried over; anything else falls back to "held".
    val outcome: String = source.meeting?.outcome?.takeIf { it in setOf("held", "no_show", "rescheduled") } ?: "held",
    val notes: String = source.meeting?.legacyNotes ?: "",
    val status: String = "",
    val followUp: String = "",
    val dueAt: String = "",
)
