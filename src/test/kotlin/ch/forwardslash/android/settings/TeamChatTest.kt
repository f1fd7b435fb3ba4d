/*
 * Seeds two conversations and two messages in ws-alpha through StandInServer.op. It then opens
 * NativeTeamChatScreen for that workspace and checks the rail's unread counts, the messages and a
 * search hit.
 */
package ch.forwardslash.android.settings

import androidx.compose.ui.test.ExperimentalTestApi
import ch.forwardslash.android.server.StandInServer
import ch.forwardslash.android.ui.NativeTeamChatScreen
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Team chat: the rail, a conversation's messages and search, as the shell's "Team chat" composes it. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class TeamChatTest {
    @Test fun readsAndSearchesConversations() = settingsTest {
        // op returns the new conversation's id, which the message seeding needs. The Sales id is
        // not kept.
        val general = StandInServer.op("chatConversation", "ws-alpha", "General")!!
        StandInServer.op("chatConversation", "ws-alpha", "Sales")
        StandInServer.op("chatMessage", "ws-alpha", general, "two@app.example", "Kickoff at nine")
        StandInServer.op("chatMessage", "ws-alpha", general, "two@app.example", "Agenda follows")
        openScreen("two@app.example", "two-password-1") { api -> NativeTeamChatScreen(api, "ws-alpha", onSessionExpired = {}) }
        see("Sales (channel) · 0 unread")
        click("General (channel) · 2 unread")
        see("Kickoff at nine")
        see("Agenda follows")
        type("Search this conversation", "agenda")
        click("Search")
        // The search hit is labelled with its conversation. Clicking it opens a view that includes
        // the text Revision.
        click("General: Agenda follows")
        see("Revision")
    }
}
