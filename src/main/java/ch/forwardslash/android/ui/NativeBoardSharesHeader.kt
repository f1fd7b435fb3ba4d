/*
 * Draws the top of the sharing list: a guarded back button, a title and a fixed notice that only
 * the Board owner manages email shares.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ch.forwardslash.android.data.NativeBoardSharePresentation
import ch.forwardslash.android.data.NativeBoardShareRenderGate

@Composable
internal fun LazyItemScope.NativeBoardSharesHeader(
    gate: NativeBoardShareRenderGate,
    presentation: NativeBoardSharePresentation,
    state: NativeBoardSharesState,
    onBack: () -> Unit,
    mounted: MutableState<Boolean>,
) {
    // The back lambda is cached and rebuilt only when gate, presentation, state or onBack changes.
    val onBackRendered = remember(gate, presentation, state, onBack) {
        {
            // Back runs only if rendered returns true when tapped;
            // otherwise the tap does nothing.
            if (rendered(gate, presentation, state, mounted)) onBack()
        }
    }
    TextButton(onBackRendered) { BackButtonLabel(onBack) }
    Text("Board email sharing", style = MaterialTheme.typography.headlineMedium)
    Text("Only the actual Board owner can manage email shares. A private capability link is emailed to the recipient; its token or URL is never returned here.")
}
