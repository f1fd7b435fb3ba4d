/*
 * Runs the whole app shell through its drawer for the deals area. The first test seeds a task, a
 * call log and a calendar event two hours ahead. It then opens Pipeline, Tasks, Calls and Calendar
 * in turn and joins the event's meeting. The second test seeds linked records directly on the test
 * server: a company, a person, a campaign, a deal that refers to all three, and an inbox thread
 * linked to the deal. It checks that each link opens and that Back returns to the pipeline, both
 * from the board and from a deal reached through the inbox thread.
 */
package ch.forwardslash.android.deals

import ch.forwardslash.android.drawer
import ch.forwardslash.android.runUiThreadComposeUiTest
import ch.forwardslash.android.signedInApi
import ch.forwardslash.android.show
import ch.forwardslash.android.waitForText
import androidx.compose.ui.test.ExperimentalTestApi
import ch.forwardslash.android.ForwardslashApp
import ch.forwardslash.android.server.StandInServer
import java.util.UUID
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The area's screens as the legacy variant's shell shows them. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class DealsShellTest {
    @Test fun theDrawerOpensPipelineTasksCallsAndCalendarWithItsMeetings() = runUiThreadComposeUiTest(1024, 768) {
        val seeded = signedInApi()
        seeded.createTask("Prepare the quote", "todo", UUID.randomUUID().toString())
        seeded.createCallLog("out", "+41 44 000 00 07", null, null, null, "answered", null, null, UUID.randomUUID().toString())
        // 7_200 seconds is two hours, and the event lasts 3_600 seconds, one hour. "$start" is the
        // instant's ISO-8601 text.
        val start = java.time.Instant.now().plusSeconds(7_200)
        seeded.createCalendarEvent("Board review", "$start", "${start.plusSeconds(3_600)}", "UTC", UUID.randomUUID().toString())
        // The saved session is restored at launch.
        show { ForwardslashApp(seeded) }
        waitForText("Today in Plain Workspace")
        // Each drawer entry is opened only after settle() has been called.
        fun open(entry: String) {
            settle()
            drawer(entry)
        }
        open("Pipeline")
        waitForText("No opportunities")
        open("Tasks")
        waitForText("Prepare the quote")
        open("Calls")
        waitForText("+41 44 000 00 07")
        open("Calendar")
        // The calendar is expected to list the seeded call as well, as a text that contains "Call"
        // followed by its number, so the match is by substring.
        waitForText("Call +41 44 000 00 07", substring = true)
        press("Board review")
        press("Join meeting")
        waitForText("Meeting: Board review")
    }

    /** A deal's company, person, campaign and project (after a Won move) open in the shell, and Back returns to the deal. */
    @Test fun aDealOpensItsCompanyPersonCampaignAndProject() = runUiThreadComposeUiTest(720, 2000) { // a phone-sized scene
        val seeded = signedInApi()
        // record() stores a JSON record of the given kind in ws-plain on the test server and
        // returns its id. The !! fails the test at once if no id comes back.
        fun record(kind: String, json: String) = StandInServer.op("dealsRecord", "ws-plain", kind, json)!!
        val company = record("companies", """{"name":"Acme AG"}""")
        val person = record("contacts", """{"firstName":"Pia","lastName":"Person"}""")
        val campaign = StandInServer.op("moduleRecord", "ws-plain", "campaigns", """{"name":"Spring launch"}""")!!
        // The deal refers to the company, person and campaign by the ids just returned. Its stage
        // pl-sales-proposal belongs to the pipeline pl-sales.
        val deal = record("opportunities", """{"companyId":"$company","pipelineId":"pl-sales","statusId":"pl-sales-proposal",
            "name":"Acme renewal","value":1200,"valuePeriod":"monthly","confidence":40,"ownerId":"usr-plain","expectedCloseAt":null,
            "campaignId":"$campaign","people":[{"id":"$person","name":"Pia Person"}],"deletedAt":null,"stageHistory":[]}""")
        // Thread t1 links to the deal, and both the email and the inbox item m1 belong to t1.
        // Opening "Renewal" in the inbox therefore leads to the deal.
        StandInServer.op("inboxRecord", "ws-plain", "threads", """{"id":"t1","links":[{"type":"opportunity","id":"$deal"}]}""")
        StandInServer.op("inboxRecord", "ws-plain", "emails", """{"id":"m1","threadId":"t1","direction":"inbound","fromAddr":"bo@acme.example","subject":"Renewal","bodyText":"Renew?"}""")
        StandInServer.op("inboxRecord", "ws-plain", "inbox", """{"id":"m1","type":"email","title":"Renewal","state":"new","threadId":"t1"}""")
        show { ForwardslashApp(seeded) }
        waitForText("Today in Plain Workspace")
        settle()
        drawer("Pipeline")
        press("Acme renewal")
        press("Company: Acme AG")
        waitForText("Acme AG")
        press("Back to pipeline")
        press("Pia Person")
        press("Back to pipeline")
        press("Campaign")
        waitForText("Spring launch")
        press("Back")
        // Open project is pressed only after the move to Won has been confirmed.
        press("Move to Won (won)")
        press("Confirm")
        press("Open project")
        waitForText("Delivery: Acme renewal")
        // The same links from a deal opened in Module detail (an inbox thread's link).
        drawer("Inbox")
        press("Renewal")
        // The deal's id is the text pressed here, and Open deal then shows the deal itself.
        press(deal)
        press("Open deal")
        press("Company: Acme AG")
        press("Back to pipeline")
        // The stage reads Won, which comes from the move made earlier in this test.
        waitForText("Stage: Won")
    }
}
