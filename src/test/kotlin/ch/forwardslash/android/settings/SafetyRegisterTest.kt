/*
 * Drives the Suppression and Do-not-call pages of Settings and the suppression export, then checks
 * the registers through the API. Each change passes a review step and a Record change confirmation
 * before the page reports that the register was updated.
 */
package ch.forwardslash.android.settings

import androidx.compose.ui.test.ExperimentalTestApi
import ch.forwardslash.android.data.parseDncEntries
import ch.forwardslash.android.data.parseSuppressionRegister
import ch.forwardslash.android.data.suppressionQuery
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The suppression and do-not-call registers and the suppression export, from the Settings screen. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SafetyRegisterTest {
    @Test fun suppressesRemovesAndRestoresAnAddress() = settingsTest {
        val api = openSettings("plain@app.example", "plain-password-1", "ws-plain", "Suppression")
        type("Email address", "not-an-email")
        click("Review suppression")
        // An input that is not an email address is refused at review, before anything is recorded.
        see("Enter a valid email address.")
        listOf("ann@mail.example", "bob@mail.example").forEach {
            type("Email address", it)
            click("Review suppression")
            click("Record change")
            see("Safety register updated.")
        }
        // Widens the state filter from outstanding entries to all entries before the listing is
        // checked.
        click("State: Outstanding")
        click("All entries")
        click("Apply")
        see("bob@mail.example")
        see("ann@mail.example")
        click("Remove")
        type("Reason", "Asked to receive mail again")
        type("Type the email address to confirm", "bob@mail.example")
        // The dialog asks for a reason and the address typed again. last = true then presses the
        // dialog's Remove, not the row button.
        click("Remove", last = true)
        see("Suppression removed")
        click("Restore removal")
        click("Record change")
        see("Safety register updated.")
        val register = parseSuppressionRegister(api.getSuppressionRegister(suppressionQuery("all", "all", "")).body)!!
        // After the restore, both addresses are suppressed again.
        assertEquals(setOf("ann@mail.example", "bob@mail.example"), register.items.map { it.email }.toSet())
    }

    @Test fun addsAndRemovesADoNotCallNumber() = settingsTest {
        val api = openSettings("plain@app.example", "plain-password-1", "ws-plain", "Do-not-call")
        listOf("+41791234567", "+41797654321").forEach {
            type("Phone number", it)
            click("Review do-not-call entry")
            click("Record change")
            see("Safety register updated.")
        }
        see("+41797654321")
        click("Remove")
        click("Record change")
        see("Safety register updated.")
        // Two numbers were added and one was removed, leaving one entry.
        assertEquals(1, parseDncEntries(api.getDncRegister().body)!!.size)
    }

    @Test fun requestsTheSuppressionExportOncePerHour() = settingsTest {
        val api = openSettings("plain@app.example", "plain-password-1", "ws-plain", "Suppression")
        click("Request CSV by email")
        click("Request")
        see("Status: Queued")
        // The page's request was accepted, so a second request for the same scope within the hour
        // is answered with 429.
        assertEquals(429, api.requestSettingsExport("workspace").status)
    }
}
