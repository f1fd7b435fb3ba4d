/*
 * A no-argument callback that selects one conversation row. Each call passes the captured
 * presentation, view and row to state.select, then hands that result to execute with the scope and
 * state.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.NativeTeamChatConversation
import ch.forwardslash.android.data.NativeTeamChatPresentation
import ch.forwardslash.android.data.NativeTeamChatView
import kotlinx.coroutines.CoroutineScope

private class SelectConversationAction(
    private val state: NativeTeamChatState,
    private val presentation: NativeTeamChatPresentation,
    private val view: NativeTeamChatView,
    private val row: NativeTeamChatConversation,
    private val scope: CoroutineScope,
) : () -> Unit {
    override fun invoke() {
        execute(scope, state, state.select(presentation, view, row))
    }
}
