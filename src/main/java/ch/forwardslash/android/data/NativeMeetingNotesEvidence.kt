/*
 * Bundles a command with a snapshot, plus task evidence that defaults to null.
 */
package ch.forwardslash.android.data

data class NativeMeetingNotesEvidence(val command: NativeMeetingNotesCommand, val snapshot: NativeMeetingNotesSnapshot, val tasks: NativeMeetingTaskEvidence? = null)
