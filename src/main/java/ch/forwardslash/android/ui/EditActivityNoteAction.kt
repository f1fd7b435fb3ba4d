/*
 * Enters edit mode for an activity note, seeding the draft and clearing any leftover mutation
 * error.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.CompanyActivity

private fun editActivityNoteAction(
    activity: CompanyActivity,
    body: String?,
    summary: String?,
    editingActivityNote: MutableState<CompanyActivity?>,
    activityNoteDraft: MutableState<String>,
    activityNoteMutationError: MutableState<String?>,
) {
    editingActivityNote.value = activity
    // The draft prefers the body, falls back to the summary, and becomes empty when both are null.
    activityNoteDraft.value = body ?: summary.orEmpty()
    activityNoteMutationError.value = null
}
