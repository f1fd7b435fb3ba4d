/*
 * Labels one direction option in a row, marking the option the draft currently holds.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ch.forwardslash.android.data.NativeCallCreateDraft

internal class DirectionOptionLabel(
    private val draft: NativeCallCreateDraft,
    private val value: String,
    private val label: String,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Exact string equality decides the check, so only the matching option shows it.
        Text(if (draft.direction == value) "✓ $label" else label)
    }

}
