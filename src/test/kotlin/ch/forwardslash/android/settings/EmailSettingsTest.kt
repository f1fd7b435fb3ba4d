/*
 * Changes email settings on the Settings screen and checks the stored result through
 * getEmailSettings and parseCrmEmailSettings. The first test adds a workspace mailbox first,
 * because the signature and sender-default actions act on that sender. The second makes the server
 * fail one change and checks that the same action stays disabled until its retry succeeds.
 */
package ch.forwardslash.android.settings

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import ch.forwardslash.android.data.parseCrmEmailSettings
import ch.forwardslash.android.server.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Email settings: sender signature, workspace and personal default sender and the BCC-in address, each confirmed first. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class EmailSettingsTest {
    @Test fun savesASignatureAndTheDefaultSenderAndRotatesTheBccAddress() = settingsTest {
        // The op returns the new mailbox's id, which later keys the saved signature in the parsed
        // settings.
        val mailbox = StandInServer.op("mailbox", "ws-plain", "usr-plain", "pat@mailhost.example", "workspace")!!
        val api = openSettings("plain@app.example", "plain-password-1", "ws-plain", "Email")
        see("Available sender")
        type("Plain-text footer", "Pat, Sales")
        click("Save signature")
        see("Save this sender's email signature?")
        click("Confirm")
        see("Signature saved.")
        click("Make workspace default")
        click("Confirm")
        see("Workspace sender default saved.")
        see("Current sender default · Workspace preference")
        click("Make me default")
        click("Confirm")
        see("Your sender default saved.")
        see("Current sender default · Your preference")
        val before = parseCrmEmailSettings(api.getEmailSettings().body)!!.bccAddress
        click("Rotate BCC-in address")
        // Cancelling the first rotation leaves the address as it was; only the confirmed second
        // one rotates it.
        click("Cancel")
        click("Rotate BCC-in address")
        click("Confirm")
        see("BCC-in address rotated.")
        val saved = parseCrmEmailSettings(api.getEmailSettings().body)!!
        assertEquals("Pat, Sales", saved.signatures.getValue(mailbox).text)
        // Only inequality is checked, because the server generates the new address.
        assertEquals(true, saved.bccAddress != before)
    }

    @Test fun anUnansweredChangeIsHeldAndPausesOthersUntilItsRetryIsConfirmed() = settingsTest {
        val api = openSettings("plain@app.example", "plain-password-1", "ws-plain", "Email")
        val before = parseCrmEmailSettings(api.getEmailSettings().body)!!.bccAddress
        // The server fails the next email-setting request, so the rotation below is left
        // unconfirmed.
        StandInServer.op("failNextEmailSetting")
        click("Rotate BCC-in address")
        click("Confirm")
        see("The service is temporarily unavailable.")
        see("An email setting change is unconfirmed.")
        click("Cancel")
        // While the change is unconfirmed the rotate action stays disabled; Retry sends it again
        // and it now succeeds.
        onNodeWithText("Rotate BCC-in address").assertIsNotEnabled()
        click("Retry")
        see("BCC-in address rotated.")
        assertEquals(true, parseCrmEmailSettings(api.getEmailSettings().body)!!.bccAddress != before)
    }
}
