/*
 * Shows the save button's text, switching to an ellipsis-ended "Saving" while the shared
 * note-saving flag is set.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun RowScope.CompanyDetailSaveLabel(activityNoteSaving: MutableState<Boolean>) {
    Text(if (activityNoteSaving.value) "Saving\u2026" else "Save")
}
