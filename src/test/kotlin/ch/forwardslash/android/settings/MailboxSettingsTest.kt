/*
 * Drives the Mailboxes page of Settings against the server that settingsTest resets, then checks
 * the result through the API. The steps must run in this order. Discovery loads server settings,
 * and a wrong password leaves no mailbox connected. Two addresses are then connected, a test email
 * and a workspace sync are requested, and one mailbox is disconnected.
 */
package ch.forwardslash.android.settings

import androidx.compose.ui.test.ExperimentalTestApi
import ch.forwardslash.android.data.parsePersonalMailboxSettings
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Personal mailboxes: connect IMAP/SMTP with a password, test, sync and disconnect, from the Settings screen. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class MailboxSettingsTest {
    @Test fun connectsTestsSyncsAndDisconnectsMailboxes() = settingsTest {
        val api = openSettings("plain@app.example", "plain-password-1", "ws-plain", "Mailboxes")
        type("Email address", "pat@mailhost.example")
        click("Discover")
        see("Suggested server settings loaded.")
        type("App password", "wrong-password")
        click("Connect")
        click("Grant")
        see("No mailbox connected.")
        type("App password", "app-password-1")
        click("Connect")
        click("Grant")
        see("Mailbox connected.")
        see("pat@mailhost.example")
        type("Email address", "sam@mailhost.example")
        click("Discover")
        see("Suggested server settings loaded.")
        type("App password", "app-password-2")
        click("Connect")
        click("Grant")
        see("sam@mailhost.example")
        click("Send test email")
        click("Request test email")
        see("Test email requested for plain@app.example: queued.")
        click("Request workspace sync")
        see("Workspace mailbox sync requested.")
        click("Disconnect mailbox")
        // The first click opens a confirmation dialog. last = true presses the dialog's button,
        // because click then takes the last enabled node with that exact text.
        click("Disconnect mailbox", last = true)
        see("Mailbox disconnected. Imported local copies were retained.")
        // Two mailboxes were connected and one was disconnected, so exactly one remains in the
        // server's list.
        assertEquals(1, parsePersonalMailboxSettings(api.getPersonalMailboxes().body)!!.mailboxes.size)
    }
}
