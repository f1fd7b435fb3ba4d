/*
 * Shows a row label for an outcome draft's follow-up due time.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import ch.forwardslash.android.data.NativeMeetingOutcomeDraft
import ch.forwardslash.android.data.formatTaskDueAt

@Composable
private fun RowScope.NativeMeetingDueLabel(draft: NativeMeetingOutcomeDraft) {
    // An empty dueAt means no time is chosen, so a prompt replaces the formatted time.
    Text(
        if (draft.dueAt.isEmpty()) "Choose optional follow-up due time"
        else "Due · ${formatTaskDueAt(draft.dueAt)}",
    )
}
