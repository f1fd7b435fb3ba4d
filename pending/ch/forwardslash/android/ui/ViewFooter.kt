/*
 * Chooses what follows a view's messages: a retention-limit notice, a button that calls
 * state.next, or an end-of-history note.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ch.forwardslash.android.data.NativeTeamChatPresentation
import ch.forwardslash.android.data.NativeTeamChatView
import kotlinx.coroutines.CoroutineScope

@Composable
private fun LazyItemScope.ViewFooter(
    view: NativeTeamChatView,
    scope: CoroutineScope,
    state: NativeTeamChatState,
    presentation: NativeTeamChatPresentation,
) {
    // This check runs first, so a view holding 1,000 messages shows the notice even when next is
    // non-null, and no button appears.
    if (view.messages.size >= 1_000) {
        Text("Native limit: 1,000 retained messages. Refresh starts from the oldest again.")
    } else if (view.next != null) {
        Button(onClick = { execute(scope, state, state.next(presentation, view)) }) {}
    } else {
        Text("End of this observed history.")
    }
}
