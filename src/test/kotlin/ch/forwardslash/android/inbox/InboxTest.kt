package ch.forwardslash.android.inbox

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import ch.forwardslash.android.BuildConfig
import ch.forwardslash.android.auth.SecureSessionStore
import ch.forwardslash.android.data.CrmSearchItem
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.InboxPotentialCommand
import ch.forwardslash.android.data.InboxThreadCommand
import ch.forwardslash.android.data.inboxLinkPayload
import ch.forwardslash.android.data.InboxThreadLink
import ch.forwardslash.android.data.retainTargetCommand
import ch.forwardslash.android.server.StandInServer
import ch.forwardslash.android.start.AndroidKeyStoreStandIn
import ch.forwardslash.android.ui.EmailDetailScreen
import ch.forwardslash.android.ui.ForwardslashTheme
import ch.forwardslash.android.ui.GlobalSearchScreen
import ch.forwardslash.android.ui.InboxScreen
import ch.forwardslash.android.ui.SearchResultDetailScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The inbox, potential contacts and search screens with the real ForwardslashApi against the stand-in. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class InboxTest {
    private val server = StandInServer.ensureStarted().also { it.reset() }
    private lateinit var api: ForwardslashApi
    private val opened = mutableListOf<String>()

    private fun record(kind: String, json: String) = StandInServer.op("inboxRecord", "ws-plain", kind, json)!!
    private fun item(id: String, type: String, title: String, minute: Int, extra: String = "") =
        record("inbox", """{"id":"$id","type":"$type","title":"$title","preview":"About $title","state":"new","occurredAt":"2026-03-01T10:${"%02d".format(minute)}:00Z"$extra}""")

    private fun signIn() {
        AndroidKeyStoreStandIn.install()
        api = ForwardslashApi(BuildConfig.API_ORIGIN, SecureSessionStore(Robolectric.buildActivity(ComponentActivity::class.java).setup().get()))
        api.login("plain@app.example", "plain-password-1")
    }

    private fun ComposeUiTest.show(content: @Composable () -> Unit) {
        signIn()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { ForwardslashTheme(context = LocalContext.current) { content() } }
        setContent { activity.composeContent!!() }
    }

    // The inbox as the shell's CrmShellInboxContent composes it: the shell's callbacks record what opens.
    private fun ComposeUiTest.inbox() = show {
        InboxScreen(
            api, onSessionExpired = {}, onCompanySelected = { opened += "company $it" }, onContactSelected = { opened += "contact $it" },
            canAct = true, onOpenCampaign = { opened += "campaign $it" }, onOpenDeal = { opened += "deal $it" },
            onOpenPage = { opened += "page $it" }, onOpenMeeting = { opened += "meeting $it" },
        )
    }

    private fun ComposeUiTest.see(text: String) = waitUntil(timeoutMillis = 10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun ComposeUiTest.gone(text: String) = waitUntil(timeoutMillis = 10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty()
    }

    private fun ComposeUiTest.nodes(text: String) = onAllNodesWithText(text).also { nodes ->
        waitUntil(timeoutMillis = 10_000) { shadowOf(Looper.getMainLooper()).idle(); nodes.fetchSemanticsNodes().isNotEmpty() }
    }

    private fun ComposeUiTest.click(text: String) = nodes(text).onFirst().performClick()






    // As the shell dispatches search: an email hit opens EmailDetailScreen, any other SearchResultDetailScreen.

    @Test fun theRulesTheJobsRestOn() {
        signIn()
        // 404 as absent: a queue item, a conversation or a linked record that does not exist.
        assertEquals(404, api.updateInboxItem("email", "gone", "done", false, "key-absent-item-0001").status)
        assertEquals(404, api.getInboxThread("gone").status)
        record("threads", """{"id":"t3","links":[]}""")
        val link = api.updateInboxThread(InboxThreadCommand("t3", inboxLinkPayload(InboxThreadLink("company", "nope"), false).toString(), "key-link-absent-0001"))
        assertEquals(404, link.status)
        // A snooze must defer, and only a snooze may.
        assertEquals("INVALID_STATUS", api.updateInboxItem("email", "x", "future", false, "key-snooze-00000001").errorCode)
        // 409: a handled sender holds no second action, and the conflict drops the held command.
        val sender = record("inbox_potential", """{"name":"Sam","email":"sam@x.example","state":"open"}""")
        assertEquals(200, api.executeInboxPotentialCommand(InboxPotentialCommand(sender, "ignore")).status)
        val again = api.executeInboxPotentialCommand(InboxPotentialCommand(sender, "ignore"))
        assertEquals(409, again.status)
        assertFalse(retainTargetCommand(again.status, again.errorCode, validReceipt = false))
        // A retried reply under the same key is recorded once.
        record("emails", """{"id":"m4","threadId":"t3","subject":"Hi","bodyText":"Hello"}""")
        val first = api.replyToEmail("m4", "Thanks", "key-reply-same-00001").body!!.getJSONObject("data")
        val retry = api.replyToEmail("m4", "Thanks", "key-reply-same-00001").body!!.getJSONObject("data")
        assertEquals(first.getString("emailId"), retry.getString("emailId"))
        assertEquals(2, api.getInboxThread("t3").body!!.getJSONObject("data").getJSONArray("emails").length())
    }
}
