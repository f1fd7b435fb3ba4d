/*
 * Tests the contact list: adding contacts through a dialog whose Save starts disabled, fixing a
 * refused email, searching and opening a result, and switching to leads only. leadsOnly is mutable
 * state read inside the show lambda, so changing it recomposes the screen with the new filter.
 */
package ch.forwardslash.android.contacts

import ch.forwardslash.android.signedInApi
import ch.forwardslash.android.show
import ch.forwardslash.android.waitForText
import ch.forwardslash.android.waitForNoText
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import ch.forwardslash.android.runUiThreadComposeUiTest
import ch.forwardslash.android.data.CrmContact
import ch.forwardslash.android.ui.ContactListScreen
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ContactListTest {
    @Test fun createTwoSearchOpenAndListLeads() = runUiThreadComposeUiTest(1024, 768) {
        val api = signedInApi()
        // Cleo is seeded as Customer so that the leads-only view hides her, while Bob, added
        // without a status, is expected to stay.
        api.seedContact("Cleo Customer", status = "Customer")
        val leadsOnly = mutableStateOf(false)
        var opened: CrmContact? = null
        show { ContactListScreen(api, leadsOnly.value, onSessionExpired = {}, canImport = true, onContactClick = { opened = it }) }
        waitForText("Cleo Customer")

        click("Add contact")
        onNodeWithText("Save").assertIsNotEnabled()
        field("Name").performTextInput("Ada Lovelace")
        field("Email").performTextInput("ada@example.org")
        click("Save")
        waitForText("Saved contact ID:", substring = true)
        click("Done")

        click("Add contact")
        field("Name").performTextInput("Bob Marley")
        field("Email").performTextInput("not-an-email")
        click("Save")
        waitForText("The record could not be saved.")
        // The refused address stays in its field, so replacing that text corrects it for the
        // second save.
        onNodeWithText("not-an-email").performTextReplacement("bob@example.org")
        click("Save")
        waitForText("Saved contact ID:", substring = true)
        click("Done")
        waitForText("Ada Lovelace")
        waitForText("Bob Marley")

        field("Search Contacts").performTextInput("ada")
        click("Search")
        waitForNoText("Bob Marley")
        onNodeWithText("Ada Lovelace").performClick()
        assertEquals("Ada Lovelace", opened?.name)

        // Setting the flag from the test body recomposes the list with leadsOnly true.
        leadsOnly.value = true
        waitForText("Bob Marley")
        waitForNoText("Cleo Customer")
    }
}
