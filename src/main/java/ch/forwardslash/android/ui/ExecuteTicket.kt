/*
 * Suspends while state.execute runs the given read, returning nothing.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.NativeTeamChatRead

internal suspend fun executeTicket(state: NativeTeamChatState, read: NativeTeamChatRead) {
    state.execute(read)
}
