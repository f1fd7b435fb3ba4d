/*
 * Value for one meeting: only id and workspaceId are non-null, and start and end times are kept as
 * strings.
 */
package ch.forwardslash.android.data

data class NativeNotesMeeting(
    val id: String,
    val workspaceId: String,
    val title: String?,
    val location: String?,
    val startsAt: String?,
    val endsAt: String?,
    val companyId: String?,
    val contactId: String?,
    val userId: String?,
    val status: String?,
    val outcome: String?,
    val legacyNotes: String? = null
)
