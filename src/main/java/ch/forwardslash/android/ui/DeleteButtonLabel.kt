/*
 * Renders the delete button's text in the theme's error colour, switching wording while deleting
 * is true.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun RowScope.DeleteButtonLabel(deleting: MutableState<Boolean>) {
    Text(
        if (deleting.value) "Deleting…" else "Delete task",
        color = MaterialTheme.colorScheme.error,
    )
}

/*
 * Chooses the delete button's wording from the shared attempt flag, which the delete button sets
 * on every click and clears only after a successful delete.
 */
/**
 * Text label for the delete primary button.
 *
 * "Delete task" on the first attempt, "Retry delete" once a delete has already been attempted and
 * a same-key retry is offered.
 */
internal class DeleteButtonLabel(private val deleteAttempted: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        Text(
            if (deleteAttempted.value) "Retry delete" else "Delete task"
        )
    }
}
