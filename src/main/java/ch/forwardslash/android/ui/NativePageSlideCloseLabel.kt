/*
 * Labels the editor's close button: Close while nothing is staged, and Discard unsent request once
 * a write lease is held.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import ch.forwardslash.android.data.NativePageWriteLease

internal class NativePageSlideCloseLabel(
    private val lease: NativePageWriteLease?,
) {
    @Composable
    operator fun invoke() {
        Text(if (lease == null) "Close" else "Discard unsent request")
    }
}
