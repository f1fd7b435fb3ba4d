/*
 * Renders one member row of a lazy list: a checkbox that shows and toggles whether that member is
 * mentioned, followed by the member's name. The checkbox shows as checked only while the state's
 * composer matches the given snapshot. It is enabled only when NativeBoardConversationScreenIdle
 * also returns true. Toggling goes to the handler that memberToggleHandler builds from the same
 * state, snapshot, gate, presentation and mounted flag.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ch.forwardslash.android.data.NativeBoardConversationPresentation
import ch.forwardslash.android.data.NativeBoardConversationRenderGate
import ch.forwardslash.android.data.NativeBoardConversationSnapshot
import ch.forwardslash.android.data.NativeBoardMember

internal class NativeBoardMemberItem(
    private val items: List<NativeBoardMember>,
    private val state: NativeBoardConversationState,
    private val snapshot: NativeBoardConversationSnapshot,
    private val gate: NativeBoardConversationRenderGate,
    private val presentation: NativeBoardConversationPresentation,
    private val mounted: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index comes from the lazy list and must lie within items, or the lookup throws.
        val member = items[index]
        Row(verticalAlignment = Alignment.Top) {
            Checkbox(
                checked = state.composerMatches(snapshot) && member.id in state.mentions,
                // New mentions are only allowed while fewer than 20 members are mentioned
                enabled = NativeBoardConversationScreenIdle(
                    state,
                    gate,
                    presentation,
                    mounted,
                ) &&
                    state.composerMatches(snapshot) &&
                    (member.id in state.mentions || state.mentions.size < 20),
                onCheckedChange =
                    remember(gate, presentation, state, snapshot, member) {
                        // The handler is cached by remember and rebuilt only when one of its five
                        // keys changes, so recomposition reuses it.
                        memberToggleHandler(state, snapshot, member, gate, presentation, mounted)
                    },
            )
            // Falls back to the email when the name is null. The top padding shifts the text down,
            // because the row aligns its children to the top.
            Text(member.name ?: member.email, Modifier.padding(top = 12.dp))
        }
    }
}
