/*
 * Holds one meeting's notes record: optional agenda, notes and summary text, decision and action
 * lists, and timestamps kept as strings.
 */
package ch.forwardslash.android.data

data class NativeMeetingNotes(val id: String, val workspaceId: String, val meetingId: String, val agenda: String?, val notes: String?, val summary: String?, val decisions: List<String>, val actions: List<NativeMeetingAction>, val updatedBy: String?, val createdAt: String, val updatedAt: String, val summarisedAt: String?)
