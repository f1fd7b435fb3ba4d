/*
 * Covers the step from a campaign with draft emails to queued sending. campaign creates a campaign
 * and seeds one draft email row per address. preflight opens the campaign's review and runs the
 * recipient check, after which the tests try to queue it. The UI tests check when the queue
 * confirmation is enabled and what happens when an address arrives after the review. approvalHolds
 * checks the same holds directly on approveCampaign, with no screen.
 */
package ch.forwardslash.android.modules

import ch.forwardslash.android.signedInApi
import ch.forwardslash.android.waitForText
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import ch.forwardslash.android.runUiThreadComposeUiTest
import ch.forwardslash.android.data.ForwardslashApi
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class CampaignQueueTest {
    private fun campaign(api: ForwardslashApi, name: String, vararg emails: String): String {
        // Reads data.campaign.id from the create response. Each address then gets a draft
        // campaign_emails row under that id.
        val id = api.createCampaign(name, UUID.randomUUID().toString()).body!!.getJSONObject("data").getJSONObject("campaign").getString("id")
        emails.forEach { seed("campaign_emails", """{"campaignId":"$id","email":"$it","status":"draft"}""") }
        return id
    }

    /** Opens the campaign's review from the Campaigns list and runs its recipient preflight. */
    private fun ComposeUiTest.preflight(api: ForwardslashApi, name: String) {
        openModule(api, "Campaigns")
        waitForText(name)
        onNodeWithText(name).performClick()
        waitForText("Review and queue")
        onNodeWithText("Review and queue").performClick()
        waitForText("Run fresh recipient preflight")
        onNodeWithText("Run fresh recipient preflight").performClick()
        waitForText("Preflight complete", substring = true)
    }

    @Test fun reviewsQueuesAndListsRecipients() = runUiThreadComposeUiTest(1024, 768) {
        val api = signedInApi()
        campaign(api, "Spring launch", "ann@acme.example", "info@acme.example")
        preflight(api, "Spring launch")
        // The confirmation stays disabled right after the preflight, and clicking the flagged
        // address in the list enables it.
        onNodeWithText("Review queue confirmation").assertIsNotEnabled()
        onNodeWithText("info@acme.example").performClick()
        onNodeWithText("Review queue confirmation").assertIsEnabled().performClick()
        waitForText("Queue eligible emails")
        onNodeWithText("Queue eligible emails").performClick()
        waitForText("queued")
        onNodeWithText("Recipients").performClick()
        waitForText("ann@acme.example")
        onNodeWithText("info@acme.example").assertExists()
        // Both recipients fit on one page, so Next stays disabled.
        onNodeWithText("Next").assertIsNotEnabled()
    }

    /** A refused queue (a suspicious address added after the review) hands the review back, its preflight rerunnable. */
    @Test fun aRefusedQueueLetsThePreflightRunAgain() = runUiThreadComposeUiTest(1024, 768) {
        val api = signedInApi()
        val id = campaign(api, "Late list", "ann@acme.example", "info@acme.example")
        preflight(api, "Late list")
        onNodeWithText("info@acme.example").performClick()
        // Seeded after the preflight ran, so the review the user confirmed does not cover this
        // address.
        seed("campaign_emails", """{"campaignId":"$id","email":"sales@acme.example","status":"draft"}""")
        onNodeWithText("Review queue confirmation").performClick()
        waitForText("Queue eligible emails")
        onNodeWithText("Queue eligible emails").performClick()
        waitForText("Review every suspicious address before queueing.")
        // After the refusal, both the fresh preflight and Cancel can be pressed again.
        onNodeWithText("Run fresh recipient preflight").assertIsEnabled()
        onNodeWithText("Cancel").assertIsEnabled()
    }

    /** The server holds a queue until every suspicious address is reviewed, and refuses a blocked audience. */
    @Test fun approvalHolds() {
        val api = signedInApi()
        val mixed = campaign(api, "Mixed", "ann@acme.example", "sales@acme.example")
        // An empty list of reviewed addresses leaves the flagged address unreviewed, so the server
        // answers 409 REVIEW_REQUIRED.
        val held = api.approveCampaign(mixed, emptyList(), UUID.randomUUID().toString())
        assertEquals(409 to "REVIEW_REQUIRED", held.status to held.errorCode)
        // A malformed address blocks the preflight, so approval answers PREFLIGHT_BLOCKED instead
        // of REVIEW_REQUIRED.
        val broken = campaign(api, "Broken", "not-an-address")
        val blocked = api.approveCampaign(broken, emptyList(), UUID.randomUUID().toString())
        assertEquals(409 to "PREFLIGHT_BLOCKED", blocked.status to blocked.errorCode)
        // An unknown campaign id must answer 404.
        assertEquals(404, api.getCampaignPreflight("cam_absent", 0).status)
    }
}
