/*
 * A no-argument callback that opens one search hit. Each call passes the captured presentation,
 * view and hit to state.openHit, then hands that result to execute with the scope and state.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.NativeTeamChatPresentation
import ch.forwardslash.android.data.NativeTeamChatSearchHit
import ch.forwardslash.android.data.NativeTeamChatView
import kotlinx.coroutines.CoroutineScope

private class OpenHitAction(
    private val state: NativeTeamChatState,
    private val presentation: NativeTeamChatPresentation,
    private val view: NativeTeamChatView,
    private val hit: NativeTeamChatSearchHit,
    private val scope: CoroutineScope,
) : () -> Unit {
    override fun invoke() {
        execute(scope, state, state.openHit(presentation, view, hit))
    }
}
