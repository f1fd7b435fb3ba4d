/*
 * Captions the portable-document toggle button from a shared open flag.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class DocumentsLabel(
    private val documentsOpen: MutableState<Boolean>,
) {
    @Composable
    fun RowScope.TextButtonContent() {
        Text(
            if (documentsOpen.value) {
                "Hide portable document"
            } else {
                "Portable page document"
            },
        )
    }
}
