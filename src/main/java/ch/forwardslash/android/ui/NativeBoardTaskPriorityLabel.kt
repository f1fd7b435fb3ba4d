/*
 * Renders one priority option, using the same string both as the value matched against the draft
 * and as the visible text.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.NativeBoardTaskCreateDraft

internal class NativeBoardTaskPriorityLabel(
    private val priority: String,
    private val draft: MutableState<NativeBoardTaskCreateDraft>,
) {
    @Composable
    fun RowScope.invoke() {
        // Only an exact string match adds the "✓ " prefix.
        Text((if (draft.value.priority == priority) "✓ " else "") + priority)
    }
}
