/*
 * Renders one chat search hit as a lazy-list row with the conversation name, the matched snippet
 * and an Open button that passes the hit, shared state, presentation, view and coroutine scope to
 * searchHitClick.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import ch.forwardslash.android.data.NativeTeamChatPresentation
import ch.forwardslash.android.data.NativeTeamChatSearchHit
import ch.forwardslash.android.data.NativeTeamChatView
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.NativeTeamChatItem(
    hit: NativeTeamChatSearchHit,
    coroutineScope: CoroutineScope,
    state: NativeTeamChatState,
    presentation: NativeTeamChatPresentation,
    view: NativeTeamChatView,
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Uses the raw conversation id when the hit has no label.
        Text(
            hit.conversationLabel ?: hit.conversationId,
            style = MaterialTheme.typography.labelMedium
        )
        // A null snippet shows as blank text rather than dropping the line.
        Text(hit.snippet ?: "")
        // The click lambda is remembered, keyed on all five inputs, so recomposition reuses it
        // until one of them changes.
        TextButton(
            content = {
                Text("Open")
            },
            onClick = remember(coroutineScope, state, presentation, view, hit) {
                { searchHitClick(state, presentation, view, hit, coroutineScope) }
            }
        )
    }
}
