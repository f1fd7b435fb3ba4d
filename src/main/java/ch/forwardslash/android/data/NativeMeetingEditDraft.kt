/*
 * Holds editable meeting fields seeded from the source snapshot, where a missing meeting or field
 * starts as an empty string.
 */
package ch.forwardslash.android.data

data class NativeMeetingEditDraft(
    val source: NativeMeetingNotesSnapshot,
    val title: String = source.meeting?.title.orEmpty(),
    val location: String = source.meeting?.location.orEmpty(),
    val startsAt: String = source.meeting?.startsAt.orEmpty(),
    val endsAt: String = source.meeting?.endsAt.orEmpty(),
)
