/*
 * Composable label for a pin toggle button that names the action a tap would take.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ch.forwardslash.android.data.NativeSavedViewDefinition

internal class PinButtonLabel(
    private val view: NativeSavedViewDefinition,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // A view whose pinned flag is true is labelled Unpin, and any other view Pin.
        Text(if (view.pinned) "Unpin" else "Pin")
    }
}
