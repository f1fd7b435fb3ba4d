/*
 * Marks an activity as awaiting delete confirmation; storing it in shared state is the only effect
 * here.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.CompanyActivity

private fun confirmActivityNoteDeleteAction(
    activity: CompanyActivity,
    confirmingActivityNoteDelete: MutableState<CompanyActivity?>,
) {
    confirmingActivityNoteDelete.value = activity
}
