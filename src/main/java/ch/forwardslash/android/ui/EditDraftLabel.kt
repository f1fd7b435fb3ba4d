/*
 * Picks a button label by whether the state's editDrafts map holds a local draft under the given
 * id.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.EditDraftLabel(state: NativeMeetingNotesState, id: String) {
    Text(
        if (state.editDrafts[id] == null) {
            "Edit notes, decisions and actions"
        } else {
            "Continue local note draft"
        },
    )
}
