/*
 * Shows a label whose wording follows a nullable pending code kept in Compose state, in the
 * theme's error color.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Label of the button that turns off two-step verification or reviews a pending change.
private class TextButtonLabel(private val pendingDisableCode: MutableState<String?>) {
    @Composable
    fun RowScope.Content() {
        // Reading the state here recomposes the text when it changes: any non-null value picks the
        // review wording, and null picks the turn-off wording.
        Text(
            if (pendingDisableCode.value != null) {
                "Review unconfirmed verification change"
            } else {
                "Turn off two-step verification"
            },
            color = MaterialTheme.colorScheme.error
        )
    }
}
