/*
 * Renders the header item of the board CSV list: a back button, a title, and a note on which
 * fields an import restores.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import ch.forwardslash.android.data.NativeBoardCsvPresentation
import ch.forwardslash.android.data.NativeBoardCsvRenderGate

/**
 * Holds the inputs the back check needs, so Content can be called inside a lazy list item scope.
 */
internal class NativeBoardCsvItem(
    private val renderGate: NativeBoardCsvRenderGate,
    private val render: NativeBoardCsvPresentation,
    private val state: NativeBoardCsvState,
    private val onBack: () -> Unit,
    private val mounted: MutableState<Boolean>
) {
    @Composable
    fun LazyItemScope.Content() {
        // The back action fires only when rendered returns true for the gate, presentation,
        // state and mounted flag, so a tap on a stale or unmounted item does nothing.
        TextButton(onClick = { if (rendered(renderGate, render, state, mounted)) onBack() }) { Text("Back to Board") }
        Text("Board CSV files", style = MaterialTheme.typography.headlineMedium)
        Text("Import or export this board only. Status, completion, sequence, description and assignment are not restored by import. Imports apply trimmed task text, recognized priority, due dates and pipe-separated tags.")
    }
}
