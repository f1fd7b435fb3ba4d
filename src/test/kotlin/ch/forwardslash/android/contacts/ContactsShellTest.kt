/*
 * Drives the full app shell for contacts against a signed-in API: it seeds two companies and two
 * contacts, launches the app with the saved session, then walks the drawer through Contacts, Leads
 * and Companies, opening details and going back with each screen's own Back button. The seeded
 * data decides what each list must show: the contact with status Customer appears on Contacts but
 * not on Leads, while the contact left at the default status appears on both. The last part
 * removes a contact through the API while its detail is open, and then expects the screen's own
 * delete to end in a refusal message that Dismiss clears.
 */
package ch.forwardslash.android.contacts

import ch.forwardslash.android.drawer
import ch.forwardslash.android.signedInApi
import ch.forwardslash.android.show
import ch.forwardslash.android.waitFor
import ch.forwardslash.android.waitForText
import ch.forwardslash.android.waitForNoText
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import ch.forwardslash.android.runUiThreadComposeUiTest
import ch.forwardslash.android.ForwardslashApp
import java.util.UUID
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Contacts, Leads and Companies as the legacy variant's shell shows them. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ContactsShellTest {
    @Test fun drawerListsOpenDetailsAndReturn() = runUiThreadComposeUiTest(1080, 2400) {
        val api = signedInApi()
        // The new company's id is read from data.company.id in the response so that the contact
        // seeded below can be linked to it. Each write gets its own random UUID, so no two calls
        // share one.
        val acme = api.createCompany("Acme AG", "acme.example", UUID.randomUUID().toString()).body!!
            .getJSONObject("data").getJSONObject("company").getString("id")
        api.createCompany("Globex", null, UUID.randomUUID().toString())
        val ada = api.seedContact("Ada Lovelace", status = "Customer", companyId = acme)
        api.seedContact("Bob Lead")
        // The saved session is restored at launch.
        show { ForwardslashApp(api) }
        waitForText("Today in Plain Workspace")
        // This waits for a single node that holds both "Companies" and "2", which is the count of
        // the two companies seeded above.
        waitFor("the companies count") { onAllNodes(hasText("Companies") and hasText("2")).fetchSemanticsNodes().isNotEmpty() }
        drawer("Contacts")
        waitForText("Bob Lead")
        click("Ada Lovelace")
        click("Back to contacts")
        drawer("Leads")
        waitForText("Bob Lead")
        waitForNoText("Ada Lovelace")

        drawer("Companies")
        waitForText("Globex")
        click("Acme AG")
        waitForText("acme.example")
        click("Ada Lovelace")
        // Edit under the status card opens the edit form; Dismiss closes a refused delete's message.
        click("Edit", first = true)
        click("Cancel")
        // The contact is deleted straight through the API while its detail is still shown, and the
        // screen's Delete that follows is expected to be refused with the message below.
        api.deleteContact(ada.id, UUID.randomUUID().toString())
        click("Delete contact")
        click("Delete")
        waitForText("Contact could not be deleted. Active records still include this contact.")
        // Cancel is pressed before Dismiss, and the message is then checked to be gone.
        click("Cancel")
        click("Dismiss")
        waitForNoText("Contact could not be deleted. Active records still include this contact.")
        click("Back to company detail")
        click("Back to companies")
        waitForText("Globex")
    }
}
