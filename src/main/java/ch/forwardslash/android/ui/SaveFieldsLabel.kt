/*
 * Shows the save button's label, switching to a saving text while the saving flag reads true.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun RowScope.SaveFieldsLabel(saving: MutableState<Boolean>) {
    Text(if (isSaving(saving)) "Saving…" else "Save fields")
}
