/*
 * Renders the "None" status option, which is checked when the draft has no status, meaning its
 * status is null.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.NativeBoardTaskCreateDraft

internal class NativeBoardTaskStatusNoneLabel(
    private val draft: MutableState<NativeBoardTaskCreateDraft>,
) {
    @Composable
    fun RowScope.invoke() {
        // Reading draft.value here lets Compose redraw the mark whenever the draft changes.
        Text(if (draft.value.status == null) "✓ None" else "None")
    }
}
