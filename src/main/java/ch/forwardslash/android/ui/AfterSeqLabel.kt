/*
 * Renders the label for one task that the new task can be placed after, with a check mark when the
 * draft already points at that task's sequence number.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.NativeBoardTask
import ch.forwardslash.android.data.NativeBoardTaskCreateDraft

internal class AfterSeqLabel(
    private val item: NativeBoardTask,
    private val draft: MutableState<NativeBoardTaskCreateDraft>,
) {
    @Composable
    fun RowScope.invoke() {
        // For example, with afterSeq 7 and an item with seq 7 and text "Buy milk", the label is "✓
        // #7: Buy milk".
        val check = if (draft.value.afterSeq == item.seq) "✓ " else ""
        Text("$check#${item.seq}: ${item.text}")
    }
}
