/*
 * Tests the contact detail screen: editing with a refused status, deleting, recording a lawful
 * basis with its history, custom fields, and merging duplicates. Contacts are seeded through the
 * API, and names reads the contact list back through parseContactPage, so edits and merges are
 * checked against the names the server returns. The two merge tests show that a survivor chosen
 * while reviewing one duplicate is not kept when another duplicate is opened.
 */
package ch.forwardslash.android.contacts

import ch.forwardslash.android.signedInApi
import ch.forwardslash.android.show
import ch.forwardslash.android.waitFor
import ch.forwardslash.android.waitForText
import ch.forwardslash.android.waitForNoText
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import ch.forwardslash.android.runUiThreadComposeUiTest
import ch.forwardslash.android.data.ContactPageResult
import ch.forwardslash.android.data.parseContactPage
import ch.forwardslash.android.ui.ContactDetailScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ContactDetailTest {
    /**
     * The cast to ContactPageResult.Ready throws if the list read gives any other result, failing
     * the test there.
     */
    private fun names(api: ch.forwardslash.android.data.ForwardslashApi) =
        (parseContactPage(api.listContacts()) as ContactPageResult.Ready).page.contacts.map { it.name }

    @Test fun viewEditRefuseAWrongStatusThenDelete() = runUiThreadComposeUiTest(1080, 2400) {
        val api = signedInApi()
        val contact = api.seedContact("Dora Detail", email = "dora@example.org")
        var closed = false
        show { ContactDetailScreen(api, contact, onSessionExpired = {}, onClose = { closed = true }) }
        waitForText("dora@example.org")

        click("Edit contact")
        field("Full name").performTextReplacement("Dora Edited")
        click("Status: Potential")
        click("Lead")
        click("Save")
        // The status Lead is refused with this message and the form stays open, so the status is
        // changed to Customer and saved again.
        waitForText("Review name, names, title, company and status.")
        click("Status: Lead")
        click("Customer")
        click("Save")
        // The "Full name" field vanishing means the form closed after a successful save.
        waitForNoText("Full name")
        assertTrue("Dora Edited" in names(api))

        click("Delete contact")
        click("Delete")
        waitFor("close") { closed }
        // After the delete, the contact's detail read answers 404.
        assertEquals(404, api.contactDetail(contact.id).status)
    }

    @Test fun lawfulBasisWithHistoryAndCustomFields() = runUiThreadComposeUiTest(1080, 2400) {
        val api = signedInApi()
        val contact = api.seedContact("Fay Fields", email = "fay@example.org")
        show { ContactDetailScreen(api, contact, onSessionExpired = {}, onClose = {}) }
        waitForText("Not recorded")
        click("Not recorded")
        click("consent")
        click("Save consent")
        // The saved basis shows source manual, and its history entry repeats the basis and the
        // source.
        waitForText("Source: manual")
        click("Show history")
        waitForText("consent · manual")

        click("Edit")
        field("Background").performTextInput("Met at the fair")
        // Two of the Topics choices (Pricing, Support, Events) go out as one JSON array.
        onAllNodes(isToggleable())[0].performClick()
        onAllNodes(isToggleable())[2].performClick()
        click("Save")
        waitForNoText("Save")
        waitForText("Met at the fair")
        // The background text and the Topics array are both checked in the stored contact, not
        // just on screen.
        assertTrue(api.contactDetail(contact.id).body.toString().contains("Met at the fair"))
        assertTrue(api.contactDetail(contact.id).body.toString().contains("""["Pricing","Events"]"""))
    }

    @Test fun reviewAndMergeADuplicate() = runUiThreadComposeUiTest(1080, 2400) {
        val api = signedInApi()
        val kept = api.seedContact("Gus Original", email = "gus@example.org")
        // This address differs from the kept one only in case, yet the copy is expected among the
        // duplicates.
        api.seedContact("Gus Copy", email = "GUS@example.org")
        show { ContactDetailScreen(api, kept, onSessionExpired = {}, onClose = {}) }
        waitForText("gus@example.org")
        click("Duplicates")
        waitForText("Gus Copy")
        click("Review")
        click("Keep open contact")
        click("Review plan")
        waitForText("Choose name")
        click("Keep survivor")
        click("Continue")
        click("Confirm merge")
        // The list is polled until only the kept contact remains, as the merge removes the copy.
        waitFor("merge") { names(api) == listOf("Gus Original") }
    }

    @Test fun reviewingAnotherMatchStartsWithoutASurvivor() = runUiThreadComposeUiTest(1080, 2400) {
        val api = signedInApi()
        val kept = api.seedContact("Ida Original", email = "ida@example.org")
        api.seedContact("Ida Copy A", email = "ida@example.org")
        api.seedContact("Ida Copy B", email = "ida@example.org")
        show { ContactDetailScreen(api, kept, onSessionExpired = {}, onClose = {}) }
        waitForText("ida@example.org")
        click("Duplicates")
        waitForText("Ida Copy A")
        click("Review") // the list is newest first, so the last Review is Copy A
        click("Keep open contact")
        click("Back")
        click("Review", first = true)
        waitForText("Keep Ida Copy B")
        // The survivor picked for Copy A does not carry over to Copy B.
        waitForNoText("✓ Keep open contact")
        // No Review plan is enabled until a survivor is picked for the match now under review.
        assertTrue(onAllNodes(hasText("Review plan") and isEnabled()).fetchSemanticsNodes().isEmpty())
        click("Keep Ida Copy B")
        click("Review plan")
        waitForText("Choose name")
        click("Keep survivor")
        click("Continue")
        waitForText("Merge Ida Original into Ida Copy B?")
        click("Confirm merge")
        // Keeping Ida Copy B merges Ida Original into it, so the remaining names are the two
        // copies.
        waitFor("merge") { names(api).toSet() == setOf("Ida Copy A", "Ida Copy B") }
    }
}
