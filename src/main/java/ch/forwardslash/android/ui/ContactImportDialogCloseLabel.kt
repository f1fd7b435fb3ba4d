/*
 * Labels the dismiss button "Cancel" in the file stage and "Close" in every later stage.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun RowScope.ContactImportDialogCloseLabel(stage: MutableState<String>) {
    Text(if (stage.value == "file") "Cancel" else "Close")
}
