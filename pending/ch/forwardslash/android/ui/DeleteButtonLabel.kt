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
