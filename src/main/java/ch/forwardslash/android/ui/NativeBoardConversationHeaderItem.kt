/*
 * Renders the conversation list's header item, which is a Back button followed by the screen
 * title.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.NativeBoardConversationPresentation
import ch.forwardslash.android.data.NativeBoardConversationRenderGate

@Composable
internal fun LazyItemScope.NativeBoardConversationHeaderItem(renderGate: NativeBoardConversationRenderGate, render: NativeBoardConversationPresentation, state: NativeBoardConversationState, onBack: () -> Unit, mounted: MutableState<Boolean>) {
    // rendered is checked when the button is pressed, and onBack runs only if that check passes.
    // Unlike the refresh button, this button is never disabled, so when the check fails a tap does
    // nothing.
    TextButton({ if (rendered(renderGate, render, state, mounted)) onBack() }) { Text("Back") }
    Text("Task discussion and History", style = MaterialTheme.typography.headlineMedium)
}
