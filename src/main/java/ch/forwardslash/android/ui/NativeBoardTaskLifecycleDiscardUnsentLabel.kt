/*
 * Renders the fixed label "Discard unsent request" as one Text when invoked with a Compose row
 * scope.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object NativeBoardTaskLifecycleDiscardUnsentLabel {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text(text = "Discard unsent request")
    }
}
