/*
 * Captions the recipient-links toggle button from a shared open flag.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class RecipientsLabel(
    private val recipientsOpen: MutableState<Boolean>,
) {
    @Composable
    fun RowScope.TextButtonContent() {
        Text(
            if (recipientsOpen.value) {
                "Hide recipient links"
            } else {
                "Recipient links and personalization"
            },
        )
    }
}
