/*
 * Shows a row label with the edit draft's end time, formatted by formatTaskDueAt after an "End · "
 * prefix.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import ch.forwardslash.android.data.NativeMeetingEditDraft
import ch.forwardslash.android.data.formatTaskDueAt

@Composable
private fun RowScope.NativeMeetingEndLabel(draft: NativeMeetingEditDraft) {
    Text("End · ${formatTaskDueAt(draft.endsAt)}")
}
