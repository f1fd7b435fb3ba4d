/*
 * Tests the deals board and detail against a signed-in API. It covers filtering by pipeline,
 * stage, owner and close date, and creating, moving, editing and deleting a deal through review
 * and confirm. It also covers deleting a deal from the module detail. company() puts companies
 * directly on the test server, while deals go through the client's createOpportunity with a stage
 * id built as pipeline-stage. The deals() host keeps the opened record's id in local state, and
 * confirm() pairs the Confirm press with the notice expected after it.
 */
package ch.forwardslash.android.deals

import ch.forwardslash.android.signedInApi
import ch.forwardslash.android.show
import ch.forwardslash.android.waitForText
import ch.forwardslash.android.waitForNoText
import android.app.DatePickerDialog
import android.content.DialogInterface
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import ch.forwardslash.android.runUiThreadComposeUiTest
import ch.forwardslash.android.ModuleRecordDetailScreen
import ch.forwardslash.android.data.CrmModuleItem
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.server.StandInServer
import ch.forwardslash.android.start.onAndroidMainThread
import ch.forwardslash.android.ui.NativeOpportunityScreen
import ch.forwardslash.android.ui.NativeOpportunityState
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class DealsTest {
    /**
     * Returns the new company's id. The !! fails the test if the server returns none.
     */
    private fun company(name: String) = StandInServer.op("dealsRecord", "ws-plain", "companies", """{"name":"$name"}""")!!

    /**
     * The stage id is "$pipeline-$stage", so pipeline pl-sales and stage lead give pl-sales-lead.
     * Every deal seeded here has the value 1200 monthly, a confidence of 40 and an empty close
     * date.
     */
    private fun ForwardslashApi.deal(companyId: String, name: String, stage: String, pipeline: String = "pl-sales"): String =
        createOpportunity(companyId, pipeline, "$pipeline-$stage", name, "1200", "monthly", "40", "", UUID.randomUUID().toString())
            .body!!.getJSONObject("data").getJSONObject("opportunity").getString("id")

    /** The deals screen as the shell shows it: the board, and a record's detail with Back. */
    private fun ComposeUiTest.deals(api: ForwardslashApi) = show {
        val state = remember { NativeOpportunityState() }
        var id by remember { mutableStateOf<String?>(null) }
        // onBack is supplied only while a record is open, and onOpenRecord stores the opened
        // item's id.
        NativeOpportunityScreen(api, "ws-plain", state, onSessionExpired = {}, id = id,
            onBack = if (id == null) null else ({ id = null }), onOpenRecord = { id = it.id })
    }

    private fun ComposeUiTest.confirm(notice: String) {
        press("Confirm")
        waitForText(notice)
    }

    @Test fun boardFiltersByPipelineAndStageAndOpensADeal() = runUiThreadComposeUiTest(1024, 768) {
        val api = signedInApi()
        val acme = company("Acme AG")
        api.deal(acme, "Acme renewal", "lead")
        api.deal(acme, "Acme expansion", "proposal")
        // Only this deal is in pl-partners, so the default board hides it until the pipeline is
        // switched.
        api.deal(acme, "Acme reseller", "intro", "pl-partners")
        deals(api)
        waitForText("Acme expansion")
        waitForText("Acme renewal")
        onNodeWithText("Acme reseller").assertDoesNotExist()
        // The Proposal stage filter leaves only the deal created in the proposal stage.
        press("All stages")
        press("Proposal")
        waitForNoText("Acme renewal")
        waitForText("Acme expansion")
        press("Sales")
        press("Partners")
        waitForText("Acme reseller")
        press("Acme reseller")
        waitForText("Stage: Intro")
        waitForText("Company: Acme AG")
    }

    @Test fun boardFiltersByOwnerAndCloseDate() = onAndroidMainThread { runUiThreadComposeUiTest(1024, 768) {
        val api = signedInApi()
        val acme = company("Acme AG")
        api.createOpportunity(acme, "pl-sales", "pl-sales-lead", "Acme renewal", "", "monthly", "", "2027-01-15T12:00:00Z", UUID.randomUUID().toString())
        // This second deal closes later in the year and has the extra owner argument usr-two, so
        // choosing the owner entry below hides it.
        api.createOpportunity(acme, "pl-sales", "pl-sales-lead", "Acme upsell", "", "monthly", "", "2027-06-15T12:00:00Z", UUID.randomUUID().toString(), "usr-two")
        deals(api)
        waitForText("Acme upsell")
        press("All owners")
        press("Pat Plain")
        waitForNoText("Acme upsell")
        waitForText("Acme renewal")
        settle()
        // The first clickable node that matches empty text is taken as the close-from date.
        onAllNodes(hasClickAction() and hasText(""))[0].performClick() // the close-from date
        (ShadowDialog.getLatestDialog() as DatePickerDialog).run { updateDate(2027, 2, 1); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        // DatePickerDialog counts months from 0, so month 2 in updateDate is the third month,
        // which matches the -03- in the text waited for. The remaining deal closes in January of
        // that year, before this from-date, so the board is left empty.
        waitForText("2027-03-01")
        waitForNoText("Acme renewal")
        waitForText("No opportunities")
    } }

    @Test fun createsADealAfterReview() = runUiThreadComposeUiTest(1024, 768) {
        val api = signedInApi()
        val acme = company("Acme AG")
        deals(api)
        waitForText("No opportunities")
        press("New opportunity")
        // Reviewing without a company and stage first shows the message that asks for both.
        press("Review creation")
        waitForText("Choose a company and opportunity stage.")
        // The id returned by company() is typed into the Company ID field.
        field("Company ID").performTextInput(acme)
        field("Name").performTextInput("Acme pilot")
        press("Review creation")
        confirm("Opportunity creation acknowledged.")
        waitForText("Acme pilot")
    }

    @Test fun movesEditsAndDeletesADeal() = runUiThreadComposeUiTest(1024, 768) {
        val api = signedInApi()
        api.deal(company("Acme AG"), "Acme renewal", "lead")
        deals(api)
        waitForText("Acme renewal")
        // The move is confirmed before the deal is opened and its new stage is checked.
        press("Move to Proposal")
        confirm("Stage move acknowledged.")
        press("Acme renewal")
        waitForText("Stage: Proposal")
        press("Edit")
        // The name field is found by the deal's current name.
        field("Acme renewal").performTextReplacement("Acme renewal 2027")
        press("Review exact change")
        confirm("Opportunity changes acknowledged.")
        waitForText("Acme renewal 2027")
        press("Delete")
        confirm("Opportunity deletion acknowledged. It moves to Trash.")
    }

    // The module detail's OpportunityDeleteButton (a deal opened from the inbox or a module list).
    @Test fun moduleDetailDeleteRemovesOnceThenAnswersAbsent() = runUiThreadComposeUiTest(1024, 768) {
        val api = signedInApi()
        val id = api.deal(company("Acme AG"), "Acme renewal", "lead")
        show {
            var left by remember { mutableStateOf(false) }
            // left is set once onBack runs, which replaces the detail with a marker text and shows
            // that the delete left the screen.
            if (left) Text("Left the detail")
            else ModuleRecordDetailScreen(api, "ws-plain", "Pipeline", CrmModuleItem(id, "Acme renewal", ""), {}, onBack = { left = true })
        }
        press("Delete")
        waitForText("Left the detail")
        // After the module detail's delete, a second delete and a read are both expected to answer
        // 404.
        assertEquals(404, api.deleteOpportunity(id, UUID.randomUUID().toString()).status)
        assertEquals(404, api.getNativeOpportunity(id).status)
        // The stage pl-partners-intro does not match the pipeline pl-sales, and this create is
        // expected to answer 400.
        assertEquals(400, api.createOpportunity(company("Beta GmbH"), "pl-sales", "pl-partners-intro", "Wrong stage", "", "monthly", "", "",
            UUID.randomUUID().toString()).status)
    }
}
