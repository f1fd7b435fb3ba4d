/*
 * Captions the submissions toggle button from a shared open flag.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SubmissionsLabel(
    private val submissionsOpen: MutableState<Boolean>,
) {
    @Composable
    fun RowScope.TextButtonContent() {
        Text(
            if (submissionsOpen.value) {
                "Hide submissions"
            } else {
                "Review submissions"
            },
        )
    }
}
