/*
 * Renders one status option under its title, checked when the draft's status equals that status's
 * id.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.NativeBoardStatus
import ch.forwardslash.android.data.NativeBoardTaskCreateDraft

internal class NativeBoardTaskStatusLabel(
    private val status: NativeBoardStatus,
    private val draft: MutableState<NativeBoardTaskCreateDraft>,
) {
    @Composable
    fun RowScope.invoke() {
        // The match uses the status id while the text shows the title, so the stored value and the
        // visible label can differ.
        val prefix = if (draft.value.status == status.id) "✓ " else ""
        Text("$prefix${status.title}")
    }
}
