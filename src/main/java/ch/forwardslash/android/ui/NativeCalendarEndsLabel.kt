/*
 * Row label showing the draft's end time via formatTaskDueAt; reading draft.value during
 * composition makes Compose redraw it whenever the draft changes.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.NativeCalendarDraft
import ch.forwardslash.android.data.formatTaskDueAt

@Composable
internal fun RowScope.NativeCalendarEndsLabel(draft: MutableState<NativeCalendarDraft>) {
    Text("Ends · ${formatTaskDueAt(draft.value.endsAt)}")
}
