/*
 * Drives the Pages screen through Compose UI tests under Robolectric, with each test acting only
 * through visible texts after seeding pages, forms or submissions via StandInServer ops. The
 * helpers from PagesTestSupport carry the control flow: click waits for an enabled node with the
 * label before tapping it, and waitFor polls the main looper for up to ten seconds, so each step
 * waits out the reload that follows a change. Every test signs in with signedInApi and runs on the
 * Android main thread at 1024 by 768. Most writes are confirmed in a dialog, and the test then
 * waits for the text the page shows once it is read again.
 */
package ch.forwardslash.android.pages

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import ch.forwardslash.android.runUiThreadComposeUiTest
import ch.forwardslash.android.contacts.seedContact
import ch.forwardslash.android.modules.openModule
import ch.forwardslash.android.modules.seed
import ch.forwardslash.android.server.StandInServer
import ch.forwardslash.android.signedInApi
import ch.forwardslash.android.start.onAndroidMainThread
import java.util.UUID
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class PagesTest {
    @Test fun listsPagesAndOpensOne() = onAndroidMainThread { runUiThreadComposeUiTest(1024, 768) {
        val api = signedInApi()
        page("Spring offer")
        page("Webinar")
        showPages(api)
        waitForText("Spring offer")
        waitForText("Webinar")
        // Index 1 picks the second enabled Edit page button; the texts awaited next expect it to
        // open Spring offer, whose only section is the hero that page() creates.
        click("Edit page", 1)
        waitForText("Draft · 1 sections")
        waitForText("Spring offer")
        waitForText("1. Hero")
        // The panel is expected to show zero unique visitors for the freshly seeded page.
        click("Page analytics")
        waitForText("Unique visitors: 0")
    } }

    // From the shell's drawer: the list, a page, its settings, and back to the list; a submission's contact and campaign.
    @Test fun opensPagesFromTheShell() = onAndroidMainThread { runUiThreadComposeUiTest(1024, 768) {
        val api = signedInApi()
        page("Spring offer")
        val webinar = page("Webinar")
        val ada = api.seedContact("Ada Lovelace", "ada@example.com").id
        // The campaign id is read from data.campaign.id in the response body.
        val campaign = api.createCampaign("Spring mailing", UUID.randomUUID().toString()).body!!.getJSONObject("data").getJSONObject("campaign").getString("id")
        // The seeded submission ties the Webinar page to the contact and, through its recipient,
        // to the campaign, so Review submissions can offer both Open contact and Open campaign.
        seed("page_submissions", """{"pageId":"$webinar","blockId":null,"kind":"contact","submittedAt":"2026-12-15T10:00:00Z",
            "values":{"email":"ada@example.com"},"contactId":"$ada","recipient":{"id":"rcp1","campaignId":"$campaign","contactId":"$ada"},
            "delivery":{"state":"delivered","attempts":1,"maxAttempts":5,"lastError":null,"runAt":null}}""")
        // The screen is opened through the shell's module entry rather than showPages, so the
        // later back steps go through the shell's navigation.
        openModule(api, "Pages")
        waitForText("Webinar")
        // Index 0 must be Webinar here, since only its submission leads to the contact and
        // campaign used below.
        click("Edit page", 0)
        waitForText("Draft · 1 sections")
        click("Settings")
        waitForText("Settings area: General")
        // Keep editing closes the settings without leaving the page; All pages then returns to the
        // list.
        click("Keep editing")
        click("All pages")
        waitForText("Webinar")
        click("Edit page", 0)
        click("Review submissions")
        click("Open contact")
        waitForText("Ada Lovelace")
        click("Back to pages")
        // After coming back from the contact, the page has to be opened again before its
        // submissions can lead to the campaign.
        click("Edit page", 0)
        click("Review submissions")
        click("Open campaign")
        waitForText("Spring mailing")
        click("Back")
        waitForText("Webinar")
    } }

    @Test fun createsAPageAfterReview() = onAndroidMainThread { runUiThreadComposeUiTest(1024, 768) {
        val api = signedInApi()
        showPages(api)
        // The signed-in workspace starts with no pages, so the empty-state text shows first.
        waitForText("There are no pages in this workspace.")
        click("New page")
        // A blank title leaves Create disabled.
        onNodeWithText("Create").assertIsNotEnabled()
        onNodeWithText("Title").performTextInput("Autumn launch")
        // Create only opens a review that names the title; the draft is made on Confirm, and its
        // detail then opens with one section.
        click("Create")
        waitForText("Create the page \"Autumn launch\" as a draft?")
        click("Confirm")
        waitForText("Draft · 1 sections")
        waitForText("Autumn launch")
    } }

    // A page with a standard form: the title is staged, reviewed, created, and the created Form is read back.
    @Test fun createsAPageWithAFormAfterReview() = onAndroidMainThread { runUiThreadComposeUiTest(1024, 768) {
        val api = signedInApi()
        showPages(api)
        click("New page with form")
        waitForText("Standard Page/Form title")
        // Without a title nothing can be staged.
        onNodeWithText("Stage").assertIsNotEnabled()
        onNodeWithText("Standard Page/Form title").performTextInput("Contact us")
        click("Stage")
        // Staging copies the typed title into a review step, and Create acts on that staged title.
        waitForText("Original title: Contact us")
        waitForText("Review this exact title before creation.")
        click("Create")
        // The dialog closes once the created Form and its page are read; the list shows the page.
        waitForText("Edit page")
        waitForText("Contact us")
    } }

    // A title typed before signing out is dropped: signed in again as the same user, a new title can be typed and staged.
    @Test fun createsAPageWithAFormAfterSigningInAgain() = onAndroidMainThread { runUiThreadComposeUiTest(1024, 768) {
        val api = signedInApi()
        showPages(api)
        click("New page with form")
        waitForText("Standard Page/Form title")
        onNodeWithText("Standard Page/Form title").performTextInput("Contact us")
        waitFor(hasText("Stage") and isEnabled())
        // The dialog is closed with a title still typed; logout and login then run on the same api
        // object that the screen holds.
        click("Close")
        api.logout()
        api.login("plain@app.example", "plain-password-1")
        click("New page with form")
        waitForText("Standard Page/Form title")
        // The reopened dialog has to accept new input, and the staged review shows only the new
        // title.
        onNodeWithText("Standard Page/Form title").performTextInput("Talk to us")
        click("Stage")
        waitForText("Original title: Talk to us")
    } }

    // The page's contact section is its native Form: a changed heading is saved and read back.
    @Test fun editsANativeForm() = onAndroidMainThread { runUiThreadComposeUiTest(1024, 768) {
        val api = signedInApi()
        // The test then expects the form heading of this seeded page to read Get in touch.
        showPages(api, StandInServer.ensureStarted().op("formPage", WS, "usr-plain", "Contact us"))
        click("Edit form")
        waitFor(hasSetTextAction() and hasText("Get in touch"))
        onNode(hasSetTextAction() and hasText("Get in touch")).performTextReplacement("Talk to us")
        click("Save form")
        // Waiting for Save form to disappear confirms that the editor closed before it is reopened
        // to read the saved heading back.
        waitFor(hasText("Save form"), gone = true)
        click("Edit form")
        waitFor(hasSetTextAction() and hasText("Talk to us"))
    } }

    @Test fun publishesRenamesAndDuplicatesAPage() = onAndroidMainThread { runUiThreadComposeUiTest(1024, 768) {
        val api = signedInApi()
        val id = page("Spring offer")
        showPages(api, id)
        // Publish and unpublish each need a Confirm; the status line and a message show each
        // change once the page is read again.
        click("Publish Page")
        click("Confirm")
        waitForText("Published · 1 sections")
        waitForText("Page published.")
        click("Unpublish Page")
        click("Confirm")
        waitForText("Page returned to draft.")
        click("Rename")
        waitForText("Rename page")
        // The first text field of the rename dialog holds the title; it is cleared first because
        // typing alone would add to the old title.
        onAllNodes(hasSetTextAction())[0].performTextClearance()
        onAllNodes(hasSetTextAction())[0].performTextInput("Summer offer")
        click("Review")
        click("Confirm")
        waitForText("Summer offer")
        click("Duplicate")
        click("Confirm")
        // The duplicate takes the renamed title with a (copy) suffix.
        waitForText("Summer offer (copy)")
    } }

    @Test fun deletesAPageAfterReview() = onAndroidMainThread { runUiThreadComposeUiTest(1024, 768) {
        val api = signedInApi()
        val id = page("Spring offer")
        page("Webinar")
        showPages(api, id)
        click("Delete")
        waitForText("Delete \"Spring offer\" with its sections? This cannot be undone.")
        click("Delete page")
        // The list comes back without the deleted page.
        waitForText("Webinar")
        // Counting zero nodes checks that the deleted title is gone from the whole screen, not
        // just from the first match.
        onAllNodesWithText("Spring offer").assertCountEquals(0)
    } }

    @Test fun addsHidesDuplicatesMovesAndEditsSections() = onAndroidMainThread { runUiThreadComposeUiTest(1024, 768) {
        val api = signedInApi()
        showPages(api, page("Spring offer"))
        click("Add section")
        waitForText("Add a Text section?")
        click("Confirm")
        // The added Text section becomes second, after the hero.
        waitForText("2. Text")
        click("Hide")
        click("Confirm")
        waitForText("2. Text (hidden)")
        // The copy of the hidden section is placed third and stays hidden.
        click("Duplicate", 1)
        click("Confirm")
        waitForText("3. Text (hidden)")
        // Index 1 picks the second Show button, which belongs to the hidden copy in third place.
        click("Show", 1)
        click("Confirm")
        waitForText("3. Text")
        // Waiting for 2. Text shows that the visible copy now sits second, above the hidden one.
        click("Up")
        click("Confirm")
        waitForText("2. Text")
        click("Edit", 1)
        waitForText("Edit Text")
        // The text goes into the first field of the section editor, and the review then confirms
        // it.
        onAllNodes(hasSetTextAction())[0].performTextInput("Early bird")
        click("Review")
        click("Confirm")
        waitForText("Early bird")
        waitForText("Section order and content below", substring = true)
    } }

    // Retry and delete stay out: the command's stored form names its id under a blanked key, so the
    // check before sending cannot read it back.
    @Test fun listsAPagesSubmissions() = onAndroidMainThread { runUiThreadComposeUiTest(1024, 768) {
        val api = signedInApi()
        val id = page("Spring offer")
        val server = StandInServer.ensureStarted()
        // One failed and one delivered submission are seeded; both are expected to show attempt 1
        // of 5 in their delivery line.
        server.op("pageSubmission", WS, id, "failed")
        server.op("pageSubmission", WS, id, "delivered")
        showPages(api, id)
        click("Review submissions")
        waitForText("2 submissions")
        waitForText("Delivery: Failed (1/5)")
        waitForText("Delivery: Delivered (1/5)")
    } }

    // A page changed elsewhere after it was read is refused locally (409) and nothing is sent.
    @Test fun refusesAChangeToAPageThatChangedAfterReview() = onAndroidMainThread { runUiThreadComposeUiTest(1024, 768) {
        val api = signedInApi()
        val id = page("Spring offer")
        showPages(api, id)
        waitForText("Draft · 1 sections")
        // The title changes on the server after the screen has read the page, so the publish
        // reviewed against the old read is refused.
        StandInServer.ensureStarted().op("pageTitle", WS, id, "Renamed elsewhere")
        click("Publish Page")
        click("Confirm")
        waitForText("The Page changed after review. Refresh and review before a new request.")
        // Refresh reads the page again: the new title shows, and the status stays Draft because
        // nothing was published.
        click("Refresh")
        waitForText("Renamed elsewhere")
        waitForText("Draft · 1 sections")
    } }
}
