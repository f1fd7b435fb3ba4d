/*
 * Tests the calendar screen against a signed-in API. It covers the agenda and opening meetings,
 * creating, editing and cancelling a meeting through review and confirm, answering an invitation,
 * and two direct API checks. Events are placed relative to the current time with at(), and each
 * screen test composes CalendarScreen with a fresh NativeCalendarState. Every meeting id the
 * screen asks to open is appended to opened, which lets a test check the order in which meetings
 * were opened.
 */
package ch.forwardslash.android.deals

import ch.forwardslash.android.signedInApi
import ch.forwardslash.android.show
import ch.forwardslash.android.waitForText
import androidx.compose.runtime.remember
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import ch.forwardslash.android.runUiThreadComposeUiTest
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.captureNativeCalendarCommand
import ch.forwardslash.android.data.nativeCalendarCancelBody
import ch.forwardslash.android.data.parseNativeCalendarDetail
import ch.forwardslash.android.server.StandInServer
import ch.forwardslash.android.ui.CalendarScreen
import ch.forwardslash.android.ui.NativeCalendarState
import java.time.Instant
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class CalendarTest {
    /**
     * This list collects the ids passed to onOpenMeeting, in the order the screen opened them.
     */
    private val opened = mutableListOf<String>()
    /**
     * Returns the ISO-8601 text of the instant that many hours from now; for example, at(2) is two
     * hours ahead.
     */
    private fun at(hours: Long) = Instant.now().plusSeconds(hours * 3600).toString()

    /**
     * Creates a one-hour event and returns the object under data.event. For example, event(title,
     * 2) runs from two hours ahead to three hours ahead.
     */
    private fun ForwardslashApi.event(title: String, hours: Long): JSONObject =
        createCalendarEvent(title, at(hours), at(hours + 1), "Europe/Zurich", UUID.randomUUID().toString())
            .body!!.getJSONObject("data").getJSONObject("event")

    private fun ComposeUiTest.calendar(api: ForwardslashApi) = show {
        // remember keeps the same NativeCalendarState across recompositions of the screen.
        CalendarScreen(api, "ws-plain", remember { NativeCalendarState() }, onSessionExpired = {}, onOpenMeeting = { opened += it })
    }

    @Test fun showsTheAgendaAndJoinsAnEventsMeeting() = runUiThreadComposeUiTest(1024, 768) {
        val api = signedInApi()
        val review = api.event("Board review", 2)
        api.event("Team lunch", 26)
        // The meeting is made directly on the test server, and op returns its id, which is the
        // first id expected in opened.
        val standup = StandInServer.op("dealsMeeting", "ws-plain", "usr-plain", "Client standup", at(5), at(6))!!
        calendar(api)
        waitForText("Team lunch")
        // The standup's meeting is opened first, and the board review is joined second through the
        // event's linkedMeetingId. That gives the order asserted at the end.
        press("Client standup")
        press("Open meeting")
        press("Board review")
        waitForText("Sync: synced")
        press("Join meeting")
        assertEquals(listOf(standup, review.getString("linkedMeetingId")), opened)
    }

    @Test fun createsAMeetingAfterReview() = runUiThreadComposeUiTest(1024, 768) {
        val api = signedInApi()
        calendar(api)
        waitForText("No calendar events")
        press("New meeting")
        press("Review meeting")
        // Reviewing with an empty title shows the 1–300 character rule, so the title is typed in
        // and the review is run again.
        waitForText("Meeting title must contain 1 to 300 characters.")
        field("Title").performTextInput("Quarterly planning")
        press("Review meeting")
        press("Confirm")
        waitForText("Meeting created.")
        waitForText("Quarterly planning")
    }

    @Test fun editsAndCancelsAMeeting() = runUiThreadComposeUiTest(1024, 768) {
        val api = signedInApi()
        api.event("Board review", 2)
        calendar(api)
        press("Board review")
        press("Edit")
        field("Board review").performTextReplacement("Board review (moved)")
        press("Review meeting")
        press("Confirm")
        waitForText("Meeting changes saved.")
        waitForText("Board review (moved)")
        press("Cancel meeting")
        press("Review cancellation")
        press("Confirm")
        waitForText("Meeting cancelled.")
    }

    @Test fun respondsToAnInvitation() = runUiThreadComposeUiTest(1024, 768) {
        val api = signedInApi()
        StandInServer.op("dealsInvite", "ws-plain", "plain@app.example", "Partner kickoff", at(3), at(4))
        calendar(api)
        press("Partner kickoff")
        // The invited address starts as needs_action and must read accepted once the confirmed
        // response has been sent.
        waitForText("plain@app.example: needs_action")
        press("Accepted")
        press("Confirm")
        waitForText("Response sent.")
        waitForText("plain@app.example: accepted")
    }

    @Test fun aChangeFromAnOlderSequenceIsRefusedAndAnAbsentEventIsNotFound() {
        val api = signedInApi()
        val id = api.event("Board review", 2).getString("id")
        // The detail is parsed from the live event so that the cancel command carries its current
        // state. state.from and state.to supply the range of a fresh NativeCalendarState.
        val original = parseNativeCalendarDetail(api.getNativeCalendarEvent(id), id)!!
        val state = NativeCalendarState()
        val cancel = captureNativeCalendarCommand("cancel", "ws-plain", "usr-plain", original, state.from, state.to,
            nativeCalendarCancelBody(original, "this_event"))!!
        // The first cancel succeeds. The same command sent again under a new key is expected to be
        // refused with 409, because it still carries the event's older sequence.
        assertEquals(200, api.executeNativeCalendar(cancel).status)
        assertEquals(409, api.executeNativeCalendar(cancel.copy(key = UUID.randomUUID().toString())).status)
        // An id that was never created answers 404.
        assertEquals(404, api.getNativeCalendarEvent("evt_absent").status)
    }
}
