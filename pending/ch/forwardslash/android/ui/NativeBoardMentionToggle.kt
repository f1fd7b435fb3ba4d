/*
 * Renders a checkbox-like chip that adds or removes one board member's id in the conversation's
 * mention list. Selection is read from state.mentions during composition. A click changes that
 * list only while nativeIdleAction holds and the composer matches the snapshot.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics

import ch.forwardslash.android.data.NativeBoardConversationPresentation
import ch.forwardslash.android.data.NativeBoardConversationRenderGate
import ch.forwardslash.android.data.NativeBoardConversationSnapshot
import ch.forwardslash.android.data.NativeBoardMember

@Composable
private fun LazyItemScope.NativeBoardMentionToggle(
  person: NativeBoardMember,
  state: NativeBoardConversationState,
  snapshot: NativeBoardConversationSnapshot,
  gate: NativeBoardConversationRenderGate,
  presentation: NativeBoardConversationPresentation,
  mounted: MutableState<Boolean>,
) {
  val selected = person.id in state.mentions
  FilterChip(
    selected = selected,
    onClick = {
      val checked = !selected
      if (
        nativeIdleAction(state, gate, presentation, mounted) &&
        state.composerMatches(snapshot)
      ) {
        // distinct() keeps an id from appearing twice, so adding id 3 to [3, 5] still gives [3,
        // 5]; removal drops the id if present.
        state.mentions =
          if (checked) (state.mentions + person.id).distinct() else state.mentions - person.id
      }
    },
    label = {
      Text(
        mentionIndicatorLabel(
          name = person.name,
          kind = person.kind,
          selected = selected,
        ),
      )
    },
    modifier = Modifier.semantics { role = Role.Checkbox },
  )
}
