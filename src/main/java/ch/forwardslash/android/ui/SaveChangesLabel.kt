/*
 * Renders a row label that reads Saving… while savingEdit is true and Save changes otherwise.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun RowScope.SaveChangesLabel(savingEdit: MutableState<Boolean>) {
	Text(if (savingEdit.value) "Saving…" else "Save changes")
}
