/*
 * Names workspace, actor and meeting by id; the meeting and its notes may be null.
 */
package ch.forwardslash.android.data

data class NativeMeetingNotesSnapshot(
    val workspaceId: String,
    val actorId: String,
    val meetingId: String,
    val meeting: NativeNotesMeeting?,
    val notes: NativeMeetingNotes?,
)
