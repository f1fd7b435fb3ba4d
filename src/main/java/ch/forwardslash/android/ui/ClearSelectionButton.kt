/*
 * Clears the selected member, and is disabled whenever busy.value is true.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.TeamMember

@Suppress("FunctionName", "ktlint:standard:function-naming")
@Composable
internal fun ClearSelectionButton(
    selectedMember: MutableState<TeamMember?>,
    busy: MutableState<Boolean>,
) {
    // Reading busy.value during composition makes the enabled flag update when busy changes.
    TextButton(
        onClick = { selectedMember.value = null },
        enabled = !busy.value,
    ) { Text(SemanticStrings.clearSelection) }
}
