/*
 * Editable copy of a meeting notes record whose fields start from the original's values, with null
 * text fields turning into empty strings.
 */
package ch.forwardslash.android.data

data class NativeMeetingNotesDraft(
    val original: NativeMeetingNotes,
    val agenda: String = original.agenda ?: "",
    val notes: String = original.notes ?: "",
    val summary: String = original.summary ?: "",
    val decisions: List<String> = original.decisions,
    val actions: List<NativeMeetingAction> = original.actions,
    val originalMeeting: NativeNotesMeeting? = null,
)
