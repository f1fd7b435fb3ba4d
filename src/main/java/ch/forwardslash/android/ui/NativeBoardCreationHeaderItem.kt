/*
 * Renders the top of the board-creation list: a Back button, a heading, and a fixed paragraph
 * explaining session and retry requirements.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import ch.forwardslash.android.data.NativeBoardCreatePresentation
import ch.forwardslash.android.data.NativeBoardCreateRenderGate

/**
 * The gate, presentation, state and mounted flag are held only so the Back click can repeat the
 * rendered check when the tap arrives.
 */
internal class NativeBoardCreationHeaderItem(
    private val renderGate: NativeBoardCreateRenderGate,
    private val render: NativeBoardCreatePresentation,
    private val state: NativeBoardCreationState,
    private val onBack: () -> Unit,
    private val mounted: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content() {
        TextButton(
            onClick = {
                // Navigation is only honoured while the screen is still the rendered one.
                if (rendered(renderGate, render, state, mounted)) {
                    // This runs at most once per click, and only when the check passes. A tap
                    // after the screen stopped being rendered is dropped silently.
                    onBack()
                }
            },
        ) { Text("Back") }

        Text(text = "Create board", style = MaterialTheme.typography.headlineMedium)

        // This is static copy that no state feeds, so it reads the same in every state.
        Text("Creation requires your native interactive workspace session. The server also accepts anonymous callers; the client requires a real session cookie and fresh membership, but the server has no atomic actor precondition. Creation has no supported retry key and is never resent after dispatch.")
    }
}
