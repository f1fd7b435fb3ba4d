/*
 * Runs the inbox, search, potential-contact and notification flows inside ForwardslashApp as a
 * signed-in user. Records are seeded through StandInServer.op before the shell is shown. The
 * server is started and reset when each test instance is built. signIn logs the api field in, and
 * shell then builds the app's own ForwardslashApi on an activity's session store and waits for the
 * home screen. The see, gone, nodes and click helpers poll the semantics tree through waitFor, so
 * every step waits for the screen to catch up. The last test calls the API alone, with no UI.
 */
package ch.forwardslash.android.inbox

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import ch.forwardslash.android.BuildConfig
import ch.forwardslash.android.ForwardslashApp
import ch.forwardslash.android.runUiThreadComposeUiTest
import ch.forwardslash.android.waitFor
import ch.forwardslash.android.auth.SecureSessionStore
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.InboxPotentialCommand
import ch.forwardslash.android.data.InboxThreadCommand
import ch.forwardslash.android.data.inboxLinkPayload
import ch.forwardslash.android.data.InboxThreadLink
import ch.forwardslash.android.data.retainTargetCommand
import ch.forwardslash.android.server.StandInServer
import ch.forwardslash.android.start.AndroidKeyStoreStandIn
import ch.forwardslash.android.ui.ForwardslashTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The inbox, potential contacts and search jobs in the legacy app's shell, against the stand-in. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class InboxTest {
    /**
     * JUnit builds a new instance for each test method, so this initialiser resets the server
     * before every test.
     */
    private val server = StandInServer.ensureStarted().also { it.reset() }
    /**
     * Set only by signIn. Reading it earlier throws an uninitialised-property error.
     */
    private lateinit var api: ForwardslashApi

    /**
     * Seeds one record of the given kind in the workspace and returns what op returns, which the
     * tests below use as the record's id. The !! stops the test on null.
     */
    private fun record(kind: String, json: String) = StandInServer.op("inboxRecord", "ws-plain", kind, json)!!
    /**
     * The minute is padded to two digits, so minute 7 gives ":07:00". extra is spliced in just
     * before the closing brace, so it must start with a comma.
     */
    private fun item(id: String, type: String, title: String, minute: Int, extra: String = "") =
        record("inbox", """{"id":"$id","type":"$type","title":"$title","preview":"About $title","state":"new","occurredAt":"2026-03-01T10:${"%02d".format(minute)}:00Z"$extra}""")

    private fun signIn() {
        // Installed first, before any SecureSessionStore is constructed below.
        AndroidKeyStoreStandIn.install()
        api = ForwardslashApi(BuildConfig.API_ORIGIN, SecureSessionStore(Robolectric.buildActivity(ComponentActivity::class.java).setup().get()))
        api.login("plain@app.example", "plain-password-1")
    }

    // The legacy app as MainActivity composes it, signed in (the saved session), on the drawer's screen.
    private fun ComposeUiTest.shellAt(screen: String) {
        shell()
        // The drawer opens from the Menu button, and click then picks the first enabled node
        // carrying the screen's name.
        onNodeWithContentDescription("Menu").performClick()
        click(screen)
    }

    private fun ComposeUiTest.shell() {
        signIn()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // A separate ForwardslashApi built on this activity's session store, so the app reads the
        // saved session instead of sharing the test's api object.
        val app = ForwardslashApi(BuildConfig.API_ORIGIN, SecureSessionStore(activity))
        // The activity's own setContent must run first, because the next line reads composeContent
        // from the activity and fails through !! if it is null.
        activity.setContent { ForwardslashTheme(context = LocalContext.current) { ForwardslashApp(app) } }
        setContent { activity.composeContent!!() }
        // Callers start only once the home heading shows, so the shell has finished loading.
        see("Today in Plain Workspace")
    }

    // A phone-sized scene whose effects resume on the UI thread, as on Android.
    private fun ui(block: ComposeUiTest.() -> Unit) = runUiThreadComposeUiTest(720, 2000, block)

    /**
     * exact defaults to false, so see matches substrings. A caller passes exact = true when a
     * short text would also match longer ones.
     */
    private fun ComposeUiTest.see(text: String, exact: Boolean = false) =
        waitFor(text) { onAllNodesWithText(text, substring = !exact).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Always matches substrings, so any node containing the text keeps the wait going.
     */
    private fun ComposeUiTest.gone(text: String) = waitFor("no $text") { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }

    /**
     * Waits for an exact match, then returns the collection built before the wait. The collection
     * is queried only when acted on, so onLast sees the nodes present after the wait.
     */
    private fun ComposeUiTest.nodes(text: String) = onAllNodesWithText(text).also { see(text, exact = true) }

    // The first enabled match; a dialog's own nodes come last (the drawer also offers "Search").
    private fun ComposeUiTest.click(text: String) {
        waitFor("$text enabled") { onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // onFirst takes the first match in tree order, so callers that need a dialog's repeated
        // label use nodes(...).onLast() instead.
        onAllNodes(hasText(text) and isEnabled()).onFirst().performClick()
    }

    @Test fun browseFilterSearchAndPageTheQueue() = ui {
        (0..50).forEach { item("e$it", "email", "Mail %02d".format(it), it) }
        item("c1", "call", "Call from Bob", 55)
        shellAt("Inbox")
        see("Call from Bob")
        see("Mail 50")
        // Next sits at the end of the list, so the scrollable list is scrolled to it before click
        // can find it.
        onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Next"))
        click("Next")
        see("Mail 00")
        gone("Mail 50")
        // The type filter's label carries its current value: it reads "Type: All types" before
        // Call is chosen and "Type: Call" after.
        click("Type: All types")
        click("Call")
        see("Call from Bob")
        gone("Mail 00")
        click("Type: Call")
        click("All types")
        onNode(hasSetTextAction()).performTextInput("Mail 07")
        // The query is submitted through the Search icon. Only Mail 07 must remain; Mail 08 must
        // not.
        onNodeWithContentDescription("Search").performClick()
        see("Mail 07")
        gone("Mail 08")
    }

    @Test fun readTheThreadSeeAttachmentsReplyAndTriage() = ui {
        record("threads", """{"id":"t1","links":[]}""")
        record("emails", """{"id":"m1","threadId":"t1","direction":"inbound","fromAddr":"ann@client.example","subject":"Quote please",
            "bodyText":"Can you send a quote?","attachments":[{"attachmentId":"a1","name":"brief.pdf","size":1200,"contentType":"application/pdf"}]}""")
        // extra adds the thread id and sender address, so this item opens thread t1 and its email
        // with the attachment.
        item("m1", "email", "Quote please", 1, ""","threadId":"t1","email":"ann@client.example"""")
        item("k1", "call", "Later call", 5)
        shellAt("Inbox")
        // click takes the first enabled Snooze, which must be the call's, since the call is the
        // item that disappears.
        click("Snooze")
        gone("Later call")
        click("Quote please")
        see("Can you send a quote?")
        click("Attached files")
        see("brief.pdf")
        // One attachment of 1200 bytes gives a count of 1 and a total of 1200.
        see("1 files · 1200 known bytes")
        // Combining the label with the set-text action picks the reply input rather than any other
        // node whose text is Reply.
        onNode(hasText("Reply") and hasSetTextAction()).performTextInput("Here is the quote.")
        click("Send reply")
        see("Reply queued")
        click("Done")
        // The call is snoozed and the email is done, so the default view is empty.
        see("No inbox work matches these filters.")
        click("View: Inbox")
        click("Snoozed")
        see("Later call")
        // The API confirms that pressing Done stored the state completed on the email item.
        assertEquals("completed", api.getInboxItemDetail("email", "m1").body!!.getJSONObject("data").getJSONObject("item").getString("state"))
    }

    @Test fun reassignLinkOpenAndUnlinkARecord() = ui {
        // Keeps the company's id, which the thread shows once linked and which the test clicks
        // later.
        val company = record("companies", """{"name":"Acme AG"}""")
        record("threads", """{"id":"t2","links":[]}""")
        record("emails", """{"id":"m2","threadId":"t2","direction":"inbound","fromAddr":"bo@acme.example","subject":"Order","bodyText":"New order"}""")
        item("m2", "email", "Order", 2, ""","threadId":"t2"""")
        shellAt("Inbox")
        click("Order")
        click("Assign to me")
        see("Conversation updated.")
        see("Pat Plain")
        // Links twice. The first pass removes the link again and checks the empty state; the
        // second leaves the link in place so it can be opened.
        repeat(2) {
            click("Link record")
            // The drawer also offers Search, so the dialog's Search button is taken as the last
            // exact match.
            nodes("Search").onLast().performClick()
            click("Acme AG")
            see(company)
            if (it == 0) {
                onNodeWithContentDescription("Remove company link").performClick()
                click("Remove link")
                see("No company, contact, or opportunity links.")
            }
        }
        // The linked record is shown by the company id, and clicking it opens the company screen.
        click(company)
        see("Company detail")
    }

    // A campaign opened from an inbox item returns to the inbox, as deals, pages and meetings do.
    @Test fun backFromACampaignOpenedInTheInboxReturnsToTheInbox() = ui {
        val campaign = record("campaigns", """{"name":"Spring launch","status":"draft"}""")
        // The seeded campaign's id ties this call item to the campaign, which is what makes Open
        // campaign appear.
        item("k3", "call", "Campaign reply", 6, ""","campaignId":"$campaign"""")
        shellAt("Inbox")
        click("Campaign reply")
        click("Open campaign")
        see("Module detail")
        click("Back")
        see("Campaign reply")
        // The Back press must land on the inbox list itself, where no Back to inbox button shows.
        gone("Back to inbox")
    }

    @Test fun viewATaskItemAndAFormSubmission() = ui {
        val anna = record("contacts", """{"name":"Anna Person","status":"Customer"}""")
        // The task gives the company both an id and a name but gives the contact only its id. The
        // item also carries the company id at its top level.
        item("tk1", "task", "Follow up", 3, ""","companyId":"co9","task":{"text":"Call back Anna","kind":"call","company":{"id":"co9","name":"Acme"},"contact":{"id":"$anna"}}""")
        item("fs1", "form", "Contact form", 4)
        // Seeded under the same id as the inbox item fs1, so opening that item shows these
        // answers.
        record("inbox_forms", """{"id":"fs1","pageId":"pg1","pageTitle":"Contact us","name":"Zoe","email":"zoe@client.example",
            "answers":[{"key":"message","label":"Message","value":"Please call me"}]}""")
        shellAt("Inbox")
        click("Follow up")
        see("Call back Anna")
        // The contact opened by its id shows the name and status the API gives.
        click("Open person: $anna")
        see("Anna Person")
        see("Customer", exact = true)
        click("Back to inbox")
        click("Follow up")
        click("Open company: Acme")
        see("Company detail")
        // Returns to the inbox through the drawer, because the company screen here is left without
        // a back press.
        onNodeWithContentDescription("Menu").performClick()
        click("Inbox")
        click("Contact form")
        see("Please call me")
        click("View page")
        see("Module detail")
    }

    @Test fun acceptAttachCreateAndIgnorePotentialContacts() = ui {
        record("companies", """{"name":"Acme AG"}""")
        record("potential_contacts", """{"name":"Paula Provider","email":"paula@lead.example","provider":"Leadbase"}""")
        record("inbox_potential", """{"name":"Sam Sender","email":"sam@newco.example","state":"open"}""")
        record("inbox_potential", """{"name":"Ida Ignore","email":"ida@spam.example","state":"open"}""")
        shellAt("Inbox")
        click("Potential contacts")
        click("Add to contacts")
        // Each sender action asks for Confirm before it runs. click takes the first matching
        // button, so each step acts on the first sender listed.
        click("Confirm")
        see("Contact added for review.")
        click("Ignore")
        click("Confirm")
        see("Sender ignored.")
        // The ignored sender's name must be gone from the list.
        gone("Ida Ignore")
        click("Attach")
        nodes("Search").onLast().performClick()
        click("Acme AG")
        see("Attach sender to company?")
        // Cancel dismisses the attach confirmation, and the sender is still listed for Create
        // company.
        click("Cancel")
        click("Create company")
        click("Confirm")
        see("Company and sender contact created.")
        // After the add, ignore and create steps, no open sender is left.
        see("No unmatched senders need review.")
    }

    // The shell opens an email hit in EmailDetailScreen, any other hit in SearchResultDetailScreen.
    @Test fun searchOpensAnEmailAndActsOnATask() = ui {
        record("emails", """{"id":"m9","threadId":"t9","direction":"inbound","fromAddr":"cy@client.example","subject":"Renewal offer","bodyText":"Our renewal terms"}""")
        record("tasks", """{"text":"Renewal follow-up","kind":"todo","completedAt":null}""")
        shellAt("Search")
        onNode(hasSetTextAction()).performTextInput("R")
        // One character only shows the minimum-length hint. Appending the rest to make Renewal
        // runs the search.
        see("Enter at least two characters to search the CRM.")
        onNode(hasSetTextAction()).performTextInput("enewal")
        click("Renewal offer")
        see("Our renewal terms")
        click("Back")
        onNode(hasSetTextAction()).performTextInput("Renewal")
        // A task hit opens the generic result detail, which offers Complete task and Delete.
        click("Renewal follow-up")
        click("Complete task")
        see("Task completed.")
        click("Delete")
        see("Delete item?")
        // The confirmation dialog's Delete is the last exact match, after the detail's own Delete
        // button.
        nodes("Delete").onLast().performClick()
        // The delete ends on the search screen.
        see("Search CRM")
    }

    // The shell's bell opens the notification center, which reads again once a minute while open.
    @Test fun theNotificationCenterRefreshesEveryMinute() = ui {
        // Seeded before the shell is built, so the first read finds one notification.
        StandInServer.op("overviewRecord", "ws-plain", "notifications", """{"title":"Call Anna back"}""")
        shell()
        onNodeWithContentDescription("Notifications").performClick()
        see("Call Anna back")
        StandInServer.op("overviewRecord", "ws-plain", "notifications", """{"title":"Send the offer"}""")
        // Moves the test clock past one minute, so the second notification, seeded after the
        // center opened, can show only through the periodic read.
        mainClock.advanceTimeBy(61_000)
        see("Send the offer")
        // Both notifications count as unread.
        see("Notifications · 2 unread")
    }

    /**
     * A plain JUnit test with no Compose scene. signIn sets the api field that every call below
     * uses.
     */
    @Test fun theRulesTheJobsRestOn() {
        signIn()
        // 404 as absent: a queue item, a conversation or a linked record that does not exist.
        assertEquals(404, api.updateInboxItem("email", "gone", "done", false, "key-absent-item-0001").status)
        assertEquals(404, api.getInboxThread("gone").status)
        record("threads", """{"id":"t3","links":[]}""")
        // Links thread t3 to a company id that does not exist. The payload is built by
        // inboxLinkPayload and sent under its own key.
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
        // The thread holds the seeded email plus exactly one reply, so the retry added no second
        // email.
        assertEquals(2, api.getInboxThread("t3").body!!.getJSONObject("data").getJSONArray("emails").length())
    }
}
