/*
 * Closes the delete dialog without calling the API by clearing the shared candidate and error
 * state.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import ch.forwardslash.android.data.CrmTask

/**
 * Secondary action button for the delete confirmation dialog.
 *
 * Cancels the delete flow without deleting: it closes the dialog and clears the shown error,
 * leaving the list untouched. Disabled while a mutation is in flight.
 */
internal class CancelDeleteButton(private val mutationError: MutableState<String?>, private val deleteCandidate: MutableState<CrmTask?>, private val mutationInFlight: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        // Only the candidate and the error are cleared; the pending key, the task id and the
        // attempt flag are left as they are, so the label keeps its retry wording while that flag
        // stays set.
        TextButton(
            onClick = {
                deleteCandidate.value = null
                mutationError.value = null
            },
            enabled = (mutationInFlight.value == false),
            content = {
                Text("Cancel")
            }
        )
    }
}
