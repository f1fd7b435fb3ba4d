/*
 * Exercises the company list and detail screens against the signed-in API, using StandInServer.op
 * to add deals, tasks and email threads that no API call here seeds. The first test creates
 * companies, meets the duplicate-name refusal and its request-key rule, then searches and opens a
 * result. The second edits a company, changes its status, saves custom fields, and shows that
 * deletion waits until no contact belongs to the company. The third covers notes and replying to
 * an email. Form fields are found by label, and stored values are checked by reading the module
 * record back as JSON text.
 */
package ch.forwardslash.android.contacts

import ch.forwardslash.android.screenTexts
import ch.forwardslash.android.signedInApi
import ch.forwardslash.android.show
import ch.forwardslash.android.waitFor
import ch.forwardslash.android.waitForText
import ch.forwardslash.android.waitForNoText
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasImeAction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runDesktopComposeUiTest
import ch.forwardslash.android.runUiThreadComposeUiTest
import androidx.compose.ui.text.input.ImeAction
import ch.forwardslash.android.data.CrmCompany
import ch.forwardslash.android.data.CrmContact
import ch.forwardslash.android.server.StandInServer
import ch.forwardslash.android.ui.CompanyDetailScreen
import ch.forwardslash.android.ui.CompanyListScreen
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class CompanyTest {
    /**
     * The domain is the lower-cased name with spaces removed, so "Acme AG" gets acmeag.example,
     * which the detail test waits for; each call passes a fresh random UUID, and the !! fails if
     * the body is missing.
     */
    private fun ch.forwardslash.android.data.ForwardslashApi.seedCompany(name: String) =
        createCompany(name, "${name.lowercase().replace(" ", "")}.example", UUID.randomUUID().toString()).body!!
            .getJSONObject("data").getJSONObject("company").getString("id")

    @Test fun createTwoRefuseADuplicateSearchAndOpen() = runUiThreadComposeUiTest(1080, 2400) {
        val api = signedInApi()
        var opened: CrmCompany? = null
        show { CompanyListScreen(api, onSessionExpired = {}) { opened = it } }
        // The third name repeats the first, so only that create is refused, leaving its form open
        // with "Acme AG" in the field for the retry below.
        for (name in listOf("Acme AG", "Globex", "Acme AG")) {
            click("Add company")
            field("Company name").performTextInput(name)
            click("Create company")
        }
        waitForText("A company with this name already exists.")
        // The refused request's key stays with its body: another name under it is refused too.
        onNode(hasSetTextAction() and hasText("Acme AG")).performTextReplacement("Initech")
        click("Retry save")
        // The retry changes the body while keeping the refused request's key, so the server
        // rejects it as belonging to a different request.
        waitForText("This request key belongs to a different original request.", substring = true)
        click("Cancel")
        waitForNoText("Retry save")
        val search = onNode(hasSetTextAction() and hasImeAction(ImeAction.Search))
        search.performTextInput("acme")
        search.performImeAction()
        // Globex vanishing shows the "acme" search was applied; "Acme AG" still matches despite
        // the case difference and is opened next.
        waitForNoText("Globex")
        click("Acme AG")
        assertEquals("Acme AG", opened?.name)
    }

    @Test fun editChangeStatusAndDeleteOnlyWithoutContacts() = runDesktopComposeUiTest(1080, 2400) {
        val api = signedInApi()
        val id = api.seedCompany("Acme AG")
        api.seedContact("Ada Lovelace", companyId = id)
        // These two records are an opportunity that is not deleted and a task that is not
        // completed, both tied to the company, and they yield the deal and open-task counts of 1.
        StandInServer.op("dealsRecord", "ws-plain", "opportunities", """{"companyId":"$id","deletedAt":null}""")
        StandInServer.op("dealsRecord", "ws-plain", "tasks", """{"companyId":"$id","completedAt":null}""")
        var closed = false
        var opened: CrmContact? = null
        show { CompanyDetailScreen(api, CrmCompany(id, "Acme AG", null, null, null), {}, onClose = { closed = true }) { opened = it } }
        waitForText("acmeag.example")
        // The counts name the company's contact, deal and open task.
        waitFor("the counts") { "contacts | 1 | opportunities | 1 | openTasks | 1" in screenTexts() }
        click("Edit")
        field("Name").performTextReplacement("Acme Group")
        click("Save changes")
        waitForText("Acme Group")
        click("New")
        // The status is changed by opening the current "New" label and picking "Active"; waiting
        // for "New" to vanish confirms the change.
        click("Active")
        waitForNoText("New")
        click("Edit fields")
        field("Background").performTextInput("Family owned")
        // Two of the Topics choices (Pricing, Support, Events) go out as one JSON array.
        onAllNodes(isToggleable())[0].performClick()
        onAllNodes(isToggleable())[2].performClick()
        click("Save fields")
        waitForNoText("Save fields")
        waitForText("Family owned")
        assertTrue(api.getModuleRecord("Companies", id).body.toString().contains("""["Pricing","Events"]"""))
        // A choice ticked beside the saved ones keeps them.
        click("Edit fields")
        // The middle toggle is Support; it is stored after the values already saved rather than in
        // on-screen order.
        onAllNodes(isToggleable())[1].performClick()
        click("Save fields")
        waitForNoText("Save fields")
        assertTrue(api.getModuleRecord("Companies", id).body.toString().contains("""["Pricing","Events","Support"]"""))

        click("Delete company")
        // While Ada Lovelace still belongs to the company, the delete is refused with this
        // message, and the screen offers Retry delete.
        waitForText("Contacts still belong to this company. Move or delete them first.")
        click("Ada Lovelace")
        assertEquals("Ada Lovelace", opened?.name)
        // The contact is removed through the API, outside the screen, so Retry delete now succeeds
        // and onClose sets closed.
        api.deleteContact(opened!!.id, UUID.randomUUID().toString())
        click("Retry delete")
        waitFor("the close") { closed }
    }

    @Test fun notesAddPinEditDeleteAndAnswerAnEmail() = runUiThreadComposeUiTest(1080, 2400) {
        val api = signedInApi()
        val id = api.seedCompany("Acme AG")
        // The thread and email ids returned by op are linked to the company by the companyEmail
        // op, so the detail screen lists the thread under its subject "Quote".
        val thread = StandInServer.op("inboxRecord", "ws-plain", "threads", "{}")!!
        val email = StandInServer.op("inboxRecord", "ws-plain", "emails",
            """{"threadId":"$thread","direction":"in","fromAddr":"ceo@acme.example","subject":"Quote","bodyText":"Please send the quote."}""")!!
        StandInServer.op("companyEmail", "ws-plain", id, thread, "Quote", "ceo@acme.example", email)
        show { CompanyDetailScreen(api, CrmCompany(id, "Acme AG", null, null, null), {}, onClose = {}) }
        waitForText("Quote")
        field("Note").performTextInput("Call back on Monday")
        click("Save note")
        waitForText("Call back on Monday")
        click("Pin")
        waitForText("Unpin")
        click("Edit")
        onNode(hasSetTextAction() and hasText("Call back on Monday")).performTextReplacement("Call back on Tuesday")
        click("Save")
        waitForText("Call back on Tuesday")
        click("Delete")
        // Delete is clicked twice, the second time to confirm.
        click("Delete")
        waitForNoText("Call back on Tuesday")

        click("View thread")
        waitForText("Please send the quote.")
        field("Reply").performTextInput("Here it is.")
        click("Send reply")
        // The reply field emptying marks the send as done; hiding and reopening the thread reloads
        // it, where the reply appears as "Re: Quote".
        waitForNoText("Here it is.")
        click("Hide thread")
        click("View thread")
        waitForText("Re: Quote")
    }
}
