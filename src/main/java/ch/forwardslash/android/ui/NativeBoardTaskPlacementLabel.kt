/*
 * Renders one placement option: the placement key is matched against the draft, while the separate
 * title is the text the user sees.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.NativeBoardTaskCreateDraft

internal class NativeBoardTaskPlacementLabel(
    private val placement: String,
    private val title: String,
    private val draft: MutableState<NativeBoardTaskCreateDraft>,
) {
    @Composable
    fun RowScope.invoke() {
        Text((if (draft.value.placement == placement) "✓ " else "") + title)
    }
}
