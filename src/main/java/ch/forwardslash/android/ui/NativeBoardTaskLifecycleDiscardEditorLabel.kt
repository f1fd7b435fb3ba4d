/*
 * Renders the fixed label "Discard local create editor and its old baseline" as one Text when
 * invoked with a Compose row scope.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object NativeBoardTaskLifecycleDiscardEditorLabel {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text(text = "Discard local create editor and its old baseline")
    }
}
