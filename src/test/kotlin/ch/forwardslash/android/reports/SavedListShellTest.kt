/*
 * Drives the shell's saved-list screen under Robolectric against StandInServer. It checks a list's
 * records, CSV export, member changes and agent enrolment, then held, missing and stale requests.
 * seeded signs in, creates three companies with one emailed contact each, keeps their ids in
 * companies and stores one active agent. openAlphaList reaches a list through the Reports query
 * flow, while openList composes the Reports content straight on a given list id. Every test seeds
 * first, because the list counts, the agent menu and the late-contact lookup all rest on that
 * data.
 */
package ch.forwardslash.android.reports

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import ch.forwardslash.android.runUiThreadComposeUiTest
import ch.forwardslash.android.CrmShellReportsContent
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.server.StandInServer
import ch.forwardslash.android.show
import ch.forwardslash.android.signedInApi
import ch.forwardslash.android.waitForText
import java.util.UUID
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A saved list's records, members, CSV export and agent enrolment, as the shell shows them. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SavedListShellTest {
    /**
     * Each call returns a fresh random UUID string, so no two create calls below send the same key
     * value.
     */
    private fun key() = UUID.randomUUID().toString()

    /** Companies Alpha One and Alpha Two (each with a contact that has an email) and Beta; an agent. */
    private val companies = HashMap<String, String>()

    private fun seeded(): ForwardslashApi = signedInApi().also { api ->
        listOf("Alpha One", "Alpha Two", "Beta").forEach { name ->
            val id = api.createCompany(name, null, key()).body!!.getJSONObject("data").getJSONObject("company").getString("id")
            companies[name] = id
            check(api.createContact("$name Contact", null, "Potential", key(), email = "${name.replace(" ", "").lowercase()}@example.com", companyId = id).isSuccess)
        }
        // The agent is written straight into the ws-plain agent records as active at version 1,
        // and pickAgent finds it by this name.
        StandInServer.op("moduleRecord", "ws-plain", "agents", """{"tenantId":"ws-plain","name":"Nurture agent","status":"active","version":1,"triggerType":null,"triggerSourceId":null}""")
    }

    /** The legacy start: Reports, a query for "alpha", saved as a list and opened. */
    private fun ComposeUiTest.openAlphaList(api: ForwardslashApi) {
        openFromDrawer(api, "Reports")
        waitForText("No saved reports")
        field("Value").performTextInput("alpha")
        press("Run report")
        // Only the two Alpha companies contain "alpha", so the query yields 2 records and Beta is
        // left out.
        waitForText("2 records")
        field("List name").performTextInput("Alpha firms")
        press("Save as list")
        press("Confirm")
        waitForText("Open list Alpha firms")
        settle()
        press("Open list Alpha firms")
        // The opened list shows the same two companies as matching records.
        waitForText("2 matching records")
        settle()
    }

    /** The shell's Reports content on the saved list id, as Lists' Open list or Reports' saved list opens it. */
    private fun ComposeUiTest.openList(api: ForwardslashApi, id: String) {
        // The first remembered state carries the title text and the second the list id, so the
        // content opens on that list rather than on a query.
        show { CrmShellReportsContent(api, "ws-plain", remember { mutableStateOf("Saved report list") }, {}, remember { mutableStateOf(id) }) }
        settle()
    }

    /** Opens the agent menu and picks the seeded agent (a menu item is clicked where it pops up). */
    private fun ComposeUiTest.pickAgent() {
        press("Enroll in agent")
        waitForText("Nurture agent")
        // Advancing the test clock 500 ms lets the dropdown reach its final position before the
        // item is clicked.
        mainClock.advanceTimeBy(500)
        onNodeWithText("Nurture agent").performClick()
    }

    @Test fun aSavedReportListShowsItsRecordsAndOpensOne() = runUiThreadComposeUiTest(1024, 768) {
        openAlphaList(seeded())
        waitForText("Alpha Two")
        press("Alpha One")
        settle()
        // Opening a record leaves the list view, so no text containing "matching records" may
        // remain until Back is pressed.
        onAllNodesWithText("matching records", substring = true).assertCountEquals(0)
        waitForText("Alpha One")
        press("Back")
        waitForText("2 matching records")
    }

    @Test fun aListIsExportedAsCsvAfterReview() = runUiThreadComposeUiTest(1024, 768) {
        openAlphaList(seeded())
        press("Export CSV")
        waitForText("Confirm list export?")
        press("Confirm")
        waitForText("CSV ready (2 records).")
    }

    @Test fun membersAreAddedAndTheAdditionUndone() = runUiThreadComposeUiTest(1024, 768) {
        val api = seeded()
        // The op stores an empty hand-picked company list (filter "null") owned by plain and
        // returns its id, so the opened list starts at 0 matching records.
        openList(api, StandInServer.op("savedList", "ws-plain", "plain@app.example", "Picked firms", "company", "null")!!)
        waitForText("0 matching records")
        press("Manage members")
        field("Search companies").performTextInput("alpha")
        press("Search")
        waitForText("Alpha Two")
        onNodeWithText("Alpha One").performClick()
        onNodeWithText("Alpha Two").performClick()
        waitForText("2 selected")
        press("Add selected")
        waitForText("Add 2 records to Picked firms?")
        press("Continue")
        // Both picks were new members, so the summary reads 2 added, none unavailable and none
        // already present.
        waitForText("2 added; 0 unavailable; 0 already members.")
        waitForText("2 matching records")
        press("Undo addition")
        press("Continue")
        // Undo removes only additions that still match the captured actor and timestamp; both do
        // here, so the list falls back to 0.
        waitForText("2 original additions removed; 0 no longer matched the captured actor and timestamp.")
        waitForText("0 matching records")
    }

    @Test fun aListIsEnrolledInAnAgent() = runUiThreadComposeUiTest(1024, 768) {
        openAlphaList(seeded())
        press("Load agents")
        pickAgent()
        waitForText("Confirm list enroll?")
        // Each Alpha company has one emailed contact, which gives 2 records and 2 recipients.
        waitForText("2 records · 2 recipients")
        press("Confirm")
        waitForText("2 contacts enrolled; delivery remains server controlled.")
    }

    // Rules and error paths.

    @Test fun anUnconfirmedExportIsHeldAndSentAgainUnchanged() = runUiThreadComposeUiTest(1024, 768) {
        openAlphaList(seeded())
        // The server holds the next list request, so Confirm gets no final answer and the screen
        // blocks other list changes until a retry.
        StandInServer.op("holdNextListRequest")
        press("Export CSV")
        press("Confirm")
        waitForText("Unconfirmed list export · Alpha firms. Other list changes are blocked.")
        waitForText("This request is still being processed.")
        // The retry sends the held request again, and this time it completes with the same
        // 2-record CSV.
        press("Retry original request")
        waitForText("CSV ready (2 records).")
    }

    @Test fun aListMissingFromTheServerIsShownAsAbsent() = runUiThreadComposeUiTest(1024, 768) {
        // No stored list has the id lst_missing, so the complete list read does not contain it.
        openList(seeded(), "lst_missing")
        waitForText("This list is absent from the complete current list read. This does not acknowledge an earlier request.")
    }

    @Test fun anEnrolmentWhoseRecipientsChangedAfterReviewIsNotSent() = runUiThreadComposeUiTest(1024, 768) {
        val api = seeded()
        openAlphaList(api)
        press("Load agents")
        pickAgent()
        waitForText("Confirm list enroll?")
        // A third emailed contact joins Alpha One after the review, so the reviewed recipient
        // preview of 2 no longer holds and the confirmed request must not be sent.
        check(api.createContact("Late Contact", null, "Potential", key(), email = "late@example.com", companyId = companies.getValue("Alpha One")).isSuccess)
        press("Confirm")
        waitForText("The list, agent or recipient preview changed. This attempt was not sent; review a fresh request.")
    }
}
