/*
 * Renders the body of a card for a command whose outcome is uncertain, showing its action, kind
 * and source contact id. When the state's loaded evidence matches the command's source, it adds a
 * button that stores a review paired with that evidence snapshot into releaseState for whatever
 * observes it to act on.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ch.forwardslash.android.data.NativeContactChannelCommand
import ch.forwardslash.android.data.NativeContactChannelReview
import ch.forwardslash.android.data.NativeContactChannelSnapshot
import ch.forwardslash.android.data.matchesNativeContactChannelSource

/**
 * Card content, invoked on the card's ColumnScope. The click lambda is remembered per command, state and evidence, but reads the
 * generation and access generation only when clicked. The button stays disabled unless the state
 * is visible and fresh and is neither loading nor busy.
 */
internal class NativeContactChannelsFsCardContent(private val command: NativeContactChannelCommand, private val state: NativeContactChannelState, private val releaseState: MutableState<Pair<NativeContactChannelReview, NativeContactChannelSnapshot>?>) {
    @Composable
    operator fun ColumnScope.invoke() {
        Column {
            // The source contact id identifies which contact the uncertain write targeted.
            Text(
                            "Original ${command.action} ${command.kind} remains uncertain: ${command.source.contactId}",
                        )
            Text("Its exact original request is retained without replay. Other channel writes remain blocked across navigation.")
            // Release is only offered when the loaded evidence belongs to the command's source.
            state.evidence?.takeIf { matchesNativeContactChannelSource(command, it) }?.let { release ->
                TextButton(
                                onClick = remember(command, state, release) { { releaseState.value = NativeContactChannelReview(command, state.generation, state.accessGeneration) to release } },
                                enabled = state.visible && state.fresh && !state.loading && !state.busy,
                            ) { Text("Release unresolved save") }
            }
        }
    }
}
