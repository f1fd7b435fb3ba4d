/*
 * Shows the project button label, switching to the in-progress text while saving is true.
 */
package ch.forwardslash.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun RowScope.CreateProjectButtonLabel(saving: MutableState<Boolean>) {
    Text(if (saving.value) "Creating…" else "Create")
}
