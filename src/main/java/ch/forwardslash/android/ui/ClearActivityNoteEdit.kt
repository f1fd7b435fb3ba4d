/*
 * Ends note editing by clearing both the note being edited and any earlier mutation error, leaving
 * the draft text untouched.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.CompanyActivity

private fun clearActivityNoteEdit(
    editingActivityNote: MutableState<CompanyActivity?>,
    activityNoteMutationError: MutableState<String?>,
) {
    editingActivityNote.value = null
    activityNoteMutationError.value = null
}
