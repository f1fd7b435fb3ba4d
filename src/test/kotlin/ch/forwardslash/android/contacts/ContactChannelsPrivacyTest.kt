/*
 * Tests three contact screens, for channels, privacy and CSV import, each against a contact seeded
 * through the signed-in API. Channel changes and privacy requests pass through a review step
 * before they are sent, and the tests wait for the screen's follow-up read before acting again.
 * The privacy test makes one export fail through StandInServer.op("failNextPrivacy") to reach the
 * unknown-acknowledgement state, releases it, and then completes an export and an erasure. The
 * import test hands a temp CSV to the file picker through the activity's shadow.
 */
package ch.forwardslash.android.contacts

import ch.forwardslash.android.signedInApi
import ch.forwardslash.android.show
import ch.forwardslash.android.waitFor
import ch.forwardslash.android.waitForText
import ch.forwardslash.android.waitForNoText
import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.performTextInput
import ch.forwardslash.android.runUiThreadComposeUiTest
import ch.forwardslash.android.server.StandInServer
import ch.forwardslash.android.ui.ContactImportDialog
import ch.forwardslash.android.ui.NativeContactChannelState
import ch.forwardslash.android.ui.NativeContactChannelsScreen
import ch.forwardslash.android.ui.NativeContactPrivacyScreen
import ch.forwardslash.android.ui.NativeContactPrivacyState
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ContactChannelsPrivacyTest {
    @Test fun channelsAddMakePrimaryVerifyAndRemoveEachAfterReview() = runUiThreadComposeUiTest(1080, 2400) {
        val api = signedInApi()
        val contact = api.seedContact("Hal Channels", email = "hal@example.org")
        show { NativeContactChannelsScreen(api, "ws-plain", contact.id, NativeContactChannelState(), onSessionExpired = {}, onBack = {}) }
        waitForText("hal@example.org")

        // submit finishes any channel change: it waits for the given notice, then for Add email to
        // be enabled again, which marks the end of the follow-up read so the next click sees fresh
        // channels.
        fun submit(notice: String) {
            click("Review channel") // opens the review of the captured draft
            click("Review and submit")
            waitForText(notice, substring = true)
            waitFor("the follow-up read") { onAllNodes(hasText("Add email") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        }
        click("Add email")
        waitForText("Original email")
        field("Original email").performTextInput("hal.second@example.org")
        submit("The original channel change was acknowledged")
        waitForText("hal.second@example.org")
        click("Make primary")
        submit("The original channel change was acknowledged")
        click("Verify")
        // Verify ends with the no-verifier notice, and the check after it looks only at the new
        // address being primary with type office.
        submit("No verifier is configured")
        assertTrue(api.contactDetail(contact.id).body.toString().contains("\"email\":\"hal.second@example.org\",\"type\":\"office\",\"isPrimary\":true"))
        click("Open removal", first = true)
        submit("The original channel change was acknowledged")
        waitForNoText("hal@example.org")
    }

    @Test fun privacyExportHistoryThenEraseAfterReleasingAnUncertainRequest() = runUiThreadComposeUiTest(1080, 2400) {
        val api = signedInApi()
        val contact = api.seedContact("Ivy Private", email = "ivy@example.org")
        show(manualClock = false) { NativeContactPrivacyScreen(api, "ws-plain", contact.id, NativeContactPrivacyState(), onSessionExpired = {}, onBack = {}) }
        waitForText("Email: ivy@example.org")
        // The next privacy request fails, so the export's acknowledgement stays unknown and the
        // screen keeps tracking it until it is released.
        StandInServer.op("failNextPrivacy")
        click("Request original export")
        click("Send original export")
        waitForText("Unknown privacy export acknowledgement", substring = true)
        click("Refresh original source")
        // Release is clicked twice, and the notice is expected to disappear only after the second
        // click.
        click("Release local tracking without retrying")
        click("Release local tracking without retrying")
        waitForNoText("Unknown privacy export acknowledgement", substring = true)

        click("Request original export")
        click("Send original export")
        // With no injected failure, this second export completes and the screen lists an "export:
        // " entry.
        waitForText("export: ", substring = true)
        click("Prepare original contact erasure")
        waitForText("Typed address")
        field("Reason (optional)").performTextInput("The person asked to be forgotten")
        // The erasure is confirmed by typing the contact's own email.
        field("Typed address").performTextInput("ivy@example.org")
        click("Review prepared erasure")
        click("Send original erasure")
        // Erasure is checked through the API: the contact's detail read answers 404 and the
        // privacy history records an erasure with status done.
        waitFor("erasure") { api.contactDetail(contact.id).status == 404 }
        assertTrue(api.contactPrivacyHistory(contact.id).body.toString().contains("\"type\":\"erasure\",\"status\":\"done\""))
    }

    @Test fun importACsvThroughPreviewAndSeeItsHistory() = runUiThreadComposeUiTest(1080, 2400) {
        val api = signedInApi()
        var imported = 0
        val activity = show { ContactImportDialog(api, onSessionExpired = {}, onDismiss = {}, onImported = { imported++ }) }
        // A temp file is deleted and recreated as a directory so that contacts.csv can sit inside
        // it under that exact name.
        val csv = File.createTempFile("import", ".dir").let { it.delete(); it.mkdirs(); File(it, "contacts.csv") }
        // The header ends in two empty columns; of the two rows, one has a valid address and one
        // does not, giving the preview's 1 valid and 1 to review, and 1 created on import.
        csv.writeText("Email,First name,Last name,,\numa@example.org,Uma,Import,,\nnot-an-email,Bad,Row,,\n")
        click("Choose file")
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(csv)))
        waitForText("Map CSV columns")
        waitForText("Email address")
        click("Preview")
        waitForText("1 valid contacts; 1 rows need review")
        click("Continue")
        click("Import contacts")
        waitForText("1 created, 0 updated, 0 skipped")
        // onImported ran once for the single completed import.
        assertEquals(1, imported)
        assertTrue(api.listContacts(search = "uma@example.org").body.toString().contains("Uma Import"))
    }
}
